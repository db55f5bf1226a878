/*
 * Lists request log entries from the cursor with method name, attempt count and error text. For
 * TaskDone and OperationDone entries it looks up the source record in the database to label the
 * row. Each lookup opens its own cursor through DBHandler and closes it within the same bind call.
 * Every row offers one context menu entry, and a long press stores that row's entry in the adapter
 * just before the menu is built.
 */
package ru.mivera.lama.TMS.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.RequestLogObject;
import ru.mivera.lama.TMS.Objects.TaskObject;
import ru.mivera.lama.TMS.R;

public class RequestLogAdapter extends BaseRVAdapter<RequestLogAdapter.ViewHolder> {

    private final Context curCtx;
    /**
     * Entry of the last long-pressed row; null until any row is long-pressed.
     */
    private RequestLogObject requestLogObject;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView tvInfo, tvType, tvAttempts, tvError;

        public ViewHolder(View view) {
            super(view);
            tvInfo = view.findViewById(R.id.tvInfo);
            tvType = view.findViewById(R.id.tvType);
            tvAttempts = view.findViewById(R.id.tvAttempts);
            tvError = view.findViewById(R.id.tvError);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Item id 1 is the only entry, added for every row whatever its type.
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.returnInWork);
        }
    }

    public RequestLogAdapter(Context ctx, Cursor mCursor) {
        super(ctx, mCursor);
        this.curCtx = ctx;
    }
    public RequestLogObject getRequestLogObject() {
        return requestLogObject;
    }

    public void setRequestLogObject(RequestLogObject requestLogObject) {
        this.requestLogObject = requestLogObject;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_log, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final Cursor cursor){
        RequestLogObject requestLogObject = RequestLogObject.fromCursor(cursor); //получает данные о записи журнала на конкретной позиции курсора
        holder.tvType.setText(Global.getSOAPMethodRusName(requestLogObject.getType()));
        holder.tvAttempts.setText(String.valueOf(requestLogObject.getAttempts()));
        holder.tvError.setText(requestLogObject.getError());
        // An empty error string hides the error line; the text is set first either way.
        holder.tvError.setVisibility(requestLogObject.getError().equals("") ? View.GONE : View.VISIBLE);
        // Only TaskDone and OperationDone rows name their source; other types leave tvInfo empty.
        if (requestLogObject.getType() == Global.SOAPMethod.TaskDone) {
            // Only the first matching row is read. For example, entry 12 whose task has doc number
            // A-7 shows "12. A-7".
            Cursor taskCursor = DBHandler.getInstance(curCtx).getTaskByRowId(requestLogObject.getRowId());
            if (taskCursor.moveToNext()) {
                TaskObject task = TaskObject.fromCursor(taskCursor); //получает данные о задании на конкретной позиции курсора
                // Locale.US keeps the id in ASCII digits on any device locale.
                holder.tvInfo.setText(String.format(Locale.US, "%d. %s", requestLogObject.getId(), task.getDocNum()));
            } else {
                holder.tvInfo.setText(curCtx.getString(R.string.requestLogSourceNotFound));
            }
            taskCursor.close();
        } else if (requestLogObject.getType() == Global.SOAPMethod.OperationDone) {
            Cursor operationCursor = DBHandler.getInstance(curCtx).getOperationsByRowId(requestLogObject.getRowId());
            if (operationCursor.moveToNext()) {
                OperationObject operation = OperationObject.fromCursor(operationCursor); //получает данные об операции на конкретной позиции курсора
                // The label needs the task's doc number, so a second lookup goes from the
                // operation to its task through getTaskRowId. A missing task and a missing
                // operation both fall back to the not-found text.
                Cursor taskCursor = DBHandler.getInstance(curCtx).getTaskByRowId(operation.getTaskRowId());
                if (!taskCursor.moveToNext()) {
                    holder.tvInfo.setText(curCtx.getString(R.string.requestLogSourceNotFound));
                } else {
                    TaskObject task = TaskObject.fromCursor(taskCursor); //получает данные о задании на конкретной позиции курсора
                    // For example, entry 12 gives "12. <operation type>, <address> (A-7)".
                    holder.tvInfo.setText(String.format(Locale.US, "%d. %s, %s (%s)", requestLogObject.getId(),
                            Global.getOperationTypeRusName(operation.getType()), operation.getAddress(), task.getDocNum()));
                }
                // Closed inside this branch because it is only opened here; operationCursor is
                // closed after both branches.
                taskCursor.close();
            } else {
                holder.tvInfo.setText(curCtx.getString(R.string.requestLogSourceNotFound));
            }
            operationCursor.close();
        } else {
            // Cleared so a reused holder does not keep a label from an earlier task or operation
            // row.
            holder.tvInfo.setText("");
        }
        // Returning false lets the long press go on to build the context menu after the entry has
        // been stored.
        holder.itemView.setOnLongClickListener(
                view -> {
                    setRequestLogObject(requestLogObject);
                    return false;
                }
        );
    }
}
