/*
 * Lists shipping places from the cursor with barcode, type name, a done marker and an added
 * marker, and colors done rows pale green. The holder keeps each row's status and added flag so
 * its context menu can pick the entry. Admin users get add for new places, done places that were
 * added get remove, and other done places get return. A long press stores the row's object in the
 * adapter before the menu opens, and recycling a holder clears that listener.
 */
package ru.mivera.lama.TMS.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.R;

public class ShipPlaceAdapter extends BaseRVAdapter<ShipPlaceAdapter.ViewHolder> {
    private ShipPlaceObject shipPlaceObject;
    private final Context curCtx;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        /**
         * Status and isAdded are copied here at bind time because the context menu is built later,
         * with no cursor to read from.
         */
        public Global.ShipPlaceStatus status;
        public TextView tvBarcode, tvShipPlaceType;
        public ImageView ivStatus, ivIsAdded;
        public boolean isAdded;

        public ViewHolder(View view) {
            super(view);
            tvBarcode = view.findViewById(R.id.tvBarcode);
            tvShipPlaceType = view.findViewById(R.id.tvShipPlaceType);
            ivStatus = view.findViewById(R.id.ivStatus);
            ivIsAdded = view.findViewById(R.id.ivIsAdded);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Every choice uses item id 1, so only the title differs; new places for non-admin
            // users and any other status add nothing.
            if (status == Global.ShipPlaceStatus.New) {
                if (Global.getPreferenceAuthUserRole(v.getContext()) == Global.UserRole.Admin) {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.add);
                }
            } else if (status == Global.ShipPlaceStatus.Done) {
                if (isAdded) {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.remove);
                } else {
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.returnStr);
                }
            }
        }
    }

    public static ShipPlaceAdapter getShipPlaceAdapter(Context ctx, Cursor cursor) {
        return new ShipPlaceAdapter(ctx, cursor);
    }

    public ShipPlaceAdapter(Context ctx, Cursor cursor) {
        super(ctx, cursor);
        this.curCtx = ctx;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ship_place, parent, false);
        return new ViewHolder(view);
    }

    public ShipPlaceObject getShipPlaceObject() {
        return shipPlaceObject;
    }

    public void setShipPlaceObject(ShipPlaceObject shipPlaceObject) {
        this.shipPlaceObject = shipPlaceObject;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final Cursor cursor) {
        ShipPlaceObject shipPlaceObject =  ShipPlaceObject.fromCursor(cursor); //получает данные о грузоместе на конкретной позиции курсора
        holder.status = shipPlaceObject.getStatus();
        holder.isAdded = shipPlaceObject.getIsAdded();
        holder.tvBarcode.setText(shipPlaceObject.getBarcode());
        holder.tvShipPlaceType.setText(shipPlaceObject.getShipPlaceName());
        // The added marker shows only for places whose isAdded flag is true.
        holder.ivIsAdded.setVisibility(shipPlaceObject.getIsAdded() ? View.VISIBLE: View.GONE);
        // Only Done and New are handled. Done shows the status icon and green background; New
        // hides the icon with INVISIBLE, so it still takes its space in the layout.
        switch (shipPlaceObject.getStatus()) {
            case Done:
                holder.ivStatus.setVisibility(View.VISIBLE);
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorPaleGreen));
                break;
            case New:
                holder.ivStatus.setVisibility(View.INVISIBLE);
                holder.itemView.setBackgroundColor(curCtx.getResources().getColor(R.color.colorWhite));
                break;
        }
        // Returning false leaves the long press unconsumed, so the context menu still follows once
        // the object is stored.
        holder.itemView.setOnLongClickListener(
                view -> {
                    setShipPlaceObject(shipPlaceObject);
                    return false;
                }
        );
    }

    /**
     * Drops the listener so a recycled holder no longer holds the previous row's object.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }
}
