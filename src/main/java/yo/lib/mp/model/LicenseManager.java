package yo.lib.mp.model;

import rs.lib.mp.event.Signal;

/**
 * The licence: free until the billing service tells of an unlimited purchase. A free user sees
 * {@link #LIMITED_DAYS_COUNT} forecast days.
 */
public class LicenseManager {
    public static final int LIMITED_DAYS_COUNT = 3;

    public final Signal<Object> onChange = new Signal<>();
    /** The store's billing service; set before {@link #start}. */
    public BillingModel billingModel;

    private boolean unlimited;
    private boolean subscriptionPowered;

    public void start() {
        BillingModel billing = billingModel;
        // Without a billing model, start does nothing and the licence stays free.
        if (billing == null) return;
        // The listener is added before billing.start, so a change reported during start is not
        // missed.
        billing.getOnChange().add(e -> refresh());
        billing.start();
        // Reads the purchases at once, in case the billing model already knows them.
        refresh();
    }

    private void refresh() {
        boolean unlimited = billingModel.isUnlimitedPurchased();
        // A subscription counts only together with an unlimited purchase.
        boolean subscription = unlimited && billingModel.isSubscription();
        // Listeners hear only real changes. The initial state is free, so a free result dispatches
        // nothing.
        if (unlimited == this.unlimited && subscription == subscriptionPowered) return;
        this.unlimited = unlimited;
        subscriptionPowered = subscription;
        onChange.dispatch(null);
    }

    public boolean isFree() {
        return !unlimited;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public boolean isSubscriptionPowered() {
        return subscriptionPowered;
    }

    /** The forecast days that the licence may see; 0 for no limit. */
    public int getLimitedDaysCount() {
        // A free licence gives 3, and an unlimited one gives 0.
        return unlimited ? 0 : LIMITED_DAYS_COUNT;
    }
}
