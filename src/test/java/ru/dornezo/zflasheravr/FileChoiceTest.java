/*
 * Tests choosing a firmware file under Robolectric, both through the document picker's result and
 * through FileSelectDialog. setUp builds a small tree in a temporary folder: fw holds a.hex and a
 * folder sub with blink.hex. showBrowser opens the dialog on fw, and entries, tap and shownFolder
 * read or click its list and header. Results are checked in the main screen's file field and, in
 * file mode, in the Uri the main fragment keeps.
 */
package ru.dornezo.zflasheravr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.FileItem;
import ru.dornezo.zflasheravr.activity.MainActivity;
import ru.dornezo.zflasheravr.dialog.FileSelectDialog;
import ru.dornezo.zflasheravr.fragment.MainActivityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document picker's result, and the folder browser dialog used before Android 10.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChoiceTest {

    /**
     * Removed after each test, together with the fw tree.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File dir;
    private File sub;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dir = tmp.newFolder("fw");
        sub = new File(dir, "sub");
        // Each step must succeed, or the listings the tests expect would not exist.
        assertTrue(sub.mkdir());
        assertTrue(new File(dir, "a.hex").createNewFile());
        assertTrue(new File(sub, "blink.hex").createNewFile());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String fileField() {
        return ((TextView) activity.findViewById(R.id.etFile)).getText().toString();
    }

    /**
     * Opens the dialog on fw with the given mode; idling lets the fragment transaction show it
     * before it is fetched as the latest dialog.
     */
    private AlertDialog showBrowser(boolean fileMode) {
        FileSelectDialog.newInstance(R.string.select_hex_file, dir.getPath(), fileMode, null)
                .show(activity.getFragmentManager(), "dialog_select_hex_file");
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog dialog) {
        ListAdapter adapter = ((ListView) dialog.findViewById(R.id.lvFS)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((FileItem) adapter.getItem(i)).getName());
        return names;
    }

    private static void tap(AlertDialog dialog, String name) {
        ListView lv = dialog.findViewById(R.id.lvFS);
        // The name must be listed; the click goes to the row found by name.
        int position = entries(dialog).indexOf(name);
        lv.performItemClick(null, position, position);
        idle();
    }

    private static String shownFolder(AlertDialog dialog) {
        // Subtitle and title join back into a full path: the fw path as subtitle and sub as title
        // give sub's path.
        return ((TextView) dialog.findViewById(R.id.nSubtitle)).getText() + "/"
                + ((TextView) dialog.findViewById(R.id.nTitle)).getText();
    }

    @Test
    public void pickerResultShowsFileName() {
        File f = new File(sub, "blink.hex");
        // Request code 0 with RESULT_OK and a file Uri mimics the picker returning blink.hex; only
        // the file name shows in the field.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
        assertEquals("blink.hex", fileField());
    }

    @Test
    public void browseIntoFolderAndPickFile() {
        AlertDialog dialog = showBrowser(false);
        // The parent entry comes first, then the folder, then the file.
        assertEquals(Arrays.asList("..", "sub", "a.hex"), entries(dialog));

        tap(dialog, "sub");
        assertEquals(sub.getPath(), shownFolder(dialog));
        assertEquals(Arrays.asList("..", "blink.hex"), entries(dialog));

        tap(dialog, "blink.hex");
        // In the default mode a tapped file goes straight to the main screen and the dialog
        // closes.
        assertEquals("blink.hex", fileField());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storageListBrowsesToStorageRoot() {
        AlertDialog dialog = showBrowser(false);
        // Tapping the navigation header opens a popup of storage roots, of which item 0 is picked.
        dialog.findViewById(R.id.rlNavigation).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        popup.performItemClick(0);
        idle();
        // The storage root is the volume holding the app's folder <root>/Android/data/<package>.
        String appDir = activity.getExternalFilesDirs(null)[0].getPath();
        // A path such as <root>/Android/data/<package>/files leaves <root>, which the dialog must
        // show.
        assertEquals(appDir.substring(0, appDir.indexOf("/Android/")), shownFolder(dialog));
    }

    @Test
    public void fileModeHandsFolderAndNameOn() {
        AlertDialog dialog = showBrowser(true);
        tap(dialog, "sub");
        tap(dialog, "blink.hex");
        // In file mode a tapped file only fills the dialog's own name field; the main field stays
        // empty until OK.
        assertEquals("blink.hex", ((TextView) dialog.findViewById(R.id.etFile)).getText().toString());
        assertEquals("", fileField());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The main fragment is found by its tag mFragmentMain, and its Uri must point at the
        // picked file.
        MainActivityMain main = (MainActivityMain) activity.getFragmentManager().findFragmentByTag("mFragmentMain");
        assertEquals(Uri.fromFile(new File(sub, "blink.hex")), main.getFileUri());
        assertEquals("blink.hex", fileField());
    }
}
