package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing service, which can't be reached here: it answers unpaid,
 * so the user owns nothing and every purchase is refused.
 */
public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public List<String> getOwnedSkus() {
        return new ArrayList<>();
    }

    public int purchase(String sku) {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
