package se.zenrofen.starkfitness;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.cylanex.stretch";
  public static final String ENV = "stretch";
  public static final String FLAVOR = "stretch";
  public static final String NAME = "Stark Stretch";
  public static final String TOOL = "stretch";
  public static final String VERSION_NAME = "2.3.0";
  public static final String SCHEME = "starkstretch";
  public static final int VERSION_CODE = 37;
  public static final String DISPLAY_NAME = "Stark Stretch";
  public static final String BUILD_TYPE = "release";
  public static final String ENTRY_FILE = "equipment.index.js";
}
