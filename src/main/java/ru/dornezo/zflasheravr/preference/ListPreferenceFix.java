/*
 * A ListPreference that, after the standard row view is built, recolors the row's summary text
 * with the app's secondary text color when that view is present. Every constructor passes straight
 * to the superclass.
 */
package ru.dornezo.zflasheravr.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.dornezo.zflasheravr.R;

public class ListPreferenceFix extends ListPreference {
    public ListPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ListPreferenceFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreferenceFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceFix(Context context) {
        super(context);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View v = super.getView(convertView, parent);
        // The summary uses the platform's android.R.id.summary id, so the lookup is done on the
        // view the superclass returns.
        TextView tv = v.findViewById(android.R.id.summary);
        if (tv != null) {
            tv.setTextColor(v.getResources().getColor(R.color.color_text_second));
        }
        return v;
    }
}
