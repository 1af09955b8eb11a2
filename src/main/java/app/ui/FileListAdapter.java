/*
 * Shows FileItem entries as rows with a name and a type icon. The icons are loaded once into a
 * static array shared by every instance and indexed directly by FileItem's type, so loadIcons has
 * to run before rows are drawn. Rows reuse a holder kept in the view tag.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zflasheravr.R;

public class FileListAdapter extends BaseAdapter {

    /**
     * The slot order 0..5 matches the FileItem types: plain file, parent directory, directory,
     * hex, bin, dfu.
     */
    private final static Drawable[] icons = new Drawable[6];
    private List<FileItem> items = new ArrayList<>(0);
    private final LayoutInflater inflater;

    public FileListAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public static void loadIcons(Context context) {
        Resources res = context.getResources();
        icons[0] = res.getDrawable(R.drawable.ic_file_white);
        icons[1] = res.getDrawable(R.drawable.ic_folder_up_white);
        icons[2] = res.getDrawable(R.drawable.ic_folder_white);
        icons[3] = res.getDrawable(R.drawable.ic_file_hex_white);
        icons[4] = res.getDrawable(R.drawable.ic_file_bin_white);
        icons[5] = res.getDrawable(R.drawable.ic_file_dfu_white);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FileItem it = getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.item_fm, parent, false);
            FileHolder hld = new FileHolder();
            hld.name = view.findViewById(R.id.text);
            hld.icon = view.findViewById(R.id.icon);
            view.setTag(hld);
        } else {
            ((FileHolder) view.getTag()).icon.setTag(it);
        }
        FileHolder holder = (FileHolder) view.getTag();
        holder.name.setText(it.getName());
        // A type outside 0..5 throws ArrayIndexOutOfBoundsException here.
        holder.icon.setImageDrawable(icons[it.getType()]);
        return view;
    }

    @Override
    public FileItem getItem(int position) {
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
     * Replaces the list reference; the view redraws after notifyDataSetChanged.
     */
    public void setItems(List<FileItem> items) {
        this.items = items;
    }

    static class FileHolder {
        protected TextView name;
        protected ImageView icon;
    }

}
