package bar.intrade.app;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String APPLICATION_ID = "bar.intrade.app";
    public final static String BUILD_TYPE = "debug";
    public final static int VERSION_CODE = 2;
    public final static String VERSION_NAME = "2.0";
}
