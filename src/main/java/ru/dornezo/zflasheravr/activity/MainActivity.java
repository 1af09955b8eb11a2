/*
 * The main screen of an AVR flasher. It hosts three fragments (main, fuses, log) in one container
 * and switches between them with action-bar tabs or a drop-down list, depending on screen size and
 * orientation. It shows the current programmer in a custom action-bar view with a popup picker.
 * Button clicks and the erase menu item become an operation code that AvrTask runs on a new
 * "avrdude" thread through avrdude.runProgram. Events come back through avrdude.eventBus to
 * onResult, which updates the progress dialog, toasts, log and fragments. The listener is added in
 * onResume, removed in onPause and briefly detached during configuration changes.
 */
package ru.dornezo.zflasheravr.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.welrirel.UsbHelper;

import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.ZApp;
import ru.dornezo.zflasheravr.avrdude;
import ru.dornezo.zflasheravr.Part;
import ru.dornezo.zflasheravr.Memory;
import ru.dornezo.zflasheravr.Programmer;
import ru.dornezo.zflasheravr.fragment.MainActivityFuses;
import ru.dornezo.zflasheravr.fragment.MainActivityLog;
import ru.dornezo.zflasheravr.fragment.MainActivityMain;
import ru.dornezo.zflasheravr.ProgramEvent;
import ru.dornezo.zflasheravr.ProgressEvent;
import ru.dornezo.zflasheravr.ResultEvent;
import ru.dornezo.zflasheravr.TextEvent;

import app.settings.AppSettings;

import app.ui.DeviceAdapter;
import app.ui.FileListAdapter;

import app.ui2.ProgressDialog;

import app.core.BuildInfo;
import app.core.DonationCallback;
import app.core.DonationManager;
import app.core.IoUtils;
import app.core.TaskRunner;

public class MainActivity extends Activity implements ActionBar.TabListener,
        View.OnClickListener, ActionBar.OnNavigationListener, TaskRunner.ResultListener
{

    // <editor-fold defaultstate="collapsed" desc="Fragments">
    private MainActivityMain   mainFragment;
    /**
     * Fragment references are found or created in initFragments and are then swapped into
     * R.id.fragment_container by the tab and list navigation callbacks.
     */
    private MainActivityLog    logFragment;
    private MainActivityFuses  fusesFragment;
    // </editor-fold>

    private ListPopupWindow                 devicePopup;
    /**
     * Custom action-bar view holding nIcon, nTitle and nSubtitle. selectProgrammer reads these
     * children, so setupDeviceView must run before any programmer is selected.
     */
    private View                            deviceView;
    /**
     * A null programmer blocks every operation: onClick and eraseChip show a toast and return
     * before starting a task.
     */
    private Programmer                      programmer;
    private Part                            mcu;

    /**
     * Holds the most recently started worker thread; each new operation replaces it.
     */
    private Thread          workerThread;
    /**
     * Created and shown before a task starts, updated by progress events and dismissed and nulled
     * when the program event (code 3) arrives.
     */
    private ProgressDialog  progressDialog;

    /**
     * True only inside onConfigurationChanged, so that onNavigationItemSelected ignores callbacks
     * fired while the navigation mode is being switched.
     */
    private boolean configChanging = false;
    /**
     * Set once instance state is saved. applyNavigation does nothing while it is set, because
     * changing navigation then would commit fragment transactions after the state is saved.
     * onStart clears it and reapplies navigation.
     */
    private boolean stateSaved    = false;

    // <editor-fold defaultstate="collapsed" desc="Chip erase">
    private void eraseChip() {
        // The log is cleared even when the erase is refused for lack of a programmer.
        MainActivityLog log = this.logFragment;
        if (log != null) {
            log.resetLog();
        }

        if (programmer == null) {
            ZApp.showToast(R.string.select_programmer, Toast.LENGTH_SHORT);
            return;
        }

        // Confirmation dialog; the erase task only starts from the OK button, and Cancel just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_erase);
        builder.setMessage(R.string.chip_erase_q);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.update(0, 0, " ");
                progressDialog.show();

                // Operation 8 builds its arguments from mcu, programmer and flags alone, so mode 0
                // and the null memory and URI are never read.
                AvrTask task = new AvrTask((byte) 8, 0, programmer, mcu, null, null);
                workerThread = new Thread(task, "avrdude");
                workerThread.start();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Device detect">
    private void detectMcu() {
        // Runs after a signature read (command 5) completes. When no part matches, nothing changes
        // and no toast appears, because onResult also skips the generic success toast for that
        // command.
        Part mcu = avrdude.findPartBySignatureFile();
        if (mcu != null) {
            setMcu(mcu);
            mainFragment.setSelectedPart(mcu);
            ZApp.showToast(R.string.mcu_detected, Toast.LENGTH_LONG);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Tabs & navigation">
    private int getLayoutMode(Configuration config) {
        // Tabs are used in any portrait configuration, or in landscape from the LARGE size class
        // upward. For example, a normal phone in landscape gets list mode, while a large tablet in
        // landscape gets tabs. An undefined orientation also falls through to list mode.
        final int sl = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        final int o  = config.orientation;
        if ((sl >= Configuration.SCREENLAYOUT_SIZE_LARGE && o == Configuration.ORIENTATION_LANDSCAPE) ||
                (o == Configuration.ORIENTATION_PORTRAIT)) {
            return ActionBar.NAVIGATION_MODE_TABS;
        }
        return ActionBar.NAVIGATION_MODE_LIST;
    }

    /**
     * Reads the current page index from whichever navigation mode is active, so it can be carried
     * across a mode switch. It returns 0 when there is no action bar or the mode is neither tabs
     * nor list.
     */
    private int getTabIndex() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                return bar.getSelectedTab().getPosition();
            } else if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                return bar.getSelectedNavigationIndex();
            }
        }
        return 0;
    }

    private void initFragments() {
        // Main fragment
        mainFragment = (MainActivityMain)getFragmentManager().findFragmentByTag("mFragmentMain");
        if (mainFragment == null) {
            mainFragment = (MainActivityMain) Fragment.instantiate(MainActivity.this, MainActivityMain.class.getName());
        }
        // Listeners are set on reused and new fragments alike, so they point at this activity
        // instance.
        mainFragment.setGoListener(this);
        mainFragment.setCalibrationListener(this);
        mainFragment.setAutoDetectListener(this);

        // Log fragment
        logFragment = (MainActivityLog)getFragmentManager().findFragmentByTag("mFragmentLog");
        if (logFragment == null) {
            logFragment = (MainActivityLog) Fragment.instantiate(MainActivity.this, MainActivityLog.class.getName());
        }

        // Fuses fragment
        fusesFragment = (MainActivityFuses)getFragmentManager().findFragmentByTag("mFragmentFuses");
        if (fusesFragment == null) {
            fusesFragment = (MainActivityFuses) Fragment.instantiate(MainActivity.this, MainActivityFuses.class.getName());
        }
        fusesFragment.setClickListener(this);
    }

    /**
     * Pass -1 as tabIndex to keep the current page. In that case the index is read before the mode
     * is switched so the same page can be selected again. If the mode is unchanged and tabIndex is
     * -1, nothing is selected.
     */
    private void applyNavigation(Configuration config, int tabIndex) {
        if (stateSaved)
            return;

        if (config == null)
            config = getResources().getConfiguration();
        int m = getLayoutMode(config);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            // The mode is only set when it differs, which avoids rebuilding navigation on every
            // call.
            if (actionBar.getNavigationMode() != m) {
                if (tabIndex < 0) {
                    tabIndex = getTabIndex();
                }
                actionBar.setNavigationMode(m);
            }
            if (tabIndex >= 0) {
                actionBar.setSelectedNavigationItem(tabIndex);
            }
        }
    }

    public void setupTabs(){
        // The layout supplies R.id.fragment_container, the target of every fragment replace.
        setContentView(R.layout.activity_main);

        ActionBar.Tab tab;

        // Tabs and spinner items are added in the same order, so positions 0, 1 and 2 mean main,
        // fuses and log in both onTabSelected and onNavigationItemSelected.
        tab = getActionBar().newTab();
        tab.setText(getString(R.string.main));
        tab.setTabListener(this);
        getActionBar().addTab(tab);

        tab = getActionBar().newTab();
        tab.setText(getString(R.string.fuses));
        tab.setTabListener(this);
        getActionBar().addTab(tab);

        tab = getActionBar().newTab();
        tab.setText(getString(R.string.log));
        tab.setTabListener(this);
        getActionBar().addTab(tab);

        String[] actionBarSpinnerItems = {
                getString(R.string.main),
                getString(R.string.fuses),
                getString(R.string.log)};
        ArrayAdapter<String> actionBarSpinnerAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, actionBarSpinnerItems);
        actionBarSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        // The navigation mode itself is not chosen here; applyNavigation sets it afterwards.
        getActionBar().setListNavigationCallbacks(actionBarSpinnerAdapter, this);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Device view">
    private void setupDeviceView() {
        // Inflated without a parent because it is handed to the action bar as its custom view.
        deviceView = LayoutInflater.from(this)
                .inflate(R.layout.ctm_device, null);

        getActionBar().setCustomView(deviceView);
        // Shows the custom view and the home icon in place of the default title.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        deviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is rebuilt on every click, so its list reflects
                // avrdude.getProgrammers() after the latest USB scan.
                devicePopup = new ListPopupWindow(MainActivity.this);
                devicePopup.setAnchorView(deviceView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, the negative offset of one anchor height makes the list
                    // open over the anchor instead of below it.
                    devicePopup.setVerticalOffset(-deviceView.getHeight());
                }

                // In portrait, stretch the list from the anchor to the screen edge
                DisplayMetrics m = MainActivity.this.getResources().getDisplayMetrics();
                // Example: a screen 1080 wide with the anchor at left 120 and width 600 gives a
                // popup width of max(960, 600) = 960.
                if (m.widthPixels < m.heightPixels)
                    devicePopup.setWidth(Math.max(m.widthPixels - deviceView.getLeft(), deviceView.getWidth()));

                DeviceAdapter adapter = new DeviceAdapter(MainActivity.this);
                adapter.setItems(avrdude.getProgrammers());

                devicePopup.setAdapter(adapter);
                devicePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item is taken from the adapter view; without it there is nothing to
                        // select.
                        if (parent == null)
                            return;
                        Programmer item = (Programmer) parent.getItemAtPosition(position);
                        selectProgrammer(item);
                        if (devicePopup != null)
                            devicePopup.dismiss();
                        // The field is nulled here as well as in the dismiss listener, so a later
                        // click always starts from a fresh popup.
                        devicePopup = null;
                    }
                });
                devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Runs however the popup closes, so devicePopup never outlives the window
                        // it refers to.
                        devicePopup = null;
                    }
                });
                devicePopup.setModal(true);
                devicePopup.show();
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Show device info">
    private void showDeviceInfo() {
        // Called after command 2 finishes. It prefers calibration bytes, falls back to the serial
        // number, and shows nothing when both reads return null. The dialog title follows
        // whichever source was used.
        byte b[] = avrdude.readCalibrationData();
        boolean calibration;
        if (b == null) {
            // No calibration bytes, fall back to the serial number
            b = avrdude.readSerialNumberData();
            if (b == null)
                return;
            calibration = false;
        } else {
            calibration = true;
        }

        StringBuilder sb = new StringBuilder();
        // Each byte is preceded by a space, so two bytes give a space, the hex of the first byte,
        // a space, then the hex of the second, appended after the R.string.hex label.
        for (byte value : b) {
            sb.append(' ');
            sb.append(IoUtils.byteToHex(value));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(calibration ? R.string.calibration_byte : R.string.serial_number);
        builder.setMessage(getString(R.string.hex) + sb.toString());
        builder.setPositiveButton(android.R.string.ok, null);
        Dialog dialog = builder.create();
        dialog.show();

        // The message view exists only after show(), which is why the lookup comes after it.
        TextView textView = dialog.findViewById(android.R.id.message);
        if (textView != null)
            textView.setTextSize(14);
    }
    // </editor-fold>

    private void autoSelectProgrammer() {
        // Auto select
        List<Programmer> sel = avrdude.getSelectedProgrammers();
        // Choice order: the single programmer when exactly one is marked selected; otherwise the
        // saved programmer if it is found and marked selected; otherwise the first marked one.
        // With none marked, the saved programmer is kept even though unmarked, or null if it is
        // not found.
        Programmer pgm;
        if (sel.size() == 1) {
            pgm = sel.get(0);
        } else {
            pgm = avrdude.findProgrammer(AppSettings.programmer);
            if (pgm == null || !pgm.selected) {
                if (!sel.isEmpty()) {
                    pgm = sel.get(0);
                }
            }
        }
        selectProgrammer(pgm);
    }

    // <editor-fold defaultstate="collapsed" desc="Avrdude task">
    @Override
    public void onResult(TaskRunner.TaskResult tev) {
        // Dispatches on the event code: 1 progress, 2 log text, 3 end of an operation, 4 detected
        // file format. Each case casts to the event class that its code is posted with.
        switch (tev.getCode()) {
            case 1: {
                // A progress event with no dialog open creates and shows one, so progress still
                // displays if the dialog is missing, for example on a recreated activity.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(MainActivity.this);
                    progressDialog.show();
                }
                final ProgressEvent ev = (ProgressEvent)tev;
                progressDialog.update(ev.percent, ev.elapsed, ev.message);
                break;
            }
            case 3: {
                ProgramEvent ev = (ProgramEvent)tev;

                // The dialog closes before any toast or follow-up dialog appears.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Result 0 means success. Signature reads (command 5) skip the generic toast because
                // detectMcu reports its own result, and only when a part is found.
                if (ev.result == 0) {
                    if (ev.command != 5) {
                        ZApp.showToast(R.string.completed_successfully, Toast.LENGTH_LONG);
                    }
                } else if (ev.returnCode == -2) {
                    ZApp.showToast(R.string.operation_not_supported, Toast.LENGTH_LONG);
                } else {
                    if (ev.result == 101) {
                        // The same result code produces different messages depending on the
                        // UsbHelper status: one when the status is 1, another otherwise.
                        ZApp.showToast((UsbHelper.getStatus() != 1) ? R.string.pgm_not_found: R.string.usb_host_dont_support, Toast.LENGTH_LONG);
                    } else if (ev.result == 102) {
                        ZApp.showToast(R.string.error_reading_signature, Toast.LENGTH_LONG);
                    } else if (ev.result == 103) {
                        ZApp.showToast(R.string.error_chip_init, Toast.LENGTH_LONG);
                    } else if (ev.result == 104) {
                        ZApp.showToast(R.string.error_unsupported_fw, Toast.LENGTH_LONG);
                    } else if (ev.result == 105) {
                        ZApp.showToast(R.string.error_invalid_fw, Toast.LENGTH_LONG);
                    } else if (ev.result == 268435440) {
                        ZApp.showToast(R.string.operation_canceled, Toast.LENGTH_LONG);
                    } else {
                        ZApp.showToast(R.string.completed_with_errors, Toast.LENGTH_LONG);
                    }
                }

                // Follow-up per command: 2 shows the read bytes and 5 tries to match a part. A
                // fuse or lock read, or a failed fuse or lock write, refreshes the matching write
                // button; a successful write leaves it as it is.
                if (ev.command == 2) {
                    showDeviceInfo();
                } else if (ev.command == 5) {
                    detectMcu();
                } else if (ev.command == 3 || (ev.command == 4 && ev.result != 0)) {
                    fusesFragment.updateFuseWriteButton();
                }  else if (ev.command == 6 || (ev.command == 7 && ev.result != 0)) {
                    fusesFragment.updateLockWriteButton();
                }
                break;
            }
            case 2: {
                // Log text is dropped when the log fragment reference is null.
                TextEvent ev = (TextEvent)tev;
                MainActivityLog log = this.logFragment;
                if (log != null) {
                    log.appendLog(ev.level, ev.text);
                }
                break;
            }
            case 4: {
                // Hands the detected file format to the main fragment for its badge.
                ResultEvent ev = (ResultEvent)tev;
                if (mainFragment != null)
                    mainFragment.showFileFormatBadge(ev.format);
                break;
            }
            default: ;
        }
    }

    /**
     * Captures every input on the UI thread at construction time, so the worker does not read
     * activity fields. As a static class it holds no reference to the activity.
     */
    private static class AvrTask implements Runnable {
        private final byte                              operation;
        /**
         * Read only by operation 1, together with memory and fileUri. The other operations ignore
         * all three.
         */
        private final int                               mode;
        private final Programmer                        programmerInfo;
        private final Part                              mcuInfo;
        private final Memory                            memory;
        private final Uri                               fileUri;

        public AvrTask(byte action, int actionIndex, Programmer programmer, Part mcu, Memory memory, Uri uri) {
            this.operation  = action;
            this.mode       = actionIndex;
            this.programmerInfo = programmer;
            this.mcuInfo        = mcu;
            this.memory         = memory;
            this.fileUri        = uri;
        }

        @Override
        public void run() {
            String s;
            // Operation codes match onClick: 1 file transfer, 2 calibration read, 3 and 4 fuse
            // read and write (memory group 1), 5 signature read, 6 and 7 lock read and write
            // (group 2), 8 erase. Any other code returns before runProgram is reached.
            switch (operation) {
                case 1:
                    s = avrdude.buildMemoryUriArgs(mcuInfo,programmerInfo, memory, mode, fileUri, AppSettings.flags);
                    break;
                case 2:
                    s = avrdude.buildCalibrationReadArgs(mcuInfo, programmerInfo, AppSettings.flags);
                    break;
                case 3:
                    s = avrdude.buildMemoryReadArgs(mcuInfo, programmerInfo, 1, AppSettings.flags);
                    break;
                case 4:
                    s = avrdude.buildMemoryWriteArgs(mcuInfo, programmerInfo, 1, AppSettings.flags);
                    break;
                case 5:
                    s = avrdude.buildSignatureReadArgs(programmerInfo);
                    break;
                case 6:
                    s = avrdude.buildMemoryReadArgs(mcuInfo, programmerInfo, 2, AppSettings.flags);
                    break;
                case 7:
                    s = avrdude.buildMemoryWriteArgs(mcuInfo, programmerInfo, 2, AppSettings.flags);
                    break;
                case 8:
                    s = avrdude.buildEraseArgs(mcuInfo, programmerInfo, AppSettings.flags);
                    break;
                default:
                    return;
            }

            // From log level 5 upward, the built argument string is echoed to the log at level 1
            // before the run.
            if (AppSettings.logLevel >= 5) {
                avrdude.jAddText(1, s + '\n');
            }
            avrdude.runProgram(operation, s);

            // After a fuse or lock read, the values for group 1 or group 2 are loaded so the fuses
            // fragment can show them.
            if (operation == 3) {
                avrdude.loadMemoryValues(1);
            } else if (operation == 6) {
                avrdude.loadMemoryValues(2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // As in eraseChip, the log is cleared before any check, so a refused click still empties
        // it.
        MainActivityLog log = this.logFragment;
        if (log != null) {
            log.resetLog();
        }

        if (programmer == null) {
            ZApp.showToast(R.string.select_programmer, Toast.LENGTH_SHORT);
            return;
        }

        // Defaults cover every button except Go: mode 1, no file and no memory. If the view id
        // matches no branch, action stays 0.
        byte action = 0;
        int  mode = 1;
        Uri uri = null;
        Memory memory = null;
        if (v.getId() == R.id.btnGo) {
            action = 1;
            uri = mainFragment.getFileUri();

            // Go needs a file URI from the main fragment; without one, no dialog or thread is
            // started.
            if (uri == null) {
                ZApp.showToast(R.string.enter_or_select_file_name, Toast.LENGTH_SHORT);
                return;
            }
            mode = mainFragment.getActionIndex();
            memory = mainFragment.getSelectedMemory();

            String path = IoUtils.getFilePath(uri);

            // Check the file on SDK < 29 when its path is known
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && path != null) {
                File f = new File(path);
                if (mode != 1 && (!f.isFile() || !f.exists())) {
                    ZApp.showToast(R.string.check_enter_file_name, Toast.LENGTH_SHORT);
                    return;
                } else if (mode == 1) {
                    File parent = f.getParentFile();
                    if (parent == null || !parent.isDirectory()) {
                        ZApp.showToast(R.string.check_enter_file_name, Toast.LENGTH_SHORT);
                        return;
                    }
                }
            }
        } else if (v.getId() == R.id.btnGetCalibration) {
            action = 2;
        } else if (v.getId() == R.id.btnAutoDetect) {
            action = 5;
        } else if (v.getId() == R.id.btnFusesRead) {
            action = 3;
        } else if (v.getId() == R.id.btnFusesWrite) {
            // Fuse and lock text inputs are parsed on the UI thread before the worker starts, so
            // the write uses the values currently entered.
            fusesFragment.parseFuseInputs();
            action = 4;
        } else if (v.getId() == R.id.btnLockRead) {
            action = 6;
        } else if (v.getId() == R.id.btnLockWrite) {
            fusesFragment.parseLockInputs();
            action = 7;
        }

        // The dialog is shown before the thread starts, so early progress events update this
        // dialog instead of creating another.
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.update(0, 0, " ");
        progressDialog.show();

        AvrTask runnable = new AvrTask(action, mode, programmer, mcu, memory, uri);
        workerThread = new Thread(runnable, "avrdude");
        workerThread.start();
    }
    // </editor-fold>

    @Override
    public void onStart() {
        // Navigation skipped while stateSaved was set is applied now, keeping the current page
        // (-1).
        super.onStart();
        if (stateSaved) {
            stateSaved = false;
            applyNavigation(null, -1);
        }
        // Restore settings
        AppSettings.loadSettings(this);
        // Paired with UsbHelper.release in onStop, so USB handling is set up again on each return
        // to the foreground.
        UsbHelper.init(this);

        // Storage permissions
        requestStoragePermissions();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSettings.saveSettings(this);
        UsbHelper.release(this);
    }

    // <editor-fold defaultstate="collapsed" desc="Storage">
    @TargetApi(24)
    public void requestStoragePermissions() {
        // Runtime storage permissions are requested only on API 23 through 28, and only those
        // still denied, with request code 0. Nothing is requested when both are already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            List<String> requests = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requests.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                requests.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (requests.size() > 0) {
                requestPermissions(requests.toArray(new String[0]), 0);
            }
        }
    }
    // </editor-fold>

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Samsung builds get a separate menu resource.
        getMenuInflater().inflate(BuildInfo.isSamsung() ? R.menu.activity_main_wo_icon : R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.menu_update) {
            // Rescans USB before choosing, so the choice reflects devices attached at that moment.
            avrdude.scanUsbDevices(this);
            autoSelectProgrammer();
        } else if (item.getItemId() == R.id.menu_erase) {
            eraseChip();
        } else if (item.getItemId() == R.id.menu_exit) {
            finish();
        } else {
            // Unknown items return false so the framework can handle them.
            return false;
        }
        return true;
    }

    //<editor-fold defaultstate="collapsed" desc="Broadcast receiver">
    @SuppressLint("NewApi")
    @Override
    public void onNewIntent(Intent intent) {
        // USB attach and detach intents arrive here. The boolean argument is true for attach and
        // false for detach.
        if (intent == null)
            return;
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) ||
                UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (dev != null) {
                avrdude.selectByUsbIds(dev.getVendorId(), dev.getProductId(), UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()));
                // The list is re-sorted after each change. Auto-selection follows even when the
                // intent carries no device.
                avrdude.sortProgrammers();
            }

            // Auto select
            autoSelectProgrammer();
        }
    }
    // </editor-fold>

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The status bar colour is set before super.onCreate, only on Samsung builds from Lollipop
        // on.
        if (BuildInfo.isSamsung())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(0x80000000);
        }

        super.onCreate(savedInstanceState);

        // Order matters: settings must be loaded before the part and programmer lookups use them,
        // and the device view must exist before any programmer is selected.
        FileListAdapter.loadIcons(this);
        // Create application directory
        avrdude.initAppDirectory(this);

        // Init USB Host interface
        UsbHelper.init(this);

        // Restore settings
        AppSettings.loadSettings(this);

        // Device drop-down
        setupDeviceView();

        // Load flasher configuration
        mcu = avrdude.findPart(AppSettings.mcu);
        programmer = avrdude.findProgrammer(AppSettings.programmer);

        // Fragments are created before the tabs are added and navigation is applied, because tab
        // selection replaces the container with these fragment fields.
        initFragments();
        setupTabs();
        applyNavigation(null, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Drawable dr = getResources().getDrawable(R.mipmap.ic_launcher, null);
            // Any exception while setting the inset icon is ignored, leaving the default icon.
            try {
                ActionBar actionBar = getActionBar();
                if (actionBar != null)
                    actionBar.setIcon(new InsetDrawable(dr, -20, 40, -40, 40));
            } catch (Exception ex) {
            }
        }

        // Purchases are restored only when debug mode is off. The callback enables debug mode when
        // a result has an SKU that is not purchased.
        if (!AppSettings.isDebugMode()) {
            DonationManager dm = new DonationManager(this, false, new DonationCallback() {
                @Override
                public void onDonationResult(String sku, boolean itemPurchased) {
                    if (sku != null && !itemPurchased) {
                        AppSettings.enableDebug(getApplicationContext(), !itemPurchased);
                    }
                }
            });

            dm.restorePurchases();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The event listener is detached while navigation is rebuilt, and the tab index is
        // captured before super, so the same page is selected after the switch.
        configChanging = true;
        TaskRunner runner = avrdude.eventBus;
        runner.removeListener(this);
        int tabIndex = getTabIndex();
        super.onConfigurationChanged(newConfig);
        applyNavigation(newConfig, tabIndex);
        runner.addListener(this, this);
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Blocks applyNavigation until the next onStart.
        stateSaved = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 carries a chosen file; only a RESULT_OK result updates the main
        // fragment's URI.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                mainFragment.setFileUri(data.getData());
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Fragments are added with the same tags that initFragments looks up. The framework
        // commits ft, so no commit appears here.
        switch (tab.getPosition()) {
            case 0: {
                if (mainFragment != null)
                    ft.replace(R.id.fragment_container, mainFragment, "mFragmentMain");
                break;
            }
            case 1: {
                if (logFragment != null)
                    ft.replace(R.id.fragment_container, fusesFragment, "mFragmentFuses");
                break;
            }
            case 2: {
                if (logFragment != null)
                    ft.replace(R.id.fragment_container, logFragment, "mFragmentLog");
                break;
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Callbacks fired during a configuration change are consumed without swapping fragments.
        if (configChanging) {
            return true;
        }

        FragmentManager fragmentManager    = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (itemPosition) {
            case 2: {
                if (logFragment != null)
                    fragmentTransaction.replace(R.id.fragment_container, logFragment, "mFragmentLog");
                break;
            }
            case 1: {
                if (logFragment != null)
                    fragmentTransaction.replace(R.id.fragment_container, fusesFragment, "mFragmentFuses");
                break;
            }
            case 0: {
                if (mainFragment != null)
                    fragmentTransaction.replace(R.id.fragment_container, mainFragment, "mFragmentMain");
                break;
            }
            default: {
                break;
            }
        }
        // Unlike the tab callback, list navigation has to commit its own transaction.
        fragmentTransaction.commit();
        return true;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The USB rescan and auto-selection run on every resume, before the event listener is
        // added back.
        avrdude.scanUsbDevices(this);
        autoSelectProgrammer();
        avrdude.eventBus.addListener(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events arriving while paused are not delivered to this activity.
        avrdude.eventBus.removeListener(this);
    }

    public void setMcu(Part mcuInfo) {
        mcu = mcuInfo;
    }

    public void selectProgrammer(Programmer pgm) {
        // The icon is white when the programmer is marked selected and black otherwise.
        ImageView icon = deviceView.findViewById(R.id.nIcon);
        TextView title = deviceView.findViewById(R.id.nTitle);
        TextView subTitle = deviceView.findViewById(R.id.nSubtitle);

        if (pgm != null) {
            title.setText(pgm.programmerId);
            subTitle.setText(pgm.description);
            if (pgm.selected) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    @SuppressWarnings("deprecation")
                    Drawable dr = getResources().getDrawable(R.drawable.ic_usb_white);
                    icon.setImageDrawable(dr);
                } else
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_usb_white));
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    @SuppressWarnings("deprecation")
                    Drawable dr = getResources().getDrawable(R.drawable.ic_usb_black);
                    icon.setImageDrawable(dr);
                } else
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_usb_black));
            }
        } else {
            // With a null programmer, the title and subtitle stay as they are and only the icon is
            // updated from the shown name. An empty title leaves the icon unchanged.
            final String s = title.getText().toString();
            if (s.length() > 0) {
                if (avrdude.isProgrammerSelected(s)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        @SuppressWarnings("deprecation")
                        Drawable dr = getResources().getDrawable(R.drawable.ic_usb_white);
                        icon.setImageDrawable(dr);
                    } else
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_usb_white));
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        @SuppressWarnings("deprecation")
                        Drawable dr = getResources().getDrawable(R.drawable.ic_usb_black);
                        icon.setImageDrawable(dr);
                    } else
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_usb_black));
                }
            }
        }
        // A null programmer clears the field but leaves AppSettings.programmer alone, so the saved
        // choice survives until another programmer is picked.
        programmer = pgm;
        if (programmer != null) {
            AppSettings.programmer = pgm.programmerId;
        }
        // Refreshes the main fragment's description after every selection, including a null one.
        refreshMainFragment();
    }

    public void refreshMainFragment() {
        if (mainFragment != null)
            mainFragment.updateDescription();
    }

    public Programmer getProgrammer() {
        return this.programmer;
    }
}
