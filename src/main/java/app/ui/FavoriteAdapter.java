/*
 * Binds FavoriteItem entries to list rows showing a title, a description and an optional icon.
 * Each row keeps a holder of its child views in its tag, so recycled rows skip the lookups. The
 * row position serves as the item id.
 */
package app.ui;

import android.content.Context;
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

public class FavoriteAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<FavoriteItem> items = new ArrayList<>(0);

    public FavoriteAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FavoriteItem it = getItem(position);
        if (view == null) {
            view = inflater.inflate(R.layout.item_favorite, parent, false);
            FavoriteHolder hld = new FavoriteHolder();
            hld.title = view.findViewById(R.id.text);
            hld.desc = view.findViewById(R.id.desc);
            hld.icon = view.findViewById(R.id.icon);
            view.setTag(hld);
        }
        FavoriteHolder holder = (FavoriteHolder) view.getTag();
        holder.title.setText(it.name);
        // The icon view is set on both branches because rows are recycled. A row that showed an
        // icon for one item is hidden for an item with none, so the old drawable does not stay
        // visible; GONE also frees the space the icon took.
        Drawable icon = it.icon;
        if (null != icon) {
            holder.icon.setImageDrawable(icon);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.desc.setText(it.desc);
        return view;
    }

    @Override
    public FavoriteItem getItem(int position) {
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
     * The list is kept by reference, not copied, so later changes to it appear on the next redraw,
     * which notifyDataSetChanged triggers.
     */
    public void setItems(List<FavoriteItem> items) {
        this.items = items;
    }

    static class FavoriteHolder {
        protected TextView title;
        protected TextView desc;
        protected ImageView icon;
    }

}
