// Stands in for the Play in-app billing inventory: details (a price) for the asked skus, and no purchase.
package zaltario.common.utilities.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    static final String PRICE = "0,99 €";

    private final List<String> skusWithDetails;

    Inventory(List<String> skusWithDetails) {
        this.skusWithDetails = new ArrayList<String>(skusWithDetails);
    }

    public boolean hasDetails(String sku) {
        return skusWithDetails.contains(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return hasDetails(sku) ? new SkuDetails(PRICE) : null;
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
