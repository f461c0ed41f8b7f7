// Stand-in for the Play Billing client (no store is here): only the members this app calls.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        skus.add(sku);
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    /**
     * Always PURCHASED here; the real one can report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
