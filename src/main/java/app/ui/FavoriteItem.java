/*
 * Holds one favorites row. All three fields are final, and a null icon makes FavoriteAdapter hide
 * the icon view.
 */
package app.ui;

import android.graphics.drawable.Drawable;

public class FavoriteItem {

    public final String name;
    public final String desc;
    public final Drawable icon;

    public FavoriteItem(String name, String desc, Drawable icon) {
        this.name = name;
        this.desc = desc;
        this.icon = icon;
    }

}
