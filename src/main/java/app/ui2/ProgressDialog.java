/*
 * Modal progress dialog whose Cancel button asks avrdude to cancel instead of closing the dialog.
 * It shows a message, adds a percentage once progress is above zero, and can keep the screen on.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.avrdude;
import app.settings.AppSettings;

public class ProgressDialog implements View.OnClickListener {
	/**
	 * Set to null by dismiss(), which turns update() and show() into no-ops, so an instance cannot
	 * be shown again.
	 */
	private AlertDialog dialog              = null;
	private TextView messageView    = null;
	private TextView percentageView = null;
	private ProgressBar progressBar = null;

	public ProgressDialog(Context context) {
		buildDialog(context);
	}

	private void buildDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);

		LinearLayout layout = new LinearLayout(context);

		View view = LayoutInflater.from(context).inflate(R.layout.dlg_progress, layout);

		progressBar = view.findViewById(R.id.progress_horizontal);
		progressBar.setIndeterminate(true);
		messageView = view.findViewById(R.id.text);
		percentageView = view.findViewById(R.id.percentage);

		builder.setView(view);
		builder.setIcon(R.drawable.ic_flash_on_white);
		// Null here; the real handler is set on the button in onShow, because buttons exist only
		// once the dialog is shown and a button listener replaces the default one that would close
		// it.
		builder.setNegativeButton(R.string.cancel, null);

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// Neither back nor an outside touch closes the dialog; only dismiss() does.
		dialog.setCancelable(false);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface iface) {
				if (AppSettings.keepScreenOn) {
					Window w = ((AlertDialog) iface).getWindow();
					if (w != null) {
						w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				View btn = ((AlertDialog) iface).getButton(AlertDialog.BUTTON_NEGATIVE);
				if (btn != null) {
					btn.setOnClickListener(ProgressDialog.this);
				}
			}
		});
	}

	public void dismiss() {
		// Any exception from dismissing is swallowed, and the reference is still cleared.
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception ignore) {
		}
		dialog = null;
	}

	public void update(int percent, double elapsed, String message) {
		if (dialog == null) {
			return;
		}
		// Zero or less keeps the bar indeterminate; for example, 42 sets the bar to 42 and the
		// label to "42 %".
		if (percent > 0) {
			if (progressBar != null) {
				progressBar.setIndeterminate(false);
				progressBar.setProgress(percent);
			}
			if (percentageView != null) {
				percentageView.setText(String.format(Locale.ENGLISH, "%d %%", percent));
			}
		}
		// A null or empty message keeps the previous text.
		if (messageView != null && !TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
	}

	public void show() {
		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Does not dismiss; only the message changes before cCancel is called.
		messageView.setText(R.string.canceling);
		avrdude.cCancel();
	}
}
