/*
 * Lists the identity providers whose accounts can be exported, each with a display name, a
 * canonical address and a pattern for other addresses of the same provider. getFromUrl maps a
 * stored address to its provider through a static map built from the canonical addresses.
 */
package jetbrains.youtrack.ring.export;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public enum ExportedOpenId {

  GOOGLE("Google", "https://accounts.google.com/o/oauth2",

      "https?://www\\.google\\.com/.*/o8/[ui]d.*"),

  YAHOO("Yahoo!", "https://me.yahoo.com",

      "(https?://open\\.login\\.yahooapis\\.\\w{2,6}/openid/op/auth.*)|(https?://me\\.yahoo\\.com.*)"),

  YAHDEX("Yandex", "http://www.yandex.ru",

      "(https?://openid\\.yandex\\.ru/server.*)|(https?://www\\.yandex\\.ru.*)"),

  AOL("AOL", "http://openid.aol.com",

      "https?://.*\\.aol\\.com(/.*)?");

  private final String name;

  private final String url;

  private final Pattern urlPattern;

  /**
   * Filled in the static block, which runs after all constants exist.
   */
  private static Map<String, ExportedOpenId> URL_TO_OPEN_ID_MAP = new HashMap<String, ExportedOpenId>();

  static {
    for (ExportedOpenId item : values()) {
      URL_TO_OPEN_ID_MAP.put(item.getUrl(), item);
    }
  }

  private ExportedOpenId(final String name, final String url, final String pattern) {
    this.name = name;

    this.url = url;

    this.urlPattern = Pattern.compile(pattern);
  }

  public boolean matches(final String url) {

    // The whole address must fit the pattern, not just a part of it.
    return this.urlPattern.matcher(url).matches();

  }

  public String getName() {

    return name;

  }

  public String getUrl() {

    return url;

  }

  public static ExportedOpenId getFromUrl(final String url) {
    ExportedOpenId result = MapSequence.fromMap(URL_TO_OPEN_ID_MAP).get(url);
    if (result != null) {
      return result;
    }

    // The fallback returns the first matching pattern in the map's unspecified order, or null. A
    // null address throws NullPointerException from the matcher.
    for (ExportedOpenId item : CollectionSequence.<ExportedOpenId>fromCollection(URL_TO_OPEN_ID_MAP.values())) {
      if (item.matches(url)) {
        return item;
      }
    }
    return null;
  }
}
