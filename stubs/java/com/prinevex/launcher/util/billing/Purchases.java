// Part of the billing stand-in (the Play billing service is not rebuilt): the products a user owns.
package com.prinevex.launcher.util.billing;

import java.util.HashSet;
import java.util.Set;

public class Purchases {
    private final Set<String> skus;

    Purchases(Set<String> skus) {
        this.skus = new HashSet<>(skus);
    }

    public boolean hasPurchase(String sku) {
        return skus.contains(sku);
    }
}
