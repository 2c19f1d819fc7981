// Stand-in for the app-store billing helper: an item bought in the store.
package com.ixletia.StarWarrior.app.util;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
