/*
 * Maps named configuration settings onto fields of a configuration entity and of a few related
 * application entities. The settings come from servlet init parameters or JVM system properties.
 * Each constant pairs a setter closure, a guard closure and one or more lookup keys.
 * getServletInitParams gathers the raw values for every key of every constant. Calling apply on a
 * constant picks its value from such a map and runs the setter only when the guard allows it or
 * the ignore-checks system property is true. Several guards pass only while the stored field is
 * still empty, zero, off or unlinked, so for those a value already stored is left as is.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.WebLocalScope;

/**
 * Constructor arguments are, in order: the setter taking the raw string and the configuration
 * entity, the guard taking that entity, and the lookup keys, with the short key listed before the
 * namespaced one where there are two.
 */
public enum ConfigurationParameter {
  BASE_URL(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(final String value, Entity nc) {
      // The old value is read before the set below, so the log line shows both sides of the
      // change.
      if (log.isInfoEnabled()) {
        log.info("Base url updated from config parameters " + (String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null) + " -> " + value);
      }
      PrimitiveAssociationSemantics.set(nc, "baseUrl", value, String.class);
      // Validation runs after the new value is stored, so it sees the updated field.
      ConfigurationUtil.validateBaseUrl(nc);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // The guard passes for any installation that is not hosted; on a hosted one it passes only
      // while no base URL is stored yet.
      return !(ConfigurationUtil.isYoutrackHosted()) || isEmptyBaseUrl((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null));
    }
  }, "baseUrl", "jetbrains.youtrack.baseUrl"),
  DOMAIN(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Writes to the application metadata bean rather than to the passed configuration entity,
      // which is ignored here; this constant has the single key "domain".
      PrimitiveAssociationSemantics.setBlob((Entity) ServiceLocator.getBean("applicationMetaData"), "domain", value);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "domain"),
  ROOT_PASSWORD(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Looks up the first User whose login is "root"; when none exists the value is dropped
      // without a log line. The password goes through setHashed rather than a plain String set.
      Entity root = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", "root")));
      if (!(EntityOperations.equals(root, null))) {
        PrimitiveAssociationSemantics.setHashed(root, "password", value);
      }
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "overrideRootPassword", "jetbrains.youtrack.overrideRootPassword"),
  ENABLE_USER_REGISTRATION(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Only the exact lowercase string "true" yields true; any other value, including "TRUE",
      // stores false.
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("applicationMetaData"), "disableNewUsersRegistration", Boolean.valueOf("true".equals(value)), Boolean.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "disableUserRegistration", "jetbrains.youtrack.disableUserRegistration"),
  ENABLE_GUEST(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Guest state is left untouched until setup is complete; in that case the method only logs
      // and returns.
      boolean setupCompleted = (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "setupComplete", Boolean.class, null);
      if (!(setupCompleted)) {
        if (log.isWarnEnabled()) {
          log.warn("Guest cannot be disabled because the license wasn\'t set yet");
        }
        return;
      }
      if ("true".equals(value) && CharismaLicenseChecker.checkFlag(LicenseFlags.BAN_GUEST_FORBIDDEN)) {
        UserService us = (UserService) ServiceLocator.getBean("userService");
        us.setGuestBanned(false);
        if (log.isWarnEnabled()) {
          log.warn("Guest cannot be disabled because of license restrictions");
        }
      } else {
        UserService us = (UserService) ServiceLocator.getBean("userService");
        us.setGuestBanned(true);
      }
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "enableGuest", "jetbrains.youtrack.enableGuest"),
  ENABLE_CAPTCHA(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Captcha settings are written only while new-user registration is not disabled in
      // application metadata, so the result depends on that flag as stored at the time of the
      // call.
      if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "disableNewUsersRegistration", Boolean.class, null))) {
        Entity cfg = ((CaptchaConfigAux) (ServiceLocator.getBean("captchaConfigAux"))).getConfig();
        PrimitiveAssociationSemantics.set(cfg, "enabled", Boolean.valueOf("true".equals(value)), Boolean.class);
      }
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "enableCaptcha", "jetbrains.youtrack.enableCaptcha"),
  CAPTCHA_PUBLIC_KEY(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "disableNewUsersRegistration", Boolean.class, null))) {
        Entity cfg = ((CaptchaConfigAux) (ServiceLocator.getBean("captchaConfigAux"))).getConfig();
        // The key is stored only when captcha is already enabled in the stored config, which holds
        // if ENABLE_CAPTCHA was applied earlier with "true".
        if ((Boolean) PrimitiveAssociationSemantics.get(cfg, "enabled", Boolean.class, null)) {
          PrimitiveAssociationSemantics.set(cfg, "publicKey", value, String.class);
        }
      }
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "captchaPublicKey", "jetbrains.youtrack.captchaPublicKey"),
  CAPTCHA_PRIVATE_KEY(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "disableNewUsersRegistration", Boolean.class, null))) {
        Entity cfg = ((CaptchaConfigAux) (ServiceLocator.getBean("captchaConfigAux"))).getConfig();
        if ((Boolean) PrimitiveAssociationSemantics.get(cfg, "enabled", Boolean.class, null)) {
          PrimitiveAssociationSemantics.set(cfg, "privateKey", value, String.class);
        }
      }
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return true;
    }
  }, "captchaPrivateKey", "jetbrains.youtrack.captchaPrivateKey"),
  ENABLE_SMTP(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Boolean.parseBoolean accepts "true" in any letter case, unlike the exact "true"
      // comparisons used by the registration and captcha setters.
      PrimitiveAssociationSemantics.set(nc, "enableSmtp", Boolean.valueOf(Boolean.parseBoolean(value)), Boolean.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // The guard passes only while SMTP is still off; once it is enabled, a later value,
      // including "false", is not applied unless checks are ignored.
      return !((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null));
    }
  }, "enableSmtp", "jetbrains.youtrack.enableSmtp"),
  SMTP_HOST(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpHost", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return isEmptySmtpHost((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null));
    }
  }, "smtpHost", "jetbrains.youtrack.smtpHost"),
  SMTP_PORT(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not
      // caught here and propagates out of apply.
      PrimitiveAssociationSemantics.set(nc, "smtpPort", Integer.valueOf(Integer.parseInt(value)), Integer.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // A stored port of 0 or below counts as unset: with 0 stored, a value of "25" is written,
      // while with 587 stored the value is skipped.
      return ((Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null)).intValue() <= 0;
    }
  }, "smtpPort", "jetbrains.youtrack.smtpPort"),
  MAIL_PROTOCOL(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // The string is turned into a protocol entity by MailSendProtocolImpl.fromString and linked
      // as a to-one association.
      DirectedAssociationSemantics.setToOne(nc, "mailProtocol", MailSendProtocolImpl.fromString(value));
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // The guard passes only while no protocol is linked.
      return EntityOperations.equals(AssociationSemantics.getToOne(nc, "mailProtocol"), null);
    }
  }, "mailProtocol", "jetbrains.youtrack.mailProtocol"),
  SMTP_FROM(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpFrom", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return isEmptySmtpFrom((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null));
    }
  }, "smtpFrom", "jetbrains.youtrack.smtpFrom"),
  SMTP_LOGIN(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "smtpLogin", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return isEmptySmtpLogin((String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null));
    }
  }, "smtpLogin", "jetbrains.youtrack.smtpLogin"),
  SMTP_PASSWORD(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // The SMTP password is stored as the given string through the plain String setter, unlike
      // the root password.
      PrimitiveAssociationSemantics.set(nc, "smtpPassword", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return isEmptySmtpPassword((String) PrimitiveAssociationSemantics.get(nc, "smtpPassword", String.class, null));
    }
  }, "smtpPassword", "jetbrains.youtrack.smtpPassword"),
  ENABLE_JABBER(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // Same case-insensitive parsing as the SMTP switch.
      PrimitiveAssociationSemantics.set(nc, "enableJabber", Boolean.valueOf(Boolean.parseBoolean(value)), Boolean.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return !((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null));
    }
  }, "enableJabber", "jetbrains.youtrack.enableJabber"),
  JABBER_SERVER(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberServer", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return isEmptyJabberServer((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null));
    }
  }, "jabberServer", "jetbrains.youtrack.jabberServer"),
  JABBER_PORT(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      // As with the SMTP port, a non-numeric value throws out of apply.
      PrimitiveAssociationSemantics.set(nc, "jabberPort", Integer.valueOf(Integer.parseInt(value)), Integer.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      // Same rule as the SMTP port: 0 or below counts as unset.
      return ((Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null)).intValue() <= 0;
    }
  }, "jabberPort", "jetbrains.youtrack.jabberPort"),
  JABBER_LOGIN(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberLogin", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return isEmptyJabberLogin((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null));
    }
  }, "jabberLogin", "jetbrains.youtrack.jabberLogin"),
  JABBER_PASSWORD(new _FunctionTypes._void_P2_E0<String, Entity>() {
    public void invoke(String value, Entity nc) {
      PrimitiveAssociationSemantics.set(nc, "jabberPassword", value, String.class);
    }
  }, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
    public Boolean invoke(Entity nc) {
      return isEmptyJabberPassword((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null));
    }
  }, "jabberPassword", "jetbrains.youtrack.jabberPassword");

  /**
   * Static logger shared by every constant's closures.
   */
  protected static Log log = LogFactory.getLog(ConfigurationParameter.class);


  /**
   * Lookup keys for this constant; apply scans all of them in declaration order.
   */
  private String[] keys;
  private _FunctionTypes._void_P2_E0<? super String, ? super Entity> applyClosure;
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> checkConditionClosure;
  /**
   * Name of the JVM system property that, when set to "true", lets apply skip the guards.
   */
  private static final String IGNORE_CHECKS_KEY = "jetbrains.youtrack.configuration.ignore_checks";

  ConfigurationParameter(_FunctionTypes._void_P2_E0<? super String, ? super Entity> apply, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> checkClosure, String... key) {
    this.keys = key;
    this.applyClosure = apply;
    this.checkConditionClosure = checkClosure;
  }

  /**
   * The loop does not break, so the last key with a non-null entry wins. For BASE_URL with both
   * "baseUrl" and "jetbrains.youtrack.baseUrl" present, the namespaced value is used. When no key
   * is present nothing happens. The guard is evaluated before the ignore flag, so it still runs
   * even when checks are ignored.
   */
  public void apply(Map<String, String> params, Entity config) {
    String value = null;
    for (String key : this.keys) {
      String paramValue = MapSequence.fromMap(params).get(key);
      if (paramValue != null) {
        value = paramValue;
      }
    }

    if (this.applyClosure != null && value != null && (this.checkConditionClosure.invoke(config) || ignoreCheck())) {
      this.applyClosure.invoke(value, config);
    }
  }

  /**
   * Returns the internal array itself, so a caller changing it changes the keys this constant
   * scans.
   */
  public String[] getKey() {
    return this.keys;
  }

  /**
   * Builds a flat map keyed by raw key. A key with no value in any source is left out rather than
   * mapped to null, and the result has the shape apply reads.
   */
  public static Map<String, String> getServletInitParams() {
    Map<String, String> result = MapSequence.fromMap(new HashMap<String, String>());
    for (ConfigurationParameter param : ConfigurationParameter.values()) {
      for (String key : param.keys) {
        String value = getParameter(key);
        if (value != null) {
          MapSequence.fromMap(result).put(key, value);
        }
      }
    }
    return result;
  }

  /**
   * Sources are tried in order: servlet config init parameter, servlet context init parameter,
   * then JVM system property; the first non-null result wins. An exception from any source, such
   * as a failure to reach the web container, is swallowed, and the next source is tried.
   */
  public static String getParameter(String key) {
    String result = null;
    if (log.isTraceEnabled()) {
      log.trace("Get config parameter [" + key + "]");
    }
    try {
      result = WebLocalScope.getContainer().getConfig().getInitParameter(key);
      if (result != null && log.isDebugEnabled()) {
        log.debug("[" + key + "] from ServletConfig.getInitParameter()");
      }
    } catch (Exception ignore) {

    }
    if (result == null) {
      try {
        result = WebLocalScope.getContainer().getContext().getInitParameter(key);
        if (result != null && log.isDebugEnabled()) {
          log.debug("[" + key + "] from ServletContext.getInitParameter()");
        }
      } catch (Exception ignore) {
      }
    }

    if (result == null) {
      try {
        // System.getProperty throws on a null key and may throw SecurityException; either is
        // caught and the result stays null.
        result = System.getProperty(key);
        if (result != null && log.isDebugEnabled()) {
          log.debug("[" + key + "] from System.getProperty()");
        }
      } catch (Exception ex) {
        // do nothing
      }
    }

    return result;
  }

  private static boolean ignoreCheck() {
    // Boolean.getBoolean returns true only if the named system property exists and equals "true",
    // ignoring case; an absent property gives false.
    return Boolean.getBoolean(IGNORE_CHECKS_KEY);
  }

  /**
   * These empty checks treat null and "" alike; a value such as " " counts as set.
   */
  public static boolean isEmptyBaseUrl(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptySmtpHost(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptySmtpFrom(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptySmtpLogin(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptySmtpPassword(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * The same null-or-empty rule is applied to the Jabber fields by their guards.
   */
  public static boolean isEmptyJabberServer(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptyJabberLogin(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isEmptyJabberPassword(String value) {
    return value == null || value.length() == 0;
  }
}
