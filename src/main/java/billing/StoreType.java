package billing;

/** The store the app is sold in, with its listing addresses for the app's package. */
public enum StoreType {

    /**
     * Each prefix is completed by appending the app's package name.
     */
    GOOGLE_PLAY("market://details?id=", "https://play.google.com/store/apps/details?id=");

    final String appUri;
    final String webUri;

    StoreType(String appUri, String webUri) {
        this.appUri = appUri;
        this.webUri = webUri;
    }
}
