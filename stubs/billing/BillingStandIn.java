// Stand-in for an outside service: the app-store billing service, which is not reached here.
// It always answers unpaid, so the free-version lock stays in force.
package billing;

import android.app.Activity;
import android.content.Context;

public class BillingStandIn {

    public BillingStandIn(Context context) {
    }

    /** No purchase can be made here: false, the full version is not bought. */
    public boolean purchaseFullVersion(Activity activity) {
        return false;
    }

    /** No purchase is on record here: false, nothing is restored. */
    public boolean restorePurchase(Activity activity) {
        return false;
    }
}
