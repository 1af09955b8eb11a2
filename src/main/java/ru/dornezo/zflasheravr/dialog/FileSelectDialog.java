/*
 * Shows a directory browser for choosing an existing file or for entering a file name inside a
 * chosen folder. navigateTo fills entries from a directory, tags each entry with a type by its
 * extension, sorts them and hands them to the list adapter, then updates currentPath and the
 * header. Tapping the header opens a popup of storage roots. Tapping a row moves up, opens a
 * folder, or handles a file. The chosen file reaches the host by a direct call to
 * MainActivity.onActivityResult with request code 0 and an Intent carrying the file Uri.
 * onSaveInstanceState writes the folder and the typed name back into the arguments so a rebuilt
 * dialog resumes there.
 */
package ru.dornezo.zflasheravr.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.activity.MainActivity;

import app.ui.FavoriteAdapter;
import app.ui.FileListAdapter;
import app.ui.FileItem;
import app.ui.FavoriteItem;

public class FileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * When true, the user types or edits a name and confirms with OK. When false, tapping a file
     * returns it at once.
     */
    private boolean fileMode;
    private View contentView = null;
    /**
     * Non-null only while the storage popup is open; both the item handler and the dismiss
     * listener clear it.
     */
    private ListPopupWindow popupWindow = null;
    /**
     * After navigateTo this is the absolute path of the listed folder. Before that it holds the
     * argument path, which may name a file.
     */
    private String currentPath = null;

    /**
     * onItemClick indexes this list by the clicked position, which relies on the adapter showing
     * the entries in this same order.
     */
    public List<FileItem> entries = new ArrayList<>();

    /**
     * A path that is not a directory is ignored, leaving the listing and currentPath as they were.
     */
    private void navigateTo(File f) {

        Log.d("GoTo", "Path " + f);

        if (!f.isDirectory())
            return;

        // The ".." row is added only when a parent exists, so at "/" the list starts with real
        // entries.
        entries.clear();

        // entry types: 1 parent, 2 directory, 3 hex, 4 bin, 5 dfu, 0 other file
        if (f.getParentFile() != null)
            entries.add(new FileItem("..", (byte) 1));

        // listFiles returns null when the folder cannot be read; then only ".." is shown and
        // nothing is sorted.
        File[] files = f.listFiles();
        if (files != null) {
            for (File fe : files) {
                byte type = 2;
                if (fe.isFile()) {
                    type = 0;
                    // The name is lowercased so that "FW.HEX" matches ".hex" and gets type 3.
                    String ext = fe.getName().toLowerCase();
                    if (ext.endsWith(".bin"))
                        type = 4;
                    else if (ext.endsWith(".hex"))
                        type = 3;
                    else if (ext.endsWith(".dfu"))
                        type = 5;
                }

                entries.add(new FileItem(fe.getName(), type));
            }

            // The order comes from FileItem's natural ordering.
            Collections.sort(entries);
        }

        ListView lv = contentView.findViewById(R.id.lvFS);
        // The adapter is created on the first call and reused on later calls, with only its items
        // replaced.
        FileListAdapter adptr = (FileListAdapter) lv.getAdapter();
        if (adptr == null)
            adptr = new FileListAdapter(getActivity());
        adptr.setItems(entries);
        lv.setAdapter(adptr);

        // currentPath changes only after a directory was accepted, so later path joins always
        // start from a folder.
        currentPath = f.getAbsolutePath();
        updatePathDisplay();
    }

    /**
     * "sFile" is not set here; only onSaveInstanceState adds it.
     */
    public static FileSelectDialog newInstance(int title, String path, boolean fileMode, String defFileName) {
        FileSelectDialog f = new FileSelectDialog();
        Bundle args = new Bundle();
        args.putInt("iTitle", title);
        args.putString("sPath", path);
        args.putBoolean("bIsFile", fileMode);
        args.putString("sFileDefault", defFileName);
        f.setArguments(args);
        return f;
    }

    /**
     * Splits at the last slash: "/storage/emulated/0" shows "0" as title and "/storage/emulated"
     * as subtitle; "/sdcard" leaves dir empty, which becomes "/".
     */
    private void updatePathDisplay() {
        String name = currentPath;
        String dir = "";

        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf('/') + 1);
            dir = currentPath.substring(0, currentPath.lastIndexOf('/'));
        }
        if (dir.length() <= 0) dir = "/";
        TextView tvNavTitle = contentView.findViewById(R.id.nTitle);
        TextView tvNavSubTitle = contentView.findViewById(R.id.nSubtitle);

        tvNavSubTitle.setText(dir);
        tvNavTitle.setText(name);
    }

    /**
     * On KitKat and later, adds one entry for each non-null app-specific external files directory,
     * cut back to the volume root. For example, "/storage/emulated/0/Android/data/…" becomes
     * "/storage/emulated/0". Older systems get one entry for the primary storage.
     */
    @SuppressLint("NewApi")
    public List<FavoriteItem> getStorageLocations() {
        List<FavoriteItem> ret = new ArrayList<>(4);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = getActivity().getExternalFilesDirs(null);
            if (dirs != null) {
                // The counter grows only for added entries, so labels stay consecutive from 1 even
                // when a volume returns null.
                int i = 1;
                for (File dir : dirs) {
                    if (dir == null)
                        continue;
                    String path = dir.getAbsolutePath();
                    if (path.contains("/Android")) {
                        path = path.substring(0, path.indexOf("/Android"));
                    }
                    ret.add(new FavoriteItem(getActivity().getString(R.string.storage) + " " + i, path,
                            getActivity().getResources().getDrawable(R.drawable.ic_sd_card_white)));
                    i++;
                }
            }
        } else {
            File sd = Environment.getExternalStorageDirectory();
            if (sd != null) {
                String path = sd.getAbsolutePath();
                if (path.contains("/Android")) {
                    path = path.substring(0, path.indexOf("/Android"));
                }

                ret.add(new FavoriteItem(getActivity().getString(R.string.storage), path,
                        getActivity().getResources().getDrawable(R.drawable.ic_sd_card_white)));
            }

        }

        return ret;
    }

    /**
     * Requires contentView, so it works only after onCreateDialog.
     */
    public void setFileName(String fname) {
        EditText fn = contentView.findViewById(R.id.etFile);
        fn.setText(fname);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int title = getArguments().getInt("iTitle");
        fileMode = getArguments().getBoolean("bIsFile");
        currentPath = getArguments().getString("sPath");
        // Without a path argument, browsing starts at the primary external storage.
        if (currentPath == null)
            currentPath = Environment.getExternalStorageDirectory().getPath();

        // A name saved by onSaveInstanceState takes priority over the default name.
        String fileName = getArguments().getString("sFile");
        String defFileName = getArguments().getString("sFileDefault");

        LayoutInflater lf = LayoutInflater.from(getActivity());
        contentView = lf.inflate(R.layout.dlg_select_folder, null);

        final ListView lv = contentView.findViewById(R.id.lvFS);
        lv.setOnItemClickListener(this);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setDrawingCacheEnabled(false);


        final View navigationView = contentView.findViewById(R.id.rlNavigation);

        navigationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each tap, so the storage list reflects the volumes
                // present at that moment.
                popupWindow = new ListPopupWindow(getActivity());
                popupWindow.setAnchorView(navigationView);

                FavoriteAdapter adapter = new FavoriteAdapter(getActivity());
                adapter.setItems(getStorageLocations());
                popupWindow.setAdapter(adapter);

                // The popup width matches the header's inner width, excluding its left and right
                // padding.
                int padding = navigationView.getPaddingLeft() + navigationView.getPaddingRight();

                popupWindow.setContentWidth(navigationView.getWidth() - padding);
                popupWindow.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                    long id) {
                                if (parent == null) {
                                    return;
                                }

                                FavoriteItem item = (FavoriteItem) parent.
                                        getItemAtPosition(position);

                                if (item == null) {
                                    return;
                                }

                                // Jumps to the path held in the chosen item's desc field.
                                navigateTo(new File(item.desc));
                                // Checked because the dismiss listener may already have cleared
                                // the reference.
                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                    popupWindow = null;
                                }
                            }
                        }
                );

                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Covers closing by an outside touch or by back, where the item handler
                        // does not run.
                        popupWindow = null;
                    }
                });

                popupWindow.setModal(true);
                popupWindow.show();
            }
        });

        File p = new File(currentPath);

        // With no saved name, an existing folder or a path ending in "/" is listed with the
        // default name. Any other path is taken as a file: "/sdcard/fw.hex" lists "/sdcard" and
        // prefills "fw.hex".
        if (TextUtils.isEmpty(fileName)) {
            if ((p.exists() || currentPath.endsWith("/")) && !p.isFile())
                fileName = defFileName;
            else {
                currentPath = p.getParent();
                fileName = p.getName();
                p = p.getParentFile();
            }
        }
        navigateTo(p);

        // The name box is shown only in file mode.
        if (fileMode) {
            EditText fn = contentView.findViewById(R.id.etFile);
            fn.setVisibility(View.VISIBLE);
            fn.setText(fileName);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(contentView)
                .setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                            }
                        }
                );

        // Only file mode gets an OK button; in browse mode a file is chosen by tapping it.
        if (fileMode)
            dialog.setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            EditText fn = contentView.findViewById(R.id.etFile);
                            String filename = fn.getText().toString();
                            // Joins the typed text to the current folder; the text is used exactly
                            // as typed.
                            Uri uri = Uri.fromFile(new File(currentPath + "/" + filename));
                            ((MainActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, new Intent("action.OPEN_DOCUMENT", uri));
                            dismiss();
                        }
                    }
            );

        return dialog.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FileItem fi = entries.get(i);
        File f;
        if (fi.getType() == 1) {
            f = new File(currentPath).getParentFile();
        } else
            f = new File(currentPath + "/" + fi.getName());

        // getParentFile returns null at the root, so the tap is ignored there.
        if (f == null)
            return;
        // In browse mode a file is delivered at once; in file mode its name only fills the box, so
        // OK still confirms the choice.
        if (f.isFile()) {
            if (!fileMode) {
                Uri uri = Uri.fromFile(new File(f.getPath()));
                ((MainActivity) getActivity()).onActivityResult(0, Activity.RESULT_OK, new Intent("action.OPEN_DOCUMENT", uri));
                dismiss();
            } else {
                setFileName(f.getName());
            }
        } else
            navigateTo(f);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getArguments().putString("sPath", currentPath);
        if (fileMode) {
            EditText fn = contentView.findViewById(R.id.etFile);
            getArguments().putString("sFile", fn.getText().toString());
        }
    }
}
