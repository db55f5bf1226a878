/*
 * Lists tasks from the cursor as date and document number, with the car number below. Rows are
 * tinted by status: green for done, yellow for in work, white for new. Tapping a row stores its
 * task in the adapter and then notifies the current BaseActivity, so getTask already returns the
 * tapped task when that event runs.
 */
package ru.mivera.lama.TMS.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.TMS.Activities.BaseActivity;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.TaskObject;
import ru.mivera.lama.TMS.R;

public class TaskAdapter extends BaseRVAdapter<TaskAdapter.ViewHolder> {

    private final Context curCtx;
    /**
     * Task of the last tapped row; null until any row is tapped.
     */
    private TaskObject task;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvItem, tvDescription;
        public LinearLayout llItemTask;

        public ViewHolder(View view) {
            super(view);
            tvItem = view.findViewById(R.id.tvItem);
            tvDescription = view.findViewById(R.id.tvDescription);
            llItemTask = view.findViewById(R.id.llItemTask);
        }
    }

    public static TaskAdapter getTasksAdapter(Context ctx, Cursor cursor) {
        return new TaskAdapter(ctx, cursor);
    }

    public TaskAdapter(Context ctx, Cursor mCursor) {
        super(ctx, mCursor);
        this.curCtx = ctx;
    }

    @Override
    public TaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
        return new ViewHolder(view);
    }

    public TaskObject getTask() {
        return task;
    }

    public void setTask(TaskObject task) {
        this.task = task;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final Cursor cursor){
        TaskObject taskObject =  TaskObject.fromCursor(cursor); //получает данные о задании на конкретной позиции курсора
        // Date and number are joined by a comma and a space, as "<date>, <docNum>", with the date
        // formatted by Global.sdfDate224Dot.
        holder.tvItem.setText(String.format("%s, %s", Global.sdfDate224Dot.format(taskObject.getDocDate()), taskObject.getDocNum()));
        holder.tvDescription.setText(String.format("Авто: %s", taskObject.getCarNumber()));
        // Each of the three statuses sets its own color, so a reused holder takes the tint of its
        // new row.
        switch (taskObject.getStatus()) {
            case Done:
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorPaleGreen));
                break;
            case InWork:
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorPaleYellow));
                break;
            case New:
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorWhite));
                break;
        }
        // setTask runs before eventAdapterClick; the lambda captures this bind's task, so the
        // stored task is the row tapped.
        holder.itemView.setOnClickListener(
                view -> {
                    setTask(taskObject);
                    BaseActivity.instance.eventAdapterClick();
                }
        );
    }
}
