/**
 * Stand-in for the operator's SMS-billing and ad SDK, an outside service that this build cannot
 * reach. It holds only the members the game calls and answers every purchase as unpaid.
 */
public final class SmsConfig {
    public static boolean showSpLogo;
    public static boolean showSecondLogo;
    public static boolean showLink;
    public static String linkLabel;
    public static String linkUrl;
    public static String aboutText;
    public static String price;
    /**
     * Always false here; only code among the tests sets it to stand for a paid send.
     */
    static boolean paid;

    public static void loadConfig() {
        showSpLogo = true;
        showSecondLogo = true;
        showLink = true;
        linkLabel = "\u66f4\u591a\u6e38\u620f";
        linkUrl = "http://localhost/";
        aboutText = "\u5173\u4e8e\u6e38\u620f\n\n\u8fd9\u662f\u77ed\u4fe1\u8ba1\u8d39\u7684\u66ff\u8eab\uff0c\u4e0d\u53d1\u9001\u4efb\u4f55\u77ed\u4fe1\u3002";
        price = "2\u5143";
    }

    /**
     * Sends the billing SMS with the given postfix; with no operator here nothing is sent or paid.
     */
    public static boolean sendPostfix(int postfix) {
        return paid;
    }
}
