/*
 * Shows one list row per operation from the cursor: type name, planned duration, address, error
 * text, a status icon, and a pale green background for completed operations. A long press stores
 * that row's operation in the adapter and then notifies the current BaseActivity. By the time that
 * event runs, getOperation returns the pressed operation.
 */
package ru.mivera.lama.TMS.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.TMS.Activities.BaseActivity;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.R;

public class OperationAdapter extends BaseRVAdapter<OperationAdapter.ViewHolder> {

    private final Context curCtx;
    /**
     * Operation of the last long-pressed row; null until any row is long-pressed.
     */
    private OperationObject operation;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Copied from the bound operation so the holder carries its row's status.
         */
        public Global.OperationStatus status;
        public TextView tvAddress, tvType, tvTime, tvError;
        public ImageView ivStatus;
        public LinearLayout llItemOperation;

        public ViewHolder(View view) {
            super(view);
            tvType = view.findViewById(R.id.tvStatus);
            tvTime = view.findViewById(R.id.tvTime);
            tvAddress = view.findViewById(R.id.tvInfo);
            tvError = view.findViewById(R.id.tvError);
            ivStatus = view.findViewById(R.id.ivStatus);
            llItemOperation = view.findViewById(R.id.llItemOperation);
        }
    }

    //задает вид элемента списка
    @Override
    public OperationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_operation, parent, false));
    }

    public static OperationAdapter getOperationAdapter(Context ctx, Cursor cursor) {
        return new OperationAdapter(ctx, cursor);
    }

    public OperationAdapter(Context ctx, Cursor mCursor) {
        super(ctx, mCursor);
        this.curCtx = ctx;
    }

    public OperationObject getOperation() {
        return operation;
    }

    public void setOperation(OperationObject operation) {
        this.operation = operation;
    }

    //записывает данные об операции в элемент списка
    @Override
    public void onBindViewHolder(OperationAdapter.ViewHolder holder, final Cursor cursor) {
        final OperationObject operationObject =  OperationObject.fromCursor(cursor); //получает данные об операции на конкретной позиции курсора
        holder.status = operationObject.getStatus();  //получает статус операции
        holder.tvType.setText(Global.getOperationTypeRusName(operationObject.getType()));
        // Shows the gap between planned end and planned start, formatted as a time by
        // Global.sdfTime22Colon.
        holder.tvTime.setText(Global.sdfTime22Colon.format(Global.dateSubtracting(operationObject.getEndDTPlan(), operationObject.getStartDTPlan())));
        holder.tvAddress.setText(operationObject.getAddress());
        // An empty error string hides the error line so rows without errors take no space for it;
        // the text is set either way.
        holder.tvError.setVisibility(operationObject.getError().equals("") ? View.GONE : View.VISIBLE);
        holder.tvError.setText(operationObject.getError());
        // Each of the four listed statuses picks its own icon, so a reused holder gets the icon of
        // its new row.
        switch (operationObject.getStatus()) {
            case New:
                holder.ivStatus.setImageDrawable(curCtx.getResources().getDrawable(R.drawable.ic_new));
                break;
            case InWork:
                holder.ivStatus.setImageDrawable(curCtx.getResources().getDrawable(R.drawable.ic_in_work));
                break;
            case Done:
                holder.ivStatus.setImageDrawable(curCtx.getResources().getDrawable(R.drawable.ic_done));
                break;
            case Error:
                holder.ivStatus.setImageDrawable(curCtx.getResources().getDrawable(R.drawable.ic_error));
                break;
        }
        // Set in both branches because holders are reused, and a row reused after a completed
        // operation would otherwise stay green.
        if (operationObject.getCompleted()) {
            holder.llItemOperation.setBackgroundColor(curCtx.getResources().getColor(R.color.colorPaleGreen));
        } else {
            holder.llItemOperation.setBackgroundColor(curCtx.getResources().getColor(R.color.colorWhite));
        }
        // The lambda captures this bind's object, so the stored operation is the row pressed.
        // Returning false leaves the long press unconsumed, so the view still goes on to its
        // default long-press handling, such as a context menu.
        holder.itemView.setOnLongClickListener(
                view -> {
                    setOperation(operationObject);
                    BaseActivity.instance.eventAdapterLongClick();
                    return false;
                }
        );
    }
}
