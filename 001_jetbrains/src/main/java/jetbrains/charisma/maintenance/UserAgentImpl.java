/*
 * Records the browser user agents each user has sent from each IP and summarizes them.
 * addUserAgent looks for an existing entity with the same user, IP and agent string and creates
 * one only when none is found. The static constructor finds the instance registered by run and
 * builds the entity, stamping it with the current time. The per-entity methods read the stored
 * agent string to name the browser, detect mobile browsers, or write a comma-separated row.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.PrintWriter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class UserAgentImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserAgent";
  /**
   * Matched as substrings of the lowercased agent, so the mixed-case literals are lowercased here;
   * any match makes _getBrowserWithMajorVersion return null instead of the unknown message.
   */
  private static final String[] IGNORE = new String[]{"googlebot", "msnbot", "webcrawler", "help.yahoo.com", "commons-httpclient", "about.ask.com", "yandex", "thunderbird", "www.cuil.com", "www.youdao.com", "apple-pubsub/65", "Mozilla/0.6 Beta (Windows)".toLowerCase(), "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)".toLowerCase(), "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)".toLowerCase(), "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322)".toLowerCase()};
  /**
   * The first substring hit wins, so order matters: Chrome agents also contain "safari", and
   * chrome is listed earlier so they are labelled Chrome.
   */
  private static final String[] KNOWN_BROWSERS = new String[]{"opera", "firefox", "msie", "chrome", "safari"};

  /**
   * Twenty-eight days in milliseconds, 2,419,200,000, which is above the int maximum, so the 28L
   * keeps the product in long.
   */
  public static final long CLEAN_PERIOD = 28L * 24 * 60 * 60 * 1000;
  protected static Log log = LogFactory.getLog(UserAgentImpl.class);

  public UserAgentImpl() {
    super();
  }

  public void run() {
    // Registers this instance under the entity type so the static constructor can find it; this
    // must happen before addUserAgent creates entities.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String userAgent, String ip, Entity user, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "userAgent", userAgent, java.lang.String.class);
    PrimitiveAssociationSemantics.set(entity, "ip", ip, java.lang.String.class);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    PrimitiveAssociationSemantics.set(entity, "date", System.currentTimeMillis(), java.lang.Long.class);
    return entity;
  }

  public String getBrowserWithMajorVersion(Entity entity) {
    return _getBrowserWithMajorVersion(PrimitiveAssociationSemantics.get(entity, "userAgent", String.class, null));
  }

  public boolean isMobile(Entity entity) {
    return UserAgentUtil.isMobileBrowser(PrimitiveAssociationSemantics.get(entity, "userAgent", String.class, null).toLowerCase());
  }

  public void append(PrintWriter pw, Entity entity) {
    BrowserUsageExportUtil.appendQuoted(pw, PrimitiveAssociationSemantics.get(entity, "userAgent", String.class, null));
    pw.append(',');
    BrowserUsageExportUtil.appendQuoted(pw, PrimitiveAssociationSemantics.get(entity, "ip", String.class, null));
    pw.append(',');
    // Uses the JVM's default time zone with the full date-time format.
    BrowserUsageExportUtil.appendQuoted(pw, DateTimeOperations.print(DateTimeOperations.convert(PrimitiveAssociationSemantics.get(entity, "date", Long.class, null), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null));
    pw.append(',');
    // If the user's login can't be read, "<no user>" is written.
    BrowserUsageExportUtil.appendQuoted(pw, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "login", String.class, "<no user>"));
  }

  private static Entity constructor(String userAgent, String ip, Entity user) {
    return ((UserAgentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(userAgent, ip, user, __ENTITY_TYPE__);
  }

  /**
   * Example: for "Mozilla/5.0 (...) Firefox/3.6.8", "firefox" is found in the lowercased copy, and
   * the same span of the original gives "Firefox". The version starts one character past the name
   * to skip "/", giving "3". Any exception, such as a null agent, is logged and yields the unknown
   * message.
   */
  private static String _getBrowserWithMajorVersion(String userAgent) {
    int pos;
    try {
      String _userAgent = userAgent.toLowerCase();
      for (String b : IGNORE) {
        if ((pos = _userAgent.indexOf(b)) != -1) {
          return null;
        }
      }
      for (String b : KNOWN_BROWSERS) {
        if ((pos = _userAgent.indexOf(b)) != -1) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserAgent.{0}_{1}", userAgent.substring(pos, pos + b.length()), _getMajorVersion(userAgent, pos + b.length() + 1));
        }
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't recognize userAgent [" + userAgent + "]:" + e.getMessage());
      }
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UserAgent.unknown");
  }

  private static String _getMajorVersion(String userAgent, int pos) {
    // The version ends at the nearer of the next space or dot, or at the string's end if neither
    // follows; "3.6.8" gives "3".
    int space = userAgent.indexOf(" ", pos);
    space = (space == -1 ? userAgent.length() : space);
    int dot = userAgent.indexOf(".", pos);
    dot = (dot == -1 ? userAgent.length() : dot);
    return userAgent.substring(pos, Math.min(space, dot));
  }


  public static void addUserAgent(String userAgent, String ip, Entity user) {
    // Only a new user, IP and agent combination is stored, so an existing entity keeps its
    // original date.
    if (QueryOperations.isEmpty(QueryOperations.query(null, "UserAgent", new And(new And(new LinkEqual("user", user), new PropertyEqual("ip", ip)), new PropertyEqual("userAgent", userAgent))))) {
      constructor(userAgent, ip, user);
    }
  }
}
