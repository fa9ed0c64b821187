// Stand-in for the app store's in-app billing service (purchases of download tokens and of the pro
// subscription), which is not rebuilt here. It answers every purchase as not paid and has no renew
// date; only a test, through setPaidForTest, can make it answer paid.
package no.zalnodor.billing;

public final class BillingService {

    private static boolean sPaid = false;
    private static String sRenewDate = null;

    private BillingService() {
    }

    /**
     * For tests only: makes the service answer paid (with the given renew date of the
     * subscription) or unpaid again.
     */
    public static void setPaidForTest(boolean paid, String renewDate) {
        sPaid = paid;
        sRenewDate = renewDate;
    }

    /**
     * Runs a purchase and tells whether it was paid.
     */
    public static boolean purchase() {
        return sPaid;
    }

    /**
     * The date the paid subscription renews, or null when nothing is paid.
     */
    public static String getRenewDate() {
        if (!sPaid) {
            return null;
        }
        return sRenewDate;
    }
}
