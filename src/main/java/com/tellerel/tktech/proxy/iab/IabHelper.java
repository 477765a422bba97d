package com.tellerel.tktech.proxy.iab;

import com.android.vending.billing.BillingService;
import com.free.allconnect.ConnectionManager;
import com.orhanobut.logger.Logger;

/**
 * Talks to the billing service: the VIP subscription the user owns, and its purchase.
 */
public class IabHelper {

    public static final String SKU_VIP = "vip_subscription";

    private static final IabHelper INSTANCE = new IabHelper();

    private BillingService billingService;

    public static IabHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Connects to billing and sets the VIP user from what the user owns.
     */
    public void initIabHelper(boolean debug) {
        billingService = new BillingService();
        boolean vip = billingService.getOwnedSkus().contains(SKU_VIP);
        if (debug) {
            Logger.d("owns VIP: " + vip);
        }
        ConnectionManager.getInstance().setVipUser(vip);
    }

    /**
     * Buys the VIP subscription; true when billing accepted it.
     */
    public boolean purchaseVip() {
        if (billingService == null || billingService.purchase(SKU_VIP) != BillingService.RESULT_OK) {
            return false;
        }
        ConnectionManager.getInstance().setVipUser(true);
        return true;
    }
}
