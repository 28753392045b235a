package fi.dormeza.rcssdk;

/**
 * Build configuration of the rcssdk module, in the form its build generates for the debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
