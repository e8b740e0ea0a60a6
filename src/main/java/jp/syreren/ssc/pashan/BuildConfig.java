package jp.syreren.ssc.pashan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
