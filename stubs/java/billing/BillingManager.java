// Stand-in for the store's billing library manager that BillingActivity hands the store's return
// intent to: it does no real billing, it only keeps the last intent handed to it.
package billing;

import android.content.Intent;

public class BillingManager {

    private static final BillingManager instance = new BillingManager();

    public Intent lastIntent;

    public static BillingManager getInstance() {
        return instance;
    }

    public void handleIntent(Intent intent) {
        lastIntent = intent;
    }
}
