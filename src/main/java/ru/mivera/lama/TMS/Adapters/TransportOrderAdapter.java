/*
 * Lists transport order addresses from the cursor with progress as current over total shipping
 * place count. Each row also gets a status icon, and a green background once done. A tap stores
 * the row's object in the adapter and then notifies the current BaseActivity, so
 * getTransportOrderObject returns the tapped row when that event runs.
 */
package ru.mivera.lama.TMS.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import ru.mivera.lama.TMS.Activities.BaseActivity;
import ru.mivera.lama.TMS.Objects.TransportOrderObject;
import ru.mivera.lama.TMS.R;

public class TransportOrderAdapter extends BaseRVAdapter<TransportOrderAdapter.ViewHolder> {
    /**
     * Object of the last tapped row; null until any row is tapped.
     */
    private TransportOrderObject transportOrderObject;
    private final Context curCtx;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvAddress, tvProgress;
        public ImageView ivStatus;

        public ViewHolder(View view) {
            super(view);
            tvProgress = view.findViewById(R.id.tvProgress);
            tvAddress = view.findViewById(R.id.tvInfo);
            ivStatus = view.findViewById(R.id.ivStatus);
        }
    }

    public static TransportOrderAdapter getTransportOrderAdapter(Context ctx, Cursor cursor) {
        return new TransportOrderAdapter(ctx, cursor);
    }

    public TransportOrderAdapter(Context ctx, Cursor cursor) {
        super(ctx, cursor);
        this.curCtx = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transport_order, parent, false);
        return new ViewHolder(view);
    }

    public TransportOrderObject getTransportOrderObject() {
        return transportOrderObject;
    }

    public void setTransportOrderObject(TransportOrderObject transportOrderObject) {
        this.transportOrderObject = transportOrderObject;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final Cursor cursor) {
        TransportOrderObject transportOrderObject =  TransportOrderObject.fromCursor(cursor); //получает данные по адресу на конкретной позиции курсора
        // For example, 3 current out of 5 places shows "3 / 5"; Locale.US keeps the digits ASCII
        // on any device locale.
        holder.tvProgress.setText(String.format(Locale.US, "%d / %d", transportOrderObject.getCurShipPlaceQty(), transportOrderObject.getShipPlaceQty()));
        holder.tvAddress.setText(transportOrderObject.getAddress());
        // InWork and New share the white background and differ only in icon; each case sets both,
        // so a reused holder is fully reset for these three statuses.
        switch (transportOrderObject.getStatus()) {
            case Done:
                holder.ivStatus.setImageDrawable(curCtx.getResources().getDrawable(R.drawable.ic_done));
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorPaleGreen));
                break;
            case InWork:
                holder.ivStatus.setImageDrawable(curCtx.getResources().getDrawable(R.drawable.ic_in_work));
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorWhite));
                break;
            case New:
                holder.ivStatus.setImageDrawable(curCtx.getResources().getDrawable(R.drawable.ic_new));
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorWhite));
                break;
        }
        // The lambda captures this bind's object rather than the adapter field, so a tap reports
        // the row tapped even after other rows have been bound.
        holder.itemView.setOnClickListener(
                view -> {
                    setTransportOrderObject(transportOrderObject);
                    BaseActivity.instance.eventAdapterClick();
                }
        );
    }
}
