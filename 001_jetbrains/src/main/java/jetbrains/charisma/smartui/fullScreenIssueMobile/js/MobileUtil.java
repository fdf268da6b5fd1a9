/*
 * Holds static page ids for the mobile issue views, plus fixed URL paths and jQuery Mobile theme
 * letters used when rendering. The ids are shared by all callers and are set together by setIds.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.js;

public class MobileUtil {

  private static String mainPage, propertiesPage, tagsPage;
  private static final String propertiesUrl = "/properties";
  private static final String tagsUrl = "/tags";

  /**
   * Each id gets the "#id_" prefix, so "main" becomes "#id_main". The getters return null until
   * this method has been called.
   */
  public static void setIds(String mainPage, String propertiesPage, String tagsPage) {
    String slash = "#id_";
    MobileUtil.mainPage = slash + mainPage;
    MobileUtil.propertiesPage = slash + propertiesPage;
    MobileUtil.tagsPage = slash + tagsPage;
  }

  public static String getMainId() {
    return mainPage;
  }

  public static String getPropertiesId() {
    return propertiesPage;
  }

  public static String getTagsId() {
    return tagsPage;
  }

  public static String getPropertiesUrl() {
    return propertiesUrl;
  }

  public static String getTagsUrl() {
    return tagsUrl;
  }

  public static String getTheme() {
    return "b";
  }

  public static String getHeaderTheme() {
    return "a";
  }

  public static String getSingleButtonTheme() {
    return "b";
  }

  public static String getHeaderButtonTheme() {
    return "c";
  }

  public static String getListTheme() {
    return "c";
  }
}
