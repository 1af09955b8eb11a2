/*
 * Feeds a spinner with Memory entries, showing each entry's memName in the platform's stock
 * spinner layouts. The same text appears in the closed spinner and in its drop-down list. The
 * stock layouts have a TextView as their root, which is why each inflated view is cast straight to
 * TextView.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zflasheravr.Memory;

public class McuSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final LayoutInflater inflater;
    private List<Memory> items = new ArrayList<>(0);

    public McuSpinnerAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        ((TextView) view).setText(items.get(position).memName);
        // BaseAdapter.isEnabled returns true by default, so every row is enabled unless a subclass
        // overrides it.
        view.setEnabled(isEnabled(position));
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        ((TextView) view).setText(items.get(position).memName);
        return view;
    }

    @Override
    public Memory getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only swaps the reference; the spinner shows the new list after notifyDataSetChanged.
     */
    public void setItems(List<Memory> items) {
        this.items = items;
    }

}
