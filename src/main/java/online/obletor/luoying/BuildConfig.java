package online.obletor.luoying;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "online.obletor.luoying";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 7;

    public static final String VERSION_NAME = "1.4.1";

    public static final String SITE_URL = "https://app-site.example";
}
