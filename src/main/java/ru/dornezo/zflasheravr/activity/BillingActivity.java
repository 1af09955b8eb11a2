/*
 * Forwards the intent that starts this activity, and every later intent it receives, to the shared
 * BillingManager instance for handling, but only when one exists.
 */
package ru.dornezo.zflasheravr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import billing.BillingManager;

public class BillingActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the launching intent is
        // skipped to avoid handling it a second time.
        if(savedInstanceState == null) {
            BillingManager client = BillingManager.getInstance();
            // A null instance drops the intent.
            if(client != null) client.handleIntent(getIntent());
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BillingManager client = BillingManager.getInstance();
        if(client != null) client.handleIntent(intent);
    }
}
