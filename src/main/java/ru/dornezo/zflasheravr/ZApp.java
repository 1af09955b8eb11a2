/*
 * Keeps the running Application and a main-thread Handler in static fields, both set in onCreate,
 * so code without a Context can reach the app, its handler and toasts. Before onCreate runs,
 * getContext returns null, getHandler throws and both showToast methods do nothing.
 */
package ru.dornezo.zflasheravr;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.InvalidObjectException;

public class ZApp extends Application {

    private static ZApp instance;
    private static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The application context of the given context, or the application itself when none is given.
     */
    public static Context getAppContext(Context context) {
        return context != null ? context.getApplicationContext() : instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Handler getHandler() throws InvalidObjectException {
        // Checks instance rather than handler; onCreate sets both together.
        if (instance == null)
            throw new InvalidObjectException("No application");
        return handler;
    }

    public static void showToast(final int resId, final int duration) {
        if (instance != null)
            showToast(instance.getString(resId), duration);
    }

    /**
     * Callable from any thread: the toast is shown on the main thread.
     */
    public static void showToast(final String text, final int duration) {
        if (instance == null)
            return;
        // Posting to the main looper lets worker threads show a toast, which must be made on the
        // main thread.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(instance, text, duration).show();
            }
        });
    }
}
