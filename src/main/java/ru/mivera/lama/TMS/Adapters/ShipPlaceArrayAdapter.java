/*
 * Fills ListView rows from a list of shipping place objects. On every getView call it reads each
 * place's type name from the dictionary table by getDictId1C. Views are reused through a holder
 * kept in the view tag. Two flags set at construction limit long presses to Admin users and color
 * rows by their added state.
 */
package ru.mivera.lama.TMS.Adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.R;

public class ShipPlaceArrayAdapter extends ArrayAdapter<ShipPlaceObject> {
    Context context;
    int layoutResourceId;
    ArrayList<ShipPlaceObject> shipPlaceList;
    /**
     * When true, rows are long-clickable only for users whose stored role is Admin.
     */
    boolean longClickForAdmin;
    boolean colorByIsAdded;

    public ShipPlaceArrayAdapter(Context context, int layoutResourceId, ArrayList<ShipPlaceObject> shipPlaceList, boolean colorByIsAdded, boolean longClickForAdmin) {
        super(context, layoutResourceId, shipPlaceList);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.shipPlaceList = shipPlaceList;
        this.colorByIsAdded = colorByIsAdded;
        this.longClickForAdmin = longClickForAdmin;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView==null){
            // The context must be an Activity, since its layout inflater is taken through a cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.llItemOperation = convertView.findViewById(R.id.llItemOperation);
            viewHolder.tvBarcode = convertView.findViewById(R.id.tvBarcode);
            viewHolder.tvShipPlaceType = convertView.findViewById(R.id.tvShipPlaceType);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // Set on every call because views are reused. With longClickForAdmin false every row is
        // long-clickable; with it true, only when the stored role is Admin.
        convertView.setLongClickable(!longClickForAdmin || Global.getPreferenceAuthUserRole(context) == Global.UserRole.Admin);
        ShipPlaceObject shipPlace = shipPlaceList.get(position);
        // Runs one query per row shown. The name of the first matching row is used, or the
        // not-found text if none, and the cursor is closed right after.
        Cursor shipPlaceCursor = DBHandler.getInstance(context).getDictBy1CIdAndType(shipPlace.getDictId1C(), Global.DictType.ShipPlace.name());
        viewHolder.tvBarcode.setText(shipPlace.getBarcode());
        viewHolder.tvShipPlaceType.setText(shipPlaceCursor.moveToNext() ?
                shipPlaceCursor.getString(shipPlaceCursor.getColumnIndexOrThrow("name")) :
                context.getString(R.string.dictNotFound));
        shipPlaceCursor.close();
        // When colorByIsAdded is false, the background is not touched here.
        if (colorByIsAdded) {
            viewHolder.llItemOperation.setBackgroundColor(shipPlace.getIsAdded() ? context.getResources().getColor(R.color.colorPaleGreen) : context.getResources().getColor(R.color.colorWhite));
        }
        return convertView;
    }

    private static class ViewHolder{
        public TextView tvBarcode, tvShipPlaceType;
        public LinearLayout llItemOperation;
    }
}
