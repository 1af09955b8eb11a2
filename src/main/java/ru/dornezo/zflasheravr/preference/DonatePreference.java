/*
 * A settings entry that, when clicked while the in-app billing service is connected, looks up
 * three donation products off the UI thread and shows their titles in a single-choice dialog.
 * Confirming a choice starts the purchase flow for that product. The static service field is set
 * and cleared only by the public connection callbacks, so clicks do nothing until that connection
 * has received onServiceConnected. DonateTask shows a spinner before the query, fills its item
 * list in the background, then builds the choice dialog whose OK button calls launchPurchase.
 */
package ru.dornezo.zflasheravr.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zflasheravr.R;
import ru.dornezo.zflasheravr.util.AppLog;

public class DonatePreference extends Preference
{
    /**
     * Shared by every instance; it is null before the connection callback runs and again after a
     * disconnect.
     */
    private static IInAppBillingService service;
    public static ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * A missing code counts as 0, which the callers treat as success; an Integer or Long value is
     * returned as an int (a Long 7 gives 7), and any other type gives 6.
     */
    private static int responseCode(Bundle bundle)
    {
        Object o = bundle.get("RESPONSE_CODE");
        if (o == null)
            return 0;
        if (o instanceof Integer)
            return ((Integer) o);
        if (o instanceof Long)
            return (int) ((Long) o).longValue();
        return 6;
    }

    /**
     * Requests a buy intent with API version 3, passing the thanks text as the extra string
     * argument. A nonzero response shows a toast and stops. It returns silently when the service
     * or the context is null, and any exception is only printed.
     */
    private static void launchPurchase(final Context context, final String sku)
    {
        final String TAG = "DonatePreference";
        if ((service == null) || (context == null)) return;
        try {
            AppLog.info(TAG, "Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", context.getString(R.string.thanks_for_donation));
            final int response = responseCode(buyIntentBundle);
            if (response != 0) {
                AppLog.error(TAG, "Unable to buy item, Error response: " + response);
                Toast t;
                // Response 7 gets its own localized message; every other nonzero code is shown as
                // raw text.
                if (response == 7) {
                    t = Toast.makeText(context, R.string.this_donate_is_do, Toast.LENGTH_SHORT);
                } else {
                    t = Toast.makeText(context, "Error code " + response, Toast.LENGTH_SHORT);
                }
                t.show();
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                AppLog.error(TAG, "Fail to get pending Intent");
                return;
            }
            AppLog.error(TAG, "Launching buy intent for " + sku);
            // Only one wrapper layer is removed. If the result is an Activity, the flow is started
            // for a result with request code 1232; otherwise it is started without a result.
            Context base = context;
            if (base instanceof ContextWrapper)
                base = ((ContextWrapper) base).getBaseContext();
            if (base instanceof Activity) {
                ((Activity) base).startIntentSenderForResult(pendingIntent.getIntentSender(), 1232, new Intent(), 0, 0, 0);
            } else
                base.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is held weakly, so a running query does not keep a closed screen alive. The
     * items list is filled on the background thread and read on the UI thread only after the query
     * ends.
     */
    private static class DonateTask extends AsyncTask
    {
        private WeakReference<Context> contextRef;
        private ProgressDialog progress;
        private List<DonateItem> items;

        DonateTask(final Context context)
        {
            items = new ArrayList<>();
            contextRef = new WeakReference<>(context);
        }

        /**
         * Returns true only when billing is supported and a details list comes back, with each
         * entry parsed into a DonateItem. An empty list still returns true, but showResult then
         * treats it as a failure.
         */
        protected Boolean querySkus(Void... voids)
        {
            final Context context = contextRef.get();
            if (context == null) return false;
            try {
                if (service.isBillingSupported(3, context.getPackageName(), "inapp") == 0) {
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("zflasher_donate_1");
                    skuList.add("zflasher_donate_5");
                    skuList.add("zflasher_donate_10");
                    Bundle skuDetails = new Bundle();
                    skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle models = service.getSkuDetails(3, context.getPackageName(), "inapp", skuDetails);
                    // Without a details list, the call fails either way; the log shows the
                    // response code if there is one, otherwise a generic message.
                    if (!models.containsKey("DETAILS_LIST")) {
                        int response = responseCode(models);

                        if (response != 0) {
                            AppLog.error("DonatePreference", "getSkuDetails() failed: " + response);
                            return false;
                        }
                        AppLog.error("DonatePreference", "getSkuDetails() returned a bundle with neither an error nor a detail list.");

                        return false;
                    }
                    ArrayList<String> responseList = models.getStringArrayList("DETAILS_LIST");
                    if (responseList == null) {
                        AppLog.error("DonatePreference", "fail to get detail list.");
                        return false;
                    }
                    for (String item : responseList) {
                        items.add(new DonateItem(item));
                    }
                    return true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void showResult(Boolean result)
        {
            progress.dismiss();
            progress = null;
            // The context is read again because it may have been collected during the query, in
            // which case nothing is shown.
            Context context = contextRef.get();
            if (context == null) return;
            if (result && (items != null) && (items.size() > 0)) {
                CharSequence[] name = new CharSequence[items.size()];
                for (int i = 0; i < items.size(); i++)
                {
                    name[i] = items.get(i).getTitle();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.donate);
                // No row starts checked and there is no item listener, so the choice is read from
                // the ListView only when OK is pressed.
                builder.setSingleChoiceItems(name, -1, null);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.debug("DonatePreference", "Ok click");
                        AlertDialog alert = (AlertDialog) dialog;
                        ListView list = alert.getListView();

                        // getCheckedItemPosition returns -1 when no row is checked, so the range
                        // check makes OK do nothing in that case.
                        int i = list.getCheckedItemPosition();
                        if ((i >= 0) && (i < items.size()))
                        launchPurchase(alert.getContext(), items.get(i).getSku());
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
            }
            else {
                Toast t = Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT);
                t.show();
            }
        }

        /**
         * These two methods adapt the raw AsyncTask signatures to the typed helpers above.
         */
        protected Object doInBackground(Object[] objects) { return querySkus((Void[]) objects); }

        protected void onPostExecute(Object o) { showResult((Boolean) o); }

        protected void onPreExecute()
        {
            final Context context = contextRef.get();
            if (context == null) return;
            progress = new ProgressDialog(context);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setTitle(R.string.app_name);
            progress.setMessage(context.getResources().getString(R.string.send_request_to_server));
            progress.setCanceledOnTouchOutside(false);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling with true makes AsyncTask skip onPostExecute, so the result
                    // dialog never appears after a cancelled query.
                    cancel(true);
                }
            });
            progress.show();
        }
    }

    @SuppressWarnings("unused")
    public DonatePreference(Context context) { super(context); }

    @SuppressWarnings("unused")
    public DonatePreference(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * A new task is created for each click because an AsyncTask instance can be executed only
     * once.
     */
    @Override
    public void onClick()
    {
        if (service != null)
            new DonateTask(getContext()).execute(new Void[0]);
    }
}
