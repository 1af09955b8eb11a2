/*
 * Keeps the avrdude log as colored text that survives view recreation, and optionally mirrors each
 * line to a file. appendLog adds to the buffer, colors levels 0 and 1, and refreshes and scrolls
 * the view when one exists. resetLog starts a new buffer with an app name and version header.
 * onResume puts the buffer back into a recreated view.
 */
package ru.dornezo.zflasheravr.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import app.core.BuildInfo;
import app.settings.AppSettings;
import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.ZApp;
import ru.dornezo.zflasheravr.avrdude;

public class MainActivityLog extends Fragment {

    /**
     * Colors by level: index 0 for level 0 and index 1 for level 1; higher levels stay uncolored.
     */
    private final static int levelColors[] = {0xfff44336, 0xffffc107};
    private SpannableStringBuilder logText = new SpannableStringBuilder();
    private TextView     logView    = null;
    private ScrollView   scrollView = null;
    private OutputStreamWriter logWriter = null;

    public void appendLog(int level, String line)
    {
        if (line == null)
            return;
        if (AppSettings.logLevel > 1) {
            try {
                // The file is opened on the first logged line. Any existing file is deleted first,
                // so the file holds only lines written since this writer opened. Each line is
                // flushed and write errors are ignored.
                if (logWriter == null) {
                    final File output = new File(avrdude.appDirectory + "/avrdude_log.txt");
                    if (output.exists()) {
                        output.delete();
                    }
                    logWriter = new OutputStreamWriter(new FileOutputStream(output));
                }
                logWriter.write(line);
                logWriter.flush();
            } catch (Exception e) {}
        }
        int lastIndex = logText.length();
        logText.append(line);
        if (level < levelColors.length) {
            // The span covers only the text just appended.
            logText.setSpan(new ForegroundColorSpan(levelColors[level]), lastIndex, logText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        // Without a view the line stays in logText and is shown in onResume.
        if (logView == null)
            return;
        logView.setText(logText);
        // Posted so the scroll runs after the new text is laid out; the null check covers a view
        // destroyed meanwhile.
        scrollView.post(new Runnable() {
            public void run() {
                if (scrollView != null)
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void resetLog()
    {
        logText = new SpannableStringBuilder();
        try {
            // The header is logged at level 1 and gets that level's color.
            appendLog(1, ZApp.getAppContext(getActivity()).getString(R.string.app_name) + " " + BuildInfo.getVersionName() + "\n\n");
        } catch (Exception e) {}
        if (logView != null)
            logView.setText(logText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_log, container, false);
        logView = root.findViewById(R.id.tvLogText);
        scrollView = root.findViewById(R.id.svScrollText);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the file writer once the fragment is gone; a later appendLog would open a new
        // file and delete the old one.
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (Exception e) {}
            logWriter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logView    = null;
        scrollView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty buffer gets a fresh header. Otherwise the kept text is reapplied to the new
        // view, which relies on onCreateView having set logView.
        if (logText.length() <= 0)
            resetLog();
        else
            logView.setText(logText);
        scrollView.post(new Runnable() {
            public void run() {
                if (scrollView != null)
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

}
