/*
 * Tracks background tasks so they can be cancelled by ID, and posts task results to listeners
 * through a Handler, queueing results while no listener is registered.
 */
package app.core;

import android.content.Context;
import android.os.Handler;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.dornezo.zflasheravr.ZApp;

public class TaskRunner {
	/**
	 * True while results must be queued. It is cleared by the first listener added and set again
	 * whenever the listener set becomes empty.
	 */
	private volatile boolean idle = true;
	private final ConcurrentLinkedQueue<TaskResult> pending = new ConcurrentLinkedQueue<>();
	private final ListenerSet<ResultListener> listeners = new ListenerSet<>();
	public final List<BackgroundTask> tasks = new ArrayList<>(4);

	private void dispatch(final TaskResult result, Context context) {
		if (result == null) {
			return;
		}
		Handler handler;
		try {
			handler = ZApp.getHandler();
		} catch (InvalidObjectException e) {
			// When ZApp.getHandler throws, the given context's main looper is used; publish passes
			// null, so its results are dropped in that case.
			if (context == null) {
				return;
			}
			handler = new Handler(context.getMainLooper());

		}
		for (final ResultListener listener : listeners) {
			handler.post(new Runnable() {
				public void run() {
					listener.onResult(result);
				}
			});
		}
	}

	public synchronized void addListener(ResultListener listener, Context context) {
		// Queued results are flushed only when add returns true while idle, which means only for
		// the first listener.
		if (listeners.add(listener) && idle) {
			idle = false;
			while (!pending.isEmpty()) {
				dispatch(pending.poll(), context);
			}
		}
	}

	public synchronized void publish(TaskResult result) {
		if (!idle) {
			dispatch(result, null);
			idle = listeners.isEmpty();
		}
		if (idle) {
			pending.offer(result);
		}
	}

	public synchronized void removeListener(ResultListener listener) {
		listeners.remove(listener);
		idle = listeners.isEmpty();
	}

	void addTask(BackgroundTask task) {
		// Tasks with ID -1 are never tracked, so cancelTasks cannot reach them.
		if (task.getTaskId() != -1) {
			synchronized (tasks) {
				tasks.add(task);
			}
		}
	}

	public void cancelTasks(int taskId, int cancelling) {
		BackgroundTask[] task;
		synchronized (tasks) {
			// The snapshot is taken under the lock so cancel() runs without holding it. Mode 0
			// cancels exact ID matches and mode 1 cancels every lower ID, so (4, 1) cancels IDs
			// below 4; other modes cancel nothing.
			task = tasks.toArray(new BackgroundTask[0]);
		}
		for (BackgroundTask t : task) {
			if (t != null && ((cancelling == 0 && t.getTaskId() == taskId) ||
							(cancelling == 1 && t.getTaskId() < taskId))) {
				t.cancel();
			}
		}
	}

	void removeTask(BackgroundTask task) {
		synchronized (tasks) {
			tasks.remove(task);
		}
	}

	public interface ResultListener {
		void onResult(TaskResult result);
	}

	public interface TaskResult {
		int getCode();
	}
}
