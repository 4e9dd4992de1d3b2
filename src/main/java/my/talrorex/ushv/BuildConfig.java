package my.talrorex.ushv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
