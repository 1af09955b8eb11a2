/*
 * Presents the bits of a fuse value as checkable rows and lets the user flip them, keeping the
 * edited value in fuses for getFuses to return. setFuseItems supplies the bit definitions, the
 * starting value and the inverted flag. getView draws each row's check state from the value, and a
 * row click toggles the bit and redraws. With inverted set, a cleared bit shows as checked.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.IoUtils;
import ru.dornezo.zflasheravr.FuseDefinition.FuseBit;
import ru.dornezo.zflasheravr.R;

public class FuseBitAdapter extends BaseAdapter implements View.OnClickListener {

    private final LayoutInflater inflater;
    private final List<FuseBit> items;
    /**
     * Holds the raw fuse value. A toggle flips the stored bit, and inversion changes only how it
     * is displayed.
     */
    private int fuses;
    private boolean inverted;

    public FuseBitAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
    }

    public void setFuseItems(FuseBit[] items, int fuses, boolean inverted) {
        this.fuses = fuses;
        this.inverted = inverted;
        // Items are added to the list and sorted by FuseBit's natural ordering, which requires
        // FuseBit to be Comparable.
        Collections.addAll(this.items, items);
        Collections.sort(this.items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FuseBit it = getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.item_fuse_bit, parent, false);
            FuseBitHolder hld = new FuseBitHolder();
            hld.title = view.findViewById(R.id.text);
            hld.desc = view.findViewById(R.id.desc);
            hld.check = view.findViewById(R.id.check);
            view.setTag(hld);
            // The whole row takes clicks and the check box is made non-clickable. Each tap then
            // goes through onClick and updates fuses, rather than changing only the box.
            view.setOnClickListener(this);
            hld.check.setClickable(false);
        }
        FuseBitHolder holder = (FuseBitHolder) view.getTag();
        // Set on every bind because recycled rows move between positions; onClick relies on it to
        // find the current item.
        holder.position = position;
        holder.title.setText("[" + IoUtils.lowestSetBitIndex(it.mask) + "] " + it.title);
        holder.desc.setText(it.desc);
        if (inverted) {
            // Example with mask 0x10: fuses 0x10 shows unchecked when inverted and checked
            // otherwise.
            holder.check.setChecked((fuses & it.mask) == 0);
        } else {
            holder.check.setChecked((fuses & it.mask) != 0);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        FuseBitHolder holder = (FuseBitHolder) view.getTag();
        if (holder == null) return;
        if (holder.check == null) return;

        FuseBit it = getItem(holder.position);
        // Example: with mask 0x10, fuses 0x10 becomes 0x00, and when inverted the box then turns
        // checked.
        if ((fuses & it.mask) == 0)
            fuses |= it.mask;
        else
            fuses &= ~it.mask;

        if (inverted)
            holder.check.setChecked((fuses & it.mask) == 0);
        else
            holder.check.setChecked((fuses & it.mask) != 0);
        // Rebinds all visible rows so they match the new value.
        notifyDataSetChanged();
    }

    @Override
    public FuseBit getItem(int position) {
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

    public int getFuses() {
        return fuses;
    }

    static class FuseBitHolder {
        protected int position;
        protected TextView title;
        protected TextView desc;
        protected CheckBox check;
    }

}
