package jp.gr.java_conf.approid.voice;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
