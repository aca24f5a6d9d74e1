package braga.cobrador.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import braga.cobrador.R;

import java.util.ArrayList;

/**
 * Spinner adapter over SpinnerItemData: each row shows the item's text in textViewId and its icon
 * in the layout's spinner_item_image. The adapter works on the caller's list itself, so rows the
 * asynchronous builders add later are shown too.
 */
public class SpinnerAdapter extends ArrayAdapter<SpinnerItemData> {

    public SpinnerAdapter(Context context, int layout, int textViewId, ArrayList<SpinnerItemData> items) {
        super(context, layout, textViewId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setIcon(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setIcon(position, super.getDropDownView(position, convertView, parent));
    }

    private View setIcon(int position, View view) {
        ((ImageView) view.findViewById(R.id.spinner_item_image)).setImageResource(getItem(position).getIcon());
        return view;
    }
}
