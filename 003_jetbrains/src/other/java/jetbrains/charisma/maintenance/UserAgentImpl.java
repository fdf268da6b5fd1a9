/*
 * Holds the persistent-class logic for UserAgent entities, each storing a user-agent string,
 * client IP, user link and creation time. addUserAgent stores a record only when no record with
 * the same user, IP and string exists. getBrowserWithMajorVersion reduces a stored string to a
 * browser name plus major version. The clean rule reads CLEAN_PERIOD from here.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserAgentImpl extends BasePersistentClass {

  /**
   * These are lower-case substrings for bots, crawlers, libraries and a few exact browser strings.
   * Any match makes the browser lookup return null.
   */
  private static String[] IGNORE = new String[]{"googlebot", "msnbot", "webcrawler", "help.yahoo.com", "commons-httpclient", "about.ask.com", "yandex", "thunderbird", "www.cuil.com", "www.youdao.com",
        "apple-pubsub/65",
        "Mozilla/0.6 Beta (Windows)".toLowerCase(),
        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)".toLowerCase(),
        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)".toLowerCase(),
        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)".toLowerCase()
  };

  /**
   * These are checked in this order and the first match wins, so a string containing both "chrome"
   * and "safari" is reported as chrome.
   */
  private static String[] KNOWN_BROWSERS = new String[]{"opera", "firefox", "msie", "chrome", "safari"};

  /**
   * Equals 2,419,200,000 ms, the age limit used by the scheduled clean rule.
   */
  public static long CLEAN_PERIOD = 1000L * 60 * 60 * 24 * 28; // 28 days

  protected static Log log = LogFactory.getLog(UserAgentImpl.class);

  public void run() {
    DnqUtils.setPersistentClassInstance("UserAgent", this);
  }

  public String getBrowserWithMajorVersion(final Entity userAgent) {
    return _getBrowserWithMajorVersion((String) PrimitiveAssociationSemantics.get(userAgent, "userAgent", String.class, null));
  }


  private static Entity constructor(final String userAgent, final String ip, final Entity user, Entity _this_) {
    // When no entity is passed, a new UserAgent is created in the current transient session. The
    // date is always set to now.
    if (EntityOperations.equals(_this_, null)) {
      _this_ = DnqUtils.getCurrentTransientSession().newEntity("UserAgent");
    }
    PrimitiveAssociationSemantics.set(_this_, "userAgent", userAgent, String.class);
    PrimitiveAssociationSemantics.set(_this_, "ip", ip, String.class);
    DirectedAssociationSemantics.setToOne(_this_, "user", user);
    PrimitiveAssociationSemantics.set(_this_, "date", System.currentTimeMillis(), Long.class);
    return _this_;

  }

  private static String _getBrowserWithMajorVersion(String userAgent) {
    try {

      // Matching runs on a lower-cased copy, but the name is cut from the original string, so its
      // casing is kept.
      final String _userAgent = userAgent.toLowerCase();
      // looking for some bot or pseudo useragent
      for (String b : IGNORE) {
        int pos;
        if ((pos = _userAgent.indexOf(b)) != -1) {
          return null;
        }
      }

      for (String b : KNOWN_BROWSERS) {
        int pos;
        if ((pos = _userAgent.indexOf(b)) != -1) {
          // For example, with "Firefox/3.6" the name "Firefox" is taken and the version scan
          // starts one character past it, skipping the '/'. The result is "Firefox 3".
          return userAgent.substring(pos, pos + b.length()) + " " + _getMajorVersion(userAgent, pos + b.length() + 1);
        }
      }
      return "unknown";
    } catch (Exception e) {
      if (log.isWarnEnabled())
        log.warn("Can't recognize userAgent [" + userAgent + "]:" + e.getMessage());
      return "unknown";
    }
  }

  private static String _getMajorVersion(String userAgent, int pos) {
    int space = userAgent.indexOf(" ", pos);
    // The version ends at the first space or dot after pos, or at the string's end if neither
    // follows.
    space = (space == -1) ? userAgent.length() : space;

    int dot = userAgent.indexOf(".", pos);
    dot = (dot == -1) ? userAgent.length() : dot;

    return userAgent.substring(pos, Math.min(space, dot));
  }

  public static void addUserAgent(final String _userAgent, final String _ip, final Entity _user) {
      // When a record already matches on user, IP and string, it is left as is, date included.
      if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "UserAgent", new QueryTree.And(new QueryTree.And(new QueryTree.LinkEqual("user", _user), new QueryTree.PropertyEqual("ip", _ip)), new QueryTree.PropertyEqual("userAgent", _userAgent))))) {
        constructor(_userAgent, _ip, _user, null);
      }
  }

}
