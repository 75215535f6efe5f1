package se.cylanex.barbell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "se.cylanex.stretch";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googlePlayStretch";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "1.4.2";
    // Fields from product flavor: googlePlayStretch
    public static final String FLAVOR_app = "stretch";
    public static final String FLAVOR_appMarketplace = "googlePlay";
}
