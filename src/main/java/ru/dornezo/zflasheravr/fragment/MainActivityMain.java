/*
 * Runs the main programming screen: part, memory and action spinners, a firmware file field, a
 * settings summary and the go, calibration and auto-detect buttons. Each choice is written to
 * static AppSettings fields, and those fields are read back to rebuild the screen. Picking a part
 * fills the memory list, and picking a memory restores the saved action and refreshes the summary.
 * File handling depends on the Android version: before Q it uses a typed path, and from Q it uses
 * persisted document URIs that need write access for reading the chip and read access for
 * flashing. The host activity must be MainActivity, because the serial-programmer check casts to
 * it.
 */
package ru.dornezo.zflasheravr.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.ZApp;
import ru.dornezo.zflasheravr.activity.MainActivity;
import ru.dornezo.zflasheravr.avrdude;
import ru.dornezo.zflasheravr.dialog.ActionSettingsDialog;
import ru.dornezo.zflasheravr.dialog.FileSelectDialog;
import ru.dornezo.zflasheravr.Memory;
import ru.dornezo.zflasheravr.Part;
import ru.dornezo.zflasheravr.Programmer;

import app.settings.AppSettings;

import app.ui.McuSpinnerAdapter;
import app.ui.ProgrammerSpinnerAdapter;

import app.core.OpenUriTask;
import app.core.IoUtils;

public class MainActivityMain extends Fragment
    implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener
{
    /**
     * Compared against the action spinner's selected item id, so the action list must have flash
     * at id 0 and read at id 1.
     */
    private static final int AVR_ACTION_FLASH = 0;
    private static final int AVR_ACTION_READ = 1;

    /**
     * Bits of AppSettings.flags: a set bit turns verify or erase off, while the forced bit turns
     * forcing on.
     */
    private static final int AVR_FLAG_NO_VERIFY = 1;
    private static final int AVR_FLAG_NO_ERASE = 2;
    private static final int AVR_FLAG_FORCED = 4;

    /**
     * Format codes received by showFileFormatBadge; any code not listed here returns early and
     * leaves the badge as it was.
     */
    private static final int AVR_FMT_SREC = 1;
    private static final int AVR_FMT_HEX = 2;
    private static final int AVR_FMT_BIN = 3;
    private static final int AVR_FMT_PHEX = 6;
    private static final int AVR_FMT_PDEC = 7;
    private static final int AVR_FMT_POCT = 8;
    private static final int AVR_FMT_PBIN = 9;
    private static final int AVR_FMT_ELF = 10;

    /**
     * View references are set in onCreateView, and most of them are cleared in onDestroyView, so
     * each use checks them for null.
     */
    private TextView fileFormatView = null;
    private EditText fileEdit = null;
    private Spinner partSpinner = null;
    private Spinner actionSpinner = null;
    private Spinner memorySpinner = null;
    private Button goButton = null;
    private Button calibrationButton = null;
    private Button autoDetectButton = null;
    /**
     * Kept so listeners set before the view exists are still attached in onCreateView.
     */
    private View.OnClickListener goListener = null;
    private View.OnClickListener calibrationListener = null;
    private View.OnClickListener autoDetectListener = null;
    /**
     * Used from Q only: the cached document URI, reloaded from persisted permissions when it is
     * null or the action changes.
     */
    private Uri mFileUri = null;

    /**
     * Suggested name for a read result. For example, memory "flash" with part id "m8" gives
     * "flash_m8.hex" when readFormat is 'i', and ".bin" for any other format. Null when either
     * value is unset.
     */
    private String defaultHexName() {
        return AppSettings.mcu == null || AppSettings.partMemory == null ? null
                : AppSettings.partMemory + '_' + AppSettings.mcu + (AppSettings.readFormat == 'i' ? ".hex" : ".bin");
    }

    /**
     * Only a serial programmer counts. The cast requires the host activity to be MainActivity.
     */
    private boolean isSerialProgrammerSelected() {
        final Programmer programmer = ((MainActivity)getActivity()).getProgrammer();
        return programmer != null && programmer.serial;
    }

    /**
     * Hides the old format badge, then starts OpenUriTask on the new file; the badge reappears
     * only when showFileFormatBadge is called with a known code.
     */
    private void onHexFileChanged(Uri file_uri)
    {
        if (fileFormatView != null)
            fileFormatView.setVisibility(View.GONE);
        OpenUriTask.start(file_uri);
    }

    /**
     * Before Q the edit text is the source: relative text like "fw/a.hex" is resolved under
     * external storage and saved to AppSettings.flashFile, and empty text gives null. From Q the
     * cached URI is used, else the persisted one matching the current action's access mode.
     */
    public Uri getFileUri() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (fileEdit != null) {
                String f = fileEdit.getText().toString();
                if (f.length() > 0 && !f.startsWith("/"))
                    f = android.os.Environment.getExternalStorageDirectory() + "/" + f;
                AppSettings.flashFile = f;
            }

            return AppSettings.flashFile.length() > 0 ? Uri.fromFile(new File(AppSettings.flashFile)) : null;
        }
        else {
            if (mFileUri == null)
                mFileUri = IoUtils.getPersistedUri(getContext(), getActionIndex() == AVR_ACTION_READ ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return mFileUri;
        }
    }

    /**
     * Returns null before the view exists or while avrdude has no cached memory list.
     */
    public Memory getSelectedMemory() {
        if (memorySpinner == null)
            return null;
        if (avrdude.getCachedMemories() == null)
            return null;
        return ((McuSpinnerAdapter)memorySpinner.getAdapter()).getItem(memorySpinner.getSelectedItemPosition());
    }

    /**
     * Needs the view and a selected memory. The saved action is restored here because the action
     * list is selected only after a memory is chosen; an out-of-range index such as 5 with 2
     * actions falls back to action 0.
     */
    public void onMemorySelected() {
        Memory memory = (Memory)memorySpinner.getSelectedItem();
        AppSettings.partMemory = memory.memName;
        // restore the saved action
        if (AppSettings.action < actionSpinner.getCount())
            actionSpinner.setSelection(AppSettings.action);
        else if (actionSpinner.getCount() > 0)
            actionSpinner.setSelection(0);
        updateDescription();
    }

    /**
     * Saves the part id and informs MainActivity, then rebuilds the memory list, which resets the
     * memory selection to the first entry.
     */
    public void selectPart(int position) {
        partSpinner.setSelection(position);
        ProgrammerSpinnerAdapter adapter = (ProgrammerSpinnerAdapter)partSpinner.getAdapter();
        Part part = adapter.getItem(position);
        AppSettings.mcu = part.partId;
        Activity activity = getActivity();
        if (activity instanceof MainActivity)
            ((MainActivity) activity).setMcu(part);
        updateMemoryList(part);
    }

    /**
     * Builds the comma-separated summary under the spinners. For example, flash with flags 0 gives
     * the verify and erase labels, while flash with flags 3 (no verify, no erase) and a non-serial
     * programmer leaves the text empty, so " - " is shown.
     */
    public void updateDescription()
    {
        if (getActivity() == null)
            return;
        StringBuilder desc = new StringBuilder();

        if (isSerialProgrammerSelected()) {
            // The baud rate text is parsed as an int (0 if it does not parse) and looked up in
            // AppSettings.baudRates, with 0 as the fallback index. The same index selects the
            // label, so both arrays must stay in the same order.
            int pos = IoUtils.indexOfInt(AppSettings.baudRates, IoUtils.parseIntOrDefault(AppSettings.baudRate, 0), 0);
            desc.append(getString(R.string.serial_baud_rate_short)).append(' ')
                    .append(getResources().getStringArray(R.array.serial_clock_rate)[pos]);
        }

        int action = getActionIndex();
        if (action == AVR_ACTION_READ) {
            // Same index rule as the baud rate: the position of readFormat in readFormats picks
            // the label from the file_format array.
            int fmtIdx = IoUtils.indexOfChar(AppSettings.readFormats, AppSettings.readFormat, 0);
            desc.append(desc.length() == 0? "" : ", ")
                .append(getString(R.string.file_format))
                .append(' ')
                .append(getResources().getStringArray(R.array.file_format)[fmtIdx]);
        }

        // The forced flag is shown for every action, while verify and erase are shown only for
        // flash.
        if ((AppSettings.flags & AVR_FLAG_FORCED) != 0)
            desc.append(desc.length() == 0? "" : ", ").append(getString(R.string.force));

        if (getActionIndex() == AVR_ACTION_FLASH) {
            if ((AppSettings.flags & AVR_FLAG_NO_VERIFY) == 0)
                desc.append(desc.length() == 0? "" : ", ").append(getString(R.string.verify));
            if ((AppSettings.flags & AVR_FLAG_NO_ERASE) == 0)
                desc.append(desc.length() == 0? "" : ", ").append(getString(R.string.flash_erase));
        }

        if (desc.length() == 0)
            desc.append(" - ");

        View mainView = getView();
        if (mainView != null)
            ((TextView) mainView.findViewById(R.id.tvDescribe)).setText(desc.toString());
    }

    /**
     * A null URI clears the field. From Q the display name is shown, the URI is cached, and a
     * persistable permission is taken whose mode matches the action. Format detection then runs
     * again in either case.
     */
    public void setFileUri(Uri uri) {
        final String f = uri == null ? "" : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? IoUtils.getDisplayName(getContext(), uri) : IoUtils.getFilePath(uri);
        if (fileEdit != null)
            fileEdit.setText(f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mFileUri = uri;
            int mode = getActionIndex() == AVR_ACTION_READ ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION;
            IoUtils.takePersistablePermission(getContext(), uri, mode);
        }
        onHexFileChanged(uri);
    }

    /**
     * The tag text is shown as a toast when the badge is tapped, and ELF gets the warning
     * background. For example, code 2 shows "HEX" with the OK background.
     */
    public void showFileFormatBadge(int format) {
        if (fileFormatView == null)
            return;

        String fs = null;
        switch (format) {
            case AVR_FMT_BIN:
                fs = "BIN";
                break;
            case AVR_FMT_PHEX:
                fs = "Plain HEX";
                break;
            case AVR_FMT_PDEC:
                fs = "Plain DEC";
                break;
            case AVR_FMT_POCT:
                fs = "Plain OCT";
                break;
            case AVR_FMT_PBIN:
                fs = "Plain BIN";
                break;
            case AVR_FMT_HEX:
                fs = "HEX";
                break;
            case AVR_FMT_SREC:
                fs = "SREC";
                break;
            case AVR_FMT_ELF:
                fs = "ELF";
                break;
            default:
                return;
        }
        fileFormatView.setText(fs);
        if (format == AVR_FMT_ELF) {
            fileFormatView.setTag(getString(R.string.hex_file_format_elf));
            fileFormatView.setBackgroundResource(R.drawable.bg_badge_warning);
        } else {
            fileFormatView.setTag(getString(R.string.hex_file_format, fs));
            fileFormatView.setBackgroundResource(R.drawable.bg_badge_ok);
        }
        fileFormatView.setVisibility(View.VISIBLE);
    }

    /**
     * A null memory list gives an empty adapter, so getSelectedMemory and onMemorySelected must
     * handle no selection.
     */
    public void updateMemoryList(Part part) {
        List<Memory> memories = avrdude.getMemories(getActivity(), part);

        McuSpinnerAdapter adapter = new McuSpinnerAdapter(getActivity());
        if (memories != null)
            adapter.setItems(memories);
        memorySpinner.setAdapter(adapter);
        memorySpinner.setSelection(0);
    }

    /**
     * The listener is stored as well as attached, so it survives the view being rebuilt.
     */
    public void setAutoDetectListener(View.OnClickListener listener) {
        autoDetectListener = listener;
        if (autoDetectButton != null)
            autoDetectButton.setOnClickListener(listener);
    }

    public void setCalibrationListener(View.OnClickListener listener) {
        calibrationListener = listener;
        if (calibrationButton != null)
            calibrationButton.setOnClickListener(listener);
    }

    public void setGoListener(View.OnClickListener listener) {
        goListener = listener;
        if (goButton != null)
            goButton.setOnClickListener(listener);
    }

    // Open file button click
    @Override
    public void onClick(View v)
    {
        // From Q, reading the chip opens a create-document picker suggesting defaultHexName, and
        // flashing opens an open-document picker. Before Q, FileSelectDialog starts at the current
        // path or the external storage root and runs in save mode for reads.
        if (v.getId() == R.id.btnOpen) {
            // Build the intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent;
                if (getActionIndex() == AVR_ACTION_READ) {    // save to a new file
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/octet-stream");
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_TITLE, defaultHexName());
                }
                else {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/octet-stream");
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // show advanced storage locations
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                // Started on the activity with request code 0, so the activity receives the picked
                // URI, not this fragment.
                getActivity().startActivityForResult(intent, 0);
            }
            else {
                String path = IoUtils.getFilePath(getFileUri());
                FileSelectDialog.newInstance(
                        R.string.select_hex_file,
                        path == null? android.os.Environment.getExternalStorageDirectory().getPath() : path,
                        getActionIndex() == AVR_ACTION_READ,
                        defaultHexName()
                ).show(getFragmentManager(), "dialog_select_hex_file");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // Views are looked up before anything below uses them, because onHexFileChanged and the
        // listeners rely on them.
        fileFormatView = rootView.findViewById(R.id.tvFileFormat);
        partSpinner = rootView.findViewById(R.id.spnPart);
        fileEdit = rootView.findViewById(R.id.etFile);
        actionSpinner = rootView.findViewById(R.id.spnAction);
        memorySpinner = rootView.findViewById(R.id.spnMemory);
        goButton = rootView.findViewById(R.id.btnGo);
        calibrationButton = rootView.findViewById(R.id.btnGetCalibration);
        autoDetectButton = rootView.findViewById(R.id.btnAutoDetect);

        fileFormatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String info = (String) v.getTag();
                if (info != null)
                    ZApp.showToast(info, Toast.LENGTH_SHORT);
            }
        });

        // fill MCU list
        ProgrammerSpinnerAdapter adapter = new ProgrammerSpinnerAdapter(inflater);
        adapter.setItems(avrdude.getParts());
        partSpinner.setAdapter(adapter);

        String f = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the field only shows a document name, so typing is disabled. The saved action
            // is used because the action spinner is restored later, in onMemorySelected.
            fileEdit.setInputType(InputType.TYPE_NULL);
            mFileUri = IoUtils.getPersistedUri(getContext(), AppSettings.action == AVR_ACTION_READ ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION);
            f = mFileUri != null ? IoUtils.getDisplayName(getContext(), mFileUri) : "";
        } else
            f = AppSettings.flashFile;
        fileEdit.setText(f);
        // try to detect the file format
        if (!TextUtils.isEmpty(f))
            try { onHexFileChanged(mFileUri == null ? Uri.fromFile(new File(f)) : mFileUri); } catch (Exception e) { }

        // events
        rootView.findViewById(R.id.btnOpen).setOnClickListener(this);
        partSpinner.setOnItemSelectedListener(this);
        memorySpinner.setOnItemSelectedListener(this);

        actionSpinner.setOnItemSelectedListener(this);
        // Listeners set before the view existed are attached here.
        if (goListener != null)
            goButton.setOnClickListener(goListener);
        if (calibrationListener != null)
            calibrationButton.setOnClickListener(calibrationListener);
        if (autoDetectListener != null)
            autoDetectButton.setOnClickListener(autoDetectListener);

        // open action settings by click on the description
        rootView.findViewById(R.id.tvDescribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSettingsDialog.newInstance(isSerialProgrammerSelected(), getActionIndex())
                        .show(getFragmentManager(), "dialog_action_settings");
            }
        });

        // Selecting the saved part fires onItemSelected, which fills the memory list and, through
        // it, restores the action.
        selectPartByName(AppSettings.mcu);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Must run before fileEdit is cleared: before Q it stores the typed path into
        // AppSettings.flashFile.
        getFileUri();
        fileEdit = null;
        partSpinner = null;
        actionSpinner = null;
        memorySpinner = null;
        goButton = null;
        calibrationButton = null;
        autoDetectButton = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Events from all three spinners are told apart by view id.
        if (parent == null)
            return;
        switch (parent.getId()) {
            case R.id.spnPart:
                selectPart(position);
                break;
            case R.id.spnMemory:
                onMemorySelected();
                break;
            case R.id.spnAction:
                // The read and flash actions keep separate persisted files, so changing the action
                // reloads the URI for the new access mode and clears the field when there is none.
                AppSettings.action = position;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fileEdit != null) {
                    mFileUri = IoUtils.getPersistedUri(getContext(), getActionIndex() == AVR_ACTION_READ ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (mFileUri != null) {
                        fileEdit.setText(IoUtils.getDisplayName(getContext(), mFileUri));
                        onHexFileChanged(mFileUri);
                    } else
                        fileEdit.setText("");
                }

                updateDescription();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Refreshes the summary each time the fragment starts, so it reflects settings changed
        // elsewhere.
        updateDescription();
    }

    public void setSelectedPart(Part mcu) {
        selectPartByName(mcu.partId);
    }

    /**
     * Does nothing before the view exists. A matching part triggers onItemSelected through
     * setSelection, and the rest follows from selectPart.
     */
    public void selectPartByName(String mcu) {
        if (partSpinner == null)
            return;
        ProgrammerSpinnerAdapter adapter = (ProgrammerSpinnerAdapter) partSpinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The first matching id wins. No match leaves the selection unchanged.
            if (mcu.equals(adapter.getItem(i).partId)) {
                partSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Uses the selected item id, not the position. It returns 0 (flash) when there is no view.
     */
    public int getActionIndex() {
        return actionSpinner == null ? 0 : (int)actionSpinner.getSelectedItemId();
    }
}
