// Stands in for the Play in-app billing product details: only the price is read.
package zaltario.common.utilities.billing;

public class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
