/*
 * Holds the settings for the Ring header: the user groups it is shown to and three script and
 * stylesheet locations. init reads a comma-separated list of group names from a system property,
 * then calls reset, which loads the locations from system properties with built-in defaults. set
 * later overrides any location passed as non-null, and isHeaderEnabled checks the current resident
 * against the configured groups.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RingHeaderConfig {

  private final static String SYSTEM_PROPERTY_NAME = "jetbrains.youtrack.ringStripeGroups";

  protected static Log log = LogFactory.getLog(RingHeaderConfig.class);

  /**
   * Starts as an empty query, so isHeaderEnabled returns false until init finds at least one
   * group.
   */
  private Iterable<Entity> groups = QueryOperations.<Entity>empty("UserGroup");
  private String jsUrl;
  private String cssUrl;
  private String libCssUrl;

  public RingHeaderConfig() {
  }

  public void init() {
    String prop = System.getProperty(RingHeaderConfig.SYSTEM_PROPERTY_NAME);
    // A missing or empty property returns before reset, so the URL fields stay null until reset or
    // set is called.
    if (prop == null || prop.length() == 0) {
      return;
    }
    List<Entity> groups = ListSequence.fromList(new ArrayList<Entity>(2));
    // Example: "a,b" looks up two groups; names are not trimmed and unknown names are dropped. If
    // none match, the field keeps its earlier value.
    for (String name : prop.split(",")) {
      Entity group = UserGroupImpl.findUserGroup(name);
      if (!EntityOperations.equals(group, null)) {
        ListSequence.fromList(groups).addElement(group);
      }
    }
    if (!QueryOperations.isEmpty(groups)) {
      if (log.isInfoEnabled()) {
        log.info("Enabling ring header for groups " + groups);
      }
      this.groups = groups;
    }

    reset();
  }

  public void reset() {
    jsUrl = System.getProperty("jetbrains.youtrack.ringJsLocation", "https://sso.jetbrains.com/ring-header/1.0/ring-jetbrains-oauth.min.js");
    cssUrl = System.getProperty("jetbrains.youtrack.ringCssLocation", "https://sso.jetbrains.com/ring-header/1.0/ring.min.css");
    libCssUrl = System.getProperty("jetbrains.youtrack.ringLibCssLocation", "https://sso.jetbrains.com/ring-header/1.0/ring-lib.min.css");
  }

  public boolean isHeaderEnabled() {
    Entity user = CurrentUserResidence.getResident();
    for (Entity group : Sequence.fromIterable(groups)) {
      if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(group, user)) {
        return true;
      }
    }
    return false;
  }

  public String getCssUrl() {
    return cssUrl;
  }

  public String getLibCssUrl() {
    return libCssUrl;
  }

  public String getJsUrl() {
    return jsUrl;
  }

  /**
   * A null argument leaves that location unchanged, so callers can replace one location at a time.
   */
  public void set(String jsUrl, String cssUrl, String libCssUrl) {
    if (jsUrl != null) {
      this.jsUrl = jsUrl;
    }
    if (cssUrl != null) {
      this.cssUrl = cssUrl;
    }
    if (libCssUrl != null) {
      this.libCssUrl = libCssUrl;
    }
  }
}
