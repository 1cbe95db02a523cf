// Stands in for the Play in-app billing purchase record; the billing stand-in never makes one.
package zaltario.common.utilities.billing;

public abstract class Purchase {

    public abstract String getSku();

    public abstract String getDeveloperPayload();
}
