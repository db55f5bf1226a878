/*
 * Gives RecyclerView adapters a Cursor as their data source. The row count, the stable ids from
 * the _id column and the move to each row all happen here, so subclasses only fill a holder from a
 * cursor that already sits on its row. An observer registered on the cursor flips a validity flag
 * and asks the list to redraw. While the cursor is invalidated, the list shows no rows.
 */
package ru.mivera.lama.TMS.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.TMS.R;

public abstract class BaseRVAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Cursor mCursor;
    private final int mRowIdColumn;
    /**
     * Cleared by the observer when the cursor is invalidated and set again on change; getItemCount
     * reports 0 while it is false.
     */
    private boolean mDataValid;
    private final Context curCtx;

    public BaseRVAdapter(Context ctx, Cursor c) {
        curCtx = ctx;
        mCursor = c;
        mDataValid = c != null;
        // A non-null cursor must have an _id column, or getColumnIndexOrThrow throws here; -1
        // marks a null cursor, whose flag is false, so the index is never read.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndexOrThrow("_id") : -1;
        NotifyingDataSetObserver mDataSetObserver = new NotifyingDataSetObserver();
        if (c != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for a null or invalidated cursor or a position the cursor cannot reach.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    /**
     * Ignores the argument and always turns stable ids on, which getItemId backs with each row's
     * _id value.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    /**
     * Moves the shared cursor to the position before the subclass reads it, so the abstract
     * overload must read only the current row and leave the move to this method.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException(curCtx.getString(R.string.notBeCallIfNotCursor));
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException(String.format(curCtx.getString(R.string.cursorNotBeMoveToPos), position));
        }

        onBindViewHolder(holder, mCursor);
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
