/*
 * Binds a list of Programmer objects to list rows. Each row shows the programmer id, its
 * description and a USB icon whose white or black variant follows the selected flag. Rows are
 * reused through a holder stored as the view tag, and each position doubles as its item id.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.Programmer;

public class DeviceAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Starts empty, so getCount returns 0 before setItems is called.
     */
    private List<Programmer> items = new ArrayList<>(0);

    public DeviceAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Programmer it = getItem(position);
        // A new row is inflated and its child views are looked up once. A recycled row already
        // keeps its holder in the tag, so the findViewById calls are skipped.
        if (view == null) {
            view = inflater.inflate(R.layout.item_device, parent, false);
            DeviceHolder hld = new DeviceHolder();
            hld.name = view.findViewById(R.id.text);
            hld.desc = view.findViewById(R.id.desc);
            hld.icon = view.findViewById(R.id.icon);
            view.setTag(hld);
        }
        DeviceHolder holder = (DeviceHolder) view.getTag();
        holder.name.setText(it.programmerId);
        holder.icon.setImageResource(it.selected ? R.drawable.ic_usb_white : R.drawable.ic_usb_black);
        holder.desc.setText(it.description);
        return view;
    }

    @Override
    public Programmer getItem(int position) {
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
     * Only the reference is replaced; the list redraws after notifyDataSetChanged.
     */
    public void setItems(List<Programmer> items) {
        this.items = items;
    }

    static class DeviceHolder {
        protected TextView name;
        protected ImageView icon;
        protected TextView desc;
    }

}
