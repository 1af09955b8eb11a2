/*
 * Background task with ID 4 that opens a URI as a file descriptor and passes it to
 * avrdude.cGetFileType, wrapping the type in a ResultEvent.
 */
package app.core;

import android.net.Uri;

import ru.dornezo.zflasheravr.ZApp;
import ru.dornezo.zflasheravr.avrdude;
import ru.dornezo.zflasheravr.ResultEvent;

public class OpenUriTask extends BackgroundTask {
	private final Uri uri;

	private OpenUriTask(Uri uri) {
		this.uri = uri;
	}

	public static void start(Uri uri) {
		TaskRunner eventBus = avrdude.eventBus;
		// Earlier ID-4 tasks are cancelled first, so a null URI only cancels.
		eventBus.cancelTasks(4, 0);
		if (uri != null) {
			new OpenUriTask(uri).execute(eventBus);
		}
	}

	@Override
	protected TaskRunner.TaskResult doInBackground() {
		int nFileDescr = IoUtils.openFd(ZApp.getContext(), uri, true);
		// A failed open, or a type of -1, yields a null result.
		if (nFileDescr < 0) {
			return null;
		}
		int res = avrdude.cGetFileType(nFileDescr);
		if (res == -1) {
			return null;
		}
		return new ResultEvent(res);
	}

	@Override
	public int getTaskId() {
		return 4;
	}
}
