package eu.dranovo.hackendebug.screenrecord;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.dranovo.bj.util";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.17";
  public static final String SERVER_EXECUTABLE_NAME = "sixo_bj_util.apk";
}
