// Stand-in for the app-store billing helper: the items the user owns.
package com.ixletia.StarWarrior.app.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> owned) {
        purchases = new HashMap<>(owned);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
