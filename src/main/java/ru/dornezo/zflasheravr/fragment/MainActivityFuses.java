/*
 * Shows the chip's fuse and lock memories as editable hex rows and keeps each row's text in step
 * with a shared Memory object. onCreateView builds the fuse and lock sections from
 * avrdude.getCachedMemories(), tagging each text field, and each bit button that has a spec, with
 * its Memory. parseFuseInputs/parseLockInputs copy typed text into Memory.value.
 * updateFuseWriteButton/updateLockWriteButton write the values back into the fields and enable a
 * section's Write button only when every value in it is known. Read/Write buttons go to an outside
 * listener given through setClickListener, while the per-row bit buttons open a bit-editing dialog
 * handled here.
 */
package ru.dornezo.zflasheravr.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.core.IoUtils;
import app.settings.AppSettings;
import app.ui.FuseBitAdapter;
import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.ZApp;
import ru.dornezo.zflasheravr.avrdude;
import ru.dornezo.zflasheravr.Memory;

public class MainActivityFuses extends Fragment implements View.OnClickListener {

    /**
     * Whether bit buttons may be used; taken from debug mode in onCreateView before the sections
     * are built, because both populate methods read it.
     */
    private boolean enabled;
    private Button fusesReadButton  = null;
    private Button fusesWriteButton = null;
    private Button lockReadButton   = null;
    private Button lockWriteButton  = null;
    /**
     * Outside listener for the four Read/Write buttons; kept so sections built later are wired to
     * it too.
     */
    private View.OnClickListener clickListener = null;

    /**
     * Picks a display name from memName, for example "hfuse" gives fuses_high and "efuse" gives
     * fuses_ext. "fuse2" with no usable spec name gives fuses_n formatted with "2". A spec name
     * starting with "FUSEBYTE" is treated as unusable. A name matching no branch, such as "fuse"
     * (ends with "fuse" but starts with "f"), falls through to fuses_n with an empty argument.
     */
    private String describeFuse(Memory memory)
    {
        String name = null;
        if (memory.memName.endsWith("fuse")) {
            if (memory.memName.startsWith("h"))
                name = getActivity().getString(R.string.fuses_high);
            else if (memory.memName.startsWith("l"))
                name = getActivity().getString(R.string.fuses_low);
            else if (memory.memName.startsWith("e"))
                name = getActivity().getString(R.string.fuses_ext);
        } else if (memory.memName.startsWith("fuse")) {
            if (memory.spec == null || memory.spec.name == null || memory.spec.name.startsWith("FUSEBYTE"))
                name = getActivity().getString(R.string.fuses_n, memory.memName.substring(4));
            else
                name = memory.spec.name;
        } else if (memory.memName.equals("lock")) {
            name = getActivity().getString(R.string.lock_bits);
        }
        if (name == null) {
            name = getActivity().getString(R.string.fuses_n, "");
        }
        return name;
    }

    /**
     * Walks the view tree depth-first and stores each Memory-tagged EditText's text into that
     * Memory. Empty text restores savedValue. Unparsable text restores savedValue, shows a toast
     * and rewrites the field as hex.
     */
    private void parseInputs(ViewGroup layout)
    {
        if (layout == null)
            return;

        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof ViewGroup) {
                parseInputs((ViewGroup) view);
            } else if (view instanceof EditText) {
                Object tag = view.getTag();
                if (tag instanceof Memory) {
                    Memory memory = (Memory) tag;
                    String val = ((EditText) view).getText().toString();
                    if (TextUtils.isEmpty(val)) {
                        memory.value = memory.savedValue;
                    } else {
                        try {
                            // IoUtils.parseIntAuto reads the typed text and IoUtils.toUnsignedByte
                            // converts the result before it is stored.
                            memory.value = IoUtils.toUnsignedByte(IoUtils.parseIntAuto(val));
                        } catch (NumberFormatException ex) {
                            ZApp.showToast(R.string.error_fuse_value, Toast.LENGTH_SHORT);
                            memory.value = memory.savedValue;
                            try  { ((EditText) view).setText(IoUtils.intToHex(memory.value)); } catch (Exception e) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the fuse section from scratch and returns whether any fuse memory was found; the
     * Read/Write buttons are hidden when none was.
     */
    private boolean populateFuses(View root, List<Memory> mr_list)
    {
        if (mr_list == null || root == null)
            return false;
        ViewGroup layout = root.findViewById(R.id.llFuses);
        if (layout == null)
            return false;
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        boolean hasFuse = false;
        for (Memory mr : mr_list) {
            if (!avrdude.isFuseMemory(mr))
                continue;
            View v = inflater.inflate(R.layout.fuse_layer, layout, false);
            // Inserting at index 0 puts each new row on top, so fuse rows appear in reverse list
            // order, unlike the lock rows.
            layout.addView(v, 0);
            TextView tv = v.findViewById(R.id.name);
            tv.setText(describeFuse(mr));
            EditText et = v.findViewById(R.id.value);
            // The tag is how parseInputs and refreshFuseViews find this row's Memory later.
            et.setTag(mr);
            Button btn = v.findViewById(R.id.btn);
            // A bit button is offered only when the spec lists bits, since the dialog in onClick
            // needs them.
            if (mr.spec != null && mr.spec.bits != null && mr.spec.bits.length > 0) {
                btn.setOnClickListener(this);
                btn.setTag(mr);
            } else {
                btn.setVisibility(View.GONE);
            }
            btn.setEnabled(enabled);
            hasFuse = true;
        }
        // Kept in fields so setClickListener can rewire them after the view exists.
        View btnRead = fusesReadButton = root.findViewById(R.id.btnFusesRead);
        View btnWrite = fusesWriteButton = root.findViewById(R.id.btnFusesWrite);
        if (hasFuse) {
            btnRead.setVisibility(View.VISIBLE);
            btnWrite.setVisibility(View.VISIBLE);
        } else {
            btnRead.setVisibility(View.GONE);
            btnWrite.setVisibility(View.GONE);
        }
        btnRead.setOnClickListener(clickListener);
        btnWrite.setOnClickListener(clickListener);

        return hasFuse;
    }

    /**
     * Same as populateFuses for lock memories, but rows keep list order and a bit button needs
     * only a non-null spec.
     */
    private boolean populateLock(View root, List<Memory> mr_list)
    {
        if (mr_list == null || root == null)
            return false;
        ViewGroup layout = root.findViewById(R.id.llLock);
        if (layout == null)
            return false;
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        boolean hasLock = false;
        for (Memory mr : mr_list) {
            if (!avrdude.isLockMemory(mr))
                continue;
            View v = inflater.inflate(R.layout.fuse_layer, layout, false);
            layout.addView(v);
            TextView tv = v.findViewById(R.id.name);
            tv.setText(describeFuse(mr));
            EditText et = v.findViewById(R.id.value);
            et.setTag(mr);
            Button btn = v.findViewById(R.id.btn);
            if (mr.spec != null) {
                btn.setOnClickListener(this);
                btn.setTag(mr);
            } else {
                btn.setVisibility(View.GONE);
            }
            btn.setEnabled(enabled);
            hasLock = true;
        }
        View btnRead = lockReadButton = root.findViewById(R.id.btnLockRead);
        View btnWrite = lockWriteButton = root.findViewById(R.id.btnLockWrite);
        if (hasLock) {
            btnRead.setVisibility(View.VISIBLE);
            btnWrite.setVisibility(View.VISIBLE);
        } else {
            btnRead.setVisibility(View.GONE);
            btnWrite.setVisibility(View.GONE);
        }
        btnRead.setOnClickListener(clickListener);
        btnWrite.setOnClickListener(clickListener);

        return hasLock;
    }

    /**
     * Returns false if any Memory-tagged field in the tree holds -1, the value treated as not yet
     * known. Such fields are cleared and disabled. Known values are shown as hex, and bit buttons
     * are enabled only when editing is allowed and the value is known.
     */
    private boolean refreshFuseViews(ViewGroup layout) {
        boolean enable = true;
        if (layout == null)
            return enable;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof ViewGroup) {
                // A nested group that returns false makes the whole result false; once false it
                // stays false.
                if (refreshFuseViews((ViewGroup) view) && enable)
                    enable = true;
                else
                    enable = false;
            } else if ( view instanceof EditText) {
                Object tag = view.getTag();
                if (tag instanceof Memory) {
                    Memory memory = (Memory) tag;
                    if (memory.value != -1) {
                        ((EditText) view).setText(IoUtils.intToHex(memory.value));
                        ((EditText) view).setEnabled(true);
                    } else {
                        ((EditText) view).setText("");
                        ((EditText) view).setEnabled(false);
                        enable = false;
                    }
                }
            }  else if ( view instanceof Button) {
                Object tag = view.getTag();
                if (tag instanceof Memory) {
                    Memory memory = (Memory) tag;
                    view.setEnabled(enabled && (memory.value != -1));
                }
            }
        }
        return enable;
    }

    public void parseFuseInputs() {
        View v = getView();
        if (v == null)
            return;
        ViewGroup layout = v.findViewById(R.id.llFuses);
        if (layout == null)
            return;
        parseInputs(layout);
    }

    public void parseLockInputs() {
        View v = getView();
        if (v == null)
            return;
        ViewGroup layout = v.findViewById(R.id.llLock);
        if (layout == null)
            return;
        parseInputs(layout);
    }

    /**
     * Rewiring happens only when the buttons are held, i.e. between populate and onDestroyView;
     * otherwise the listener is only stored for the next build.
     */
    public void setClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
        if (fusesReadButton != null) {
            fusesReadButton.setOnClickListener(clickListener);
            fusesWriteButton.setOnClickListener(this.clickListener);
            lockReadButton.setOnClickListener(this.clickListener);
            lockWriteButton.setOnClickListener(this.clickListener);
        }
    }

    /**
     * Refreshes the fuse fields from their Memory values, then enables Write only if all of them
     * are known.
     */
    public void updateFuseWriteButton() {
        View v = getView();
        if (v == null)
            return;
        ViewGroup layout = v.findViewById(R.id.llFuses);
        if (layout == null)
            return;
        boolean enable = refreshFuseViews(layout);
        View button = v.findViewById(R.id.btnFusesWrite);
        if (button != null) {
            button.setEnabled(enable);
        }
    }

    public void updateLockWriteButton() {
        View v = getView();
        if (v == null)
            return;
        ViewGroup layout = v.findViewById(R.id.llLock);
        if (layout == null)
            return;
        boolean enable = refreshFuseViews(layout);
        View button = v.findViewById(R.id.btnLockWrite);
        if (button != null) {
            button.setEnabled(enable);
        }
    }

    /**
     * Handles bit-button clicks; the button's Memory tag supplies the bits and current value for
     * the dialog.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        Memory mr = (Memory) v.getTag();
        if (mr == null) {
            ZApp.showToast(R.string.not_supported, Toast.LENGTH_SHORT);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(describeFuse(mr));
        View fuseLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_fuses, null);
        final TextView tv = fuseLayout.findViewById(R.id.tvFusesType);
        final ListView lv = fuseLayout.findViewById(R.id.lvFuses);
        // The label tells the user whether bits are shown inverted; the same setting is passed to
        // the adapter.
        if (AppSettings.inversionFuses) {
            tv.setText(R.string.inverted_fuses);
        } else {
            tv.setText(R.string.direct_fuses);
        }
        final FuseBitAdapter adapter = new FuseBitAdapter(getActivity());
        adapter.setFuseItems(mr.spec.bits, mr.value, AppSettings.inversionFuses);
        lv.setAdapter(adapter);
        builder.setView(fuseLayout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK stores the dialog's combined value, then refreshes the matching section so
                // its text and Write button reflect it; Cancel leaves the value unchanged.
                mr.value = adapter.getFuses();
                if (avrdude.isFuseMemory(mr))
                    updateFuseWriteButton();
                else if (avrdude.isLockMemory(mr))
                    updateLockWriteButton();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before the populate calls, which use it to enable bit buttons.
        enabled = AppSettings.isDebugMode();
        View root = inflater.inflate(R.layout.fragment_fuses, container, false);
        List<Memory> mr_list = avrdude.getCachedMemories();
        boolean fuseExists = populateFuses(root, mr_list);
        boolean lockExists = populateLock(root, mr_list);
        TextView v = root.findViewById(R.id.tvFusesNotSupported);
        // The not-supported notice shows only when neither section has rows.
        v.setVisibility(!fuseExists && !lockExists ? View.VISIBLE : View.GONE);
        v = root.findViewById(R.id.tvAdvEditFuseSupport);
        // The advanced-editing hint shows only when rows exist but bit editing is off.
        v.setVisibility((!fuseExists && !lockExists) || enabled ? View.GONE : View.VISIBLE);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so setClickListener does not touch buttons of a destroyed view.
        fusesReadButton  = null;
        fusesWriteButton = null;
        lockReadButton   = null;
        lockWriteButton  = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Typed text is copied into the Memory objects here so the values outlive the view and are
        // shown again by onViewStateRestored.
        parseFuseInputs();
        parseLockInputs();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // If debug mode changed since the view was built, bit editing is switched on and its hint
        // hidden.
        if (enabled != AppSettings.isDebugMode()) {
            enabled = true;
            View v = getView();
            if (v != null) {
                TextView tv = v.findViewById(R.id.tvAdvEditFuseSupport);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
        }
        // Restores field text from the Memory values and recomputes both Write buttons.
        updateFuseWriteButton();
        updateLockWriteButton();
    }

}
