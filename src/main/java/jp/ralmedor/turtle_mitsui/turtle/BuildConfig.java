package jp.ralmedor.turtle_mitsui.turtle;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.ralmedor.turtle_mitsui.turtle";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "1.9.5";
}
