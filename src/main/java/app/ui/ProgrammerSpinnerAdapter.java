/*
 * Works like McuSpinnerAdapter but for Part entries, showing each displayName in the stock spinner
 * and drop-down layouts. Row views are cast to TextView because those layouts are a single
 * TextView. The inflater is passed in rather than taken from a Context.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zflasheravr.Part;

public class ProgrammerSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final LayoutInflater inflater;
    private List<Part> items = new ArrayList<>();

    public ProgrammerSpinnerAdapter(LayoutInflater inf) {
        this.inflater = inf;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView textView = (TextView) view;
        textView.setText(items.get(position).displayName);
        // The enabled state comes from isEnabled, which BaseAdapter makes true for every position
        // unless overridden.
        view.setEnabled(isEnabled(position));
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        TextView textView = (TextView) view;
        textView.setText(items.get(position).displayName);

        return view;
    }

    @Override
    public Part getItem(int position) {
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
     * Stores the list by reference without notifying observers; notifyDataSetChanged has to follow
     * for the spinner to update.
     */
    public void setItems(List<Part> it) {
        items = it;
    }

}
