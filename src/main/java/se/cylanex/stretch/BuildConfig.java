package se.cylanex.stretch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
