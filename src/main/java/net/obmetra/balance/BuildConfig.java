package net.obmetra.balance;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.smartbalancing.flex2ari";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "Flex2ARI";
  public final static int VERSION_CODE = 264;
  public final static String VERSION_NAME = "1.0.173";
}
