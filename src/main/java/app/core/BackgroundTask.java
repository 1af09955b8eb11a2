/*
 * Runs a subclass's doInBackground on a small shared thread pool and hands its non-null result to
 * a TaskRunner. start records the runner and wraps this Callable in a FutureTask. It runs
 * onPreExecute on the calling thread, registers the task with the runner and submits the
 * FutureTask. call renames the worker thread and unregisters the task, and the FutureTask's done
 * hook then publishes the result. A full pool leads to onRejected instead.
 */
package app.core;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask implements Callable<TaskRunner.TaskResult>
{
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private FutureTask<TaskRunner.TaskResult> future;
    /**
     * With no core threads, at most four workers and a SynchronousQueue that holds nothing, a
     * fifth task submitted while four are running is rejected instead of queued. Idle workers end
     * after three seconds.
     */
    public static final Executor EXECUTOR = new ThreadPoolExecutor(0, 4, 3L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    private TaskRunner listener;

    public BackgroundTask()
    {
        super();
    }

    @Override
    public TaskRunner.TaskResult call()
    {
        Thread thread = Thread.currentThread();
        String original = thread.getName();
        try {
            thread.setName("ZAsyncTask[" + getTaskId() + "]");
            return doInBackground();
        } finally {
            // Done in finally so a pooled thread does not keep this task's name and the task
            // leaves the runner even when doInBackground throws. FutureTask runs this before done,
            // so removal comes before publish.
            thread.setName(original);
            if(listener != null)
                listener.removeTask(this);
        }
    }

    public void cancel()
    {
        cancelled.set(true);
        // Interrupts a running worker. done still runs, but get throws CancellationException,
        // which done swallows, so nothing is published.
        if(future != null)
            future.cancel(true);
        if(listener != null)
            listener.removeTask(this);
    }

    protected abstract TaskRunner.TaskResult doInBackground();

    public BackgroundTask execute(TaskRunner listener)
    {
        return start(null, listener);
    }

    /**
     * Used only in the worker thread's name, so by default the name is "ZAsyncTask[-1]".
     */
    public int getTaskId()
    {
        return -1;
    }

    protected void onPreExecute(Context context)
    {

    }

    protected void onRejected()
    {

    }

    public BackgroundTask start(Context context, TaskRunner listener)
    {
        try {
            this.listener = listener;
            future = new FutureTask<TaskRunner.TaskResult>(this)
            {
                @Override
                @SuppressWarnings("ConstantConditions")
                protected void done() {
                    try {
                        // If doInBackground threw, get wraps the exception in ExecutionException,
                        // which is swallowed here, so only a normal, non-null result reaches the
                        // runner.
                        deliverResult(get());
                    } catch (Exception ignored) {}
                }
            };
            onPreExecute(context);
            // Added before it runs, so a task that ends at once is still removed.
            if(listener != null)
                listener.addTask(this);
            EXECUTOR.execute(future);
        }
        catch(RejectedExecutionException ree)
        {
            if(listener != null)
                listener.removeTask(this);
            onRejected();
        }
        catch(Exception ignored){}
        return this;
    }

    protected void deliverResult(TaskRunner.TaskResult result)
    {
        if(listener != null && result != null)
            listener.publish(result);
    }
}
