/*
 * Builds an options dialog for one action and writes the user's choices back into the shared
 * static fields of AppSettings. newInstance stores the serial flag and the action code as fragment
 * arguments. onCreateDialog reads them, hides every control that does not apply, and preloads the
 * remaining controls from AppSettings. The OK button calls saveSettings, which copies only the
 * shown controls back, then dismisses the dialog and asks MainActivity to refresh its main
 * fragment. Cancel dismisses the dialog and changes nothing.
 */
package ru.dornezo.zflasheravr.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.activity.MainActivity;

import app.settings.AppSettings;

import app.core.IoUtils;

public class ActionSettingsDialog extends DialogFragment {

    /**
     * Inflated layout, kept so saveSettings can read the same controls that onCreateDialog filled.
     */
    private View contentView;
    /**
     * Both are copied from the arguments each time onCreateDialog runs, so they survive recreation
     * of the fragment.
     */
    private boolean isSerial;
    private int action;

    /**
     * The values travel in the arguments bundle, not in fields, because Android restores the
     * arguments when it rebuilds the fragment.
     */
    public static ActionSettingsDialog newInstance(boolean isSerial, int action) {
        ActionSettingsDialog f = new ActionSettingsDialog();
        Bundle args = new Bundle();
        args.putBoolean("is_serial", isSerial);
        args.putInt("action", action);
        f.setArguments(args);
        return f;
    }

    /**
     * Only valid after onCreateDialog has set contentView; each setting is written only when its
     * control was shown for this action.
     */
    private void saveSettings() {
        int i;
        View v;

        if (isSerial) {
            v = contentView.findViewById(R.id.spnBaudrate);
            // The spinner is also hidden when the port is not serial, so this check and isSerial
            // agree.
            if (v.getVisibility() == View.VISIBLE) {
                i = ((Spinner) v).getSelectedItemPosition();
                // The spinner position indexes baudRates directly, so the spinner entries must
                // follow the array's order; position 2 stores baudRates[2] as a string.
                AppSettings.baudRate = Integer.toString(AppSettings.baudRates[i]);
            }
        }

        // action 1 offers the file format choice
        if (action == 1) {
            v = contentView.findViewById(R.id.spnFileFormat);
            if (v.getVisibility() == View.VISIBLE) {
                i = ((Spinner) v).getSelectedItemPosition();
                AppSettings.readFormat = AppSettings.readFormats[i];
            }
        }

        // action 0 offers the erase/verify options: bit 2 disables erase, bit 1 disables verify
        if (action == 0) {
            // Each checkbox sets or clears only its own bit, so the other bits in flags keep their
            // values.
            if (((CheckBox) contentView.findViewById(R.id.cbDisableErase)).isChecked())
                AppSettings.flags |= 2;
            else
                AppSettings.flags &= ~2;
            if (((CheckBox) contentView.findViewById(R.id.cbDisableVerify)).isChecked())
                AppSettings.flags |= 1;
            else
                AppSettings.flags &= ~1;
        }

        // bit 4 is the force flag
        if (((CheckBox) contentView.findViewById(R.id.cbForce)).isChecked())
            AppSettings.flags |= 4;
        else
            AppSettings.flags &= ~4;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read on every dialog build, which includes rebuilds after a configuration change.
        isSerial = getArguments().getBoolean("is_serial");
        action = getArguments().getInt("action");

        LayoutInflater lf = LayoutInflater.from(getActivity());
        contentView = lf.inflate(R.layout.action_options, null);

        // The same variable is reused for each optional control; each spinner is hidden together
        // with its label.
        View vOption = contentView.findViewById(R.id.spnBaudrate);
        if (isSerial) {
            // Finds the stored rate's position in baudRates so the spinner opens on it;
            // saveSettings maps the position back through the same array.
            int index = IoUtils.indexOfInt(AppSettings.baudRates,
                    IoUtils.parseIntOrDefault(AppSettings.baudRate, 0), 0);
            ((Spinner) vOption).setSelection(index);
        } else {
            vOption.setVisibility(View.GONE);
            contentView.findViewById(R.id.tvBaudrate).setVisibility(View.GONE);
        }
        vOption = contentView.findViewById(R.id.spnFileFormat);
        if (action == 1) {
            int index = IoUtils.indexOfChar(AppSettings.readFormats, AppSettings.readFormat, 0);
            ((Spinner) vOption).setSelection(index);
        } else {
            vOption.setVisibility(View.GONE);
            contentView.findViewById(R.id.tvFileFormat).setVisibility(View.GONE);
        }
        // The checkboxes open in the state of their bits; when hidden they are not saved, so their
        // bits stay untouched.
        if (action == 0) {
            ((CheckBox) contentView.findViewById(R.id.cbDisableErase)).setChecked(
                    (AppSettings.flags & 2) == 2);
            ((CheckBox) contentView.findViewById(R.id.cbDisableVerify)).setChecked(
                    (AppSettings.flags & 1) == 1);
        } else {
            contentView.findViewById(R.id.cbDisableErase).setVisibility(View.GONE);
            contentView.findViewById(R.id.cbDisableVerify).setVisibility(View.GONE);
        }

        ((CheckBox) contentView.findViewById(R.id.cbForce)).setChecked(
                (AppSettings.flags & 4) == 4);


        // Both button handlers cast the host to MainActivity, so this dialog may only be shown
        // from that activity.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.options)
                .setView(contentView)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Settings are saved before the refresh so the main fragment reads
                                // the new values.
                                saveSettings();
                                dismiss();
                                ((MainActivity) getActivity()).refreshMainFragment();
                            }
                        }
                )
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                            }
                        }
                );
        return dialog.create();
    }
}
