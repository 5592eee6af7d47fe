/*
 * Feeds an array of IEnum values to a spinner, showing each value's getStringValue text in a
 * styled one-line row; item ids are just positions.
 */
package co.zalratia.mirutalibrary.Behavior;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class EnumAdapter extends BaseAdapter implements SpinnerAdapter {
    private final IEnum[] _data;
    private Activity _context;
    public EnumAdapter(Activity context, IEnum[] data) {
        _context = context;
        _data = data;
    }

    @Override
    public int getCount() { return _data.length; }

    @Override
    public Object getItem(int i) { return _data[i]; }

    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int position, View recycle, ViewGroup parent) {
        // Reuses the recycled row when given, else inflates the platform one-line dropdown layout;
        // BaseAdapter's default dropdown view also comes from here. Height 40 is in pixels.
        TextView view = (recycle == null) ? ((TextView)_context.getLayoutInflater().inflate(android.R.layout.simple_dropdown_item_1line, parent, false)) : (TextView)recycle;
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.argb(50, 0, 0, 0));
        view.setHeight(40);
        view.setText(_data[position].getStringValue());
        return view;
    }
}
