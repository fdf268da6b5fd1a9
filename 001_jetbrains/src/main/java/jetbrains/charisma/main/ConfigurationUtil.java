/*
 * Reads persisted notification and backup settings and pushes them into service beans looked up
 * from the service locator: the mail sender and its template message, the base-URL configuration,
 * the Jabber service and the backup bean. initConfiguration sets up mail, then Jabber, then
 * backup, in that order. parseConfiguration goes the other way: it writes incoming parameters into
 * the notifications config entity inside one transaction and then validates it, throwing localized
 * IllegalArgumentExceptions for missing values. The remaining static helpers read system
 * properties (hosted mode, test mode, support email, secret key) or test the application version
 * string.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.BackupBean;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.JabberServiceImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.core.SSLContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.controller.CentralManager;
import webr.framework.url.HostToBaseUrlConfiguration;

public class ConfigurationUtil {

  /**
   * Holds test mode as a system property; Boolean.getBoolean treats any value other than a
   * case-insensitive "true" as false.
   */
  public static final String TEST_MODE = "jetbrains.youtrack.testMode";
  /**
   * When this system property is set, its value replaces the default address that getSupportEmail
   * picks.
   */
  private static final String SUPPORT_EMAIL_PROPERTY = "jetbrains.youtrack.support.email";
  private static final String HOSTED_SUPPORT_EMAIL_DEFAULT = "hosted-support@mail.example";
  private static final String SUPPORT_EMAIL_DEFAULT = "feedback@mail.example";

  protected static Log log = LogFactory.getLog(ConfigurationUtil.class);

  /**
   * Each bean is fetched by name and cast, so a bean registered under one of these names with a
   * different type fails here with ClassCastException.
   */
  public static void initConfiguration() {
    configureMailSender((JavaMailSenderImpl) (JavaMailSender) ServiceLocator.getBean("mailSender"), 
        (SimpleMailMessage)ServiceLocator.getBean("templateMessage"), 
        (HostToBaseUrlConfiguration)ServiceLocator.getBean("hostToBaseUrlConfiguration")
    );
    configureJabberSender((JabberServiceImpl) (JabberService) ServiceLocator.getBean("jabberService"));
    initBackup();
  }
  
  /**
   * Copies the persisted backup settings into the backup bean. In hosted mode it first forces
   * backups off and resets the location to the default.
   */
  private static void initBackup(){
    // checkDefaults is applied to the entity before any of its values are read below.
    Entity backupConfig = (Entity)ServiceLocator.getBean("databaseBackupConfig");
    ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(backupConfig, "DatabaseBackupConfig")).checkDefaults(backupConfig);
    // The location is reset before the path is read further down, so in hosted mode the bean
    // receives the default directory.
    if(ConfigurationUtil.isYoutrackHosted()){
      PrimitiveAssociationSemantics.set(
          backupConfig, 
          "isOn", 
          Boolean.valueOf(false), 
          Boolean.class);
      ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(backupConfig, "DatabaseBackupConfig")).resetBackupLocationToDefault(backupConfig);
    }
    BackupBean backupBean = (BackupBean)ServiceLocator.getBean("backupBean");
    backupBean.setBackupPath(((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(backupConfig, "DatabaseBackupConfig")).getBackupDirectoryAbsolutePath(backupConfig));
    // The stored zipArhive flag is passed to the bean unchanged.
    backupBean.setBackupToZip((Boolean) PrimitiveAssociationSemantics.get(backupConfig, "zipArhive", Boolean.class, null));
    String prefix = ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName();
    if(ConfigurationUtil.isYoutrackHosted()){
      prefix += "InCloud";
    }
    // Example: application name "App" and version "6.5 EAP" in hosted mode give the prefix
    // "AppInCloud_6.5_EAP_"; spaces in the version become underscores.
    backupBean.setBackupNamePrefix(prefix + '_' + ((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationVersion().replace(' ', '_') + '_');
  }

  /**
   * When SMTP is enabled, copies host, port, credentials, protocol, sender address and JavaMail
   * properties from the notifications config. Otherwise it blanks the host and sets the port to 0.
   * A null hostToBaseUrl leaves the base URL untouched.
   */
  public static void configureMailSender(JavaMailSenderImpl mail, SimpleMailMessage templateMessage, HostToBaseUrlConfiguration hostToBaseUrl) {
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    if (hostToBaseUrl != null) {
      hostToBaseUrl.setDefaultBaseUrl((String) PrimitiveAssociationSemantics.get(config, "baseUrl", String.class, null));
    }
    if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableSmtp", Boolean.class, null)) {
      mail.setHost((String) PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null));
        int port = (Integer) PrimitiveAssociationSemantics.get(config, "smtpPort", Integer.class, null);
      // A stored port of 0 or less keeps the sender's existing port.
      if (port > 0){
        mail.setPort(port);
      }
      mail.setUsername((String) PrimitiveAssociationSemantics.get(config, "smtpLogin", String.class, null));
      mail.setPassword((String) PrimitiveAssociationSemantics.get(config, "smtpPassword", String.class, null));
      Entity mailSendProtocol = AssociationSemantics.getToOne(config, "mailProtocol");
      // The protocol falls back to "smtp" when unset, and it also names the JavaMail keys below;
      // for example, protocol "smtps" yields "mail.smtps.timeout".
      String protocol = (String) PrimitiveAssociationSemantics.get(mailSendProtocol, "value", String.class, "smtp");
      mail.setProtocol(protocol);
      templateMessage.setFrom((String) PrimitiveAssociationSemantics.get(config, "smtpFrom", String.class, null));

      Properties props = new Properties();
      // Builds an SSL socket factory from the configured sslKey entity and registers it under the
      // chosen protocol's key.
      SSLSocketFactory sslSocketFactory = SSLContextFactory.createSSLContext(
          AssociationSemantics.getToOne(config, "sslKey")).getSocketFactory();
      //timeout time
      props.put("mail." + protocol + ".connectiontimeout", 30000);
      // The connect and read timeouts are both 30000 ms, i.e. 30 seconds.
      props.put("mail." + protocol + ".timeout", 30000);
      props.put("mail." + protocol + ".ssl.socketFactory", sslSocketFactory);
      
      ((MailSendProtocolImpl) DnqUtils.getPersistentClassInstance(mailSendProtocol, "MailSendProtocol")).processProps(props, mailSendProtocol);
      mail.setJavaMailProperties(props);
    } else {
      mail.setHost("");
      mail.setPort(0);
    }
  }

  /**
   * Does the same for Jabber as configureMailSender does for SMTP: copies server, port, service
   * name and credentials when enabled, and connects only if the bot is also enabled. When
   * disabled, it blanks the host and sets the port to 0.
   */
  public static void configureJabberSender(JabberServiceImpl jabber) {
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableJabber", Boolean.class, null)) {
      jabber.setHost((String) PrimitiveAssociationSemantics.get(config, "jabberServer", String.class, null));
      int port = (Integer) PrimitiveAssociationSemantics.get(config, "jabberPort", Integer.class, null);
      // A non-positive port leaves the service's current port in place.
      if (port > 0){
        jabber.setPort(port);
      }
      String serviceName = (String) PrimitiveAssociationSemantics.get(config, "jabberServiceName", String.class, null);
      // A null or empty service name keeps whatever service name the bean already holds.
      if (serviceName != null && serviceName.length() > 0){
        jabber.setService(serviceName);
      }
      jabber.setUser((String) PrimitiveAssociationSemantics.get(config, "jabberLogin", String.class, null));
      jabber.setPassword((String) PrimitiveAssociationSemantics.get(config, "jabberPassword", String.class, null));
      if ((Boolean) PrimitiveAssociationSemantics.get(config, "enableJabberBot", Boolean.class, null)) {
        checkUsersAndOpenJabberConnection(jabber);
      }
    } else {
      jabber.setHost("");
      jabber.setPort(0);
    }
  }

  /**
   * Opens a connection only when the given service is the registered jabberService bean and at
   * least one user is found by the query below.
   */
  private static void checkUsersAndOpenJabberConnection(final JabberServiceImpl jabber) {
    // This is a reference comparison, so any other JabberServiceImpl passed in is configured but
    // not connected here.
    if (jabber == (JabberService) ServiceLocator.getBean("jabberService")) {
      // Matches users whose jabberAccountName is not null and passes the result through
      // UserImpl.filterBanned; only whether the result is empty matters.
      boolean hasUserWithJabber = !QueryOperations.isEmpty(
          UserImpl.filterBanned(
              QueryOperations.query(null, "User",
              new UnaryNot(
                  new PropertyEqual("jabberAccountName", (Comparable) null)
              )
            ), false
          )
      );
      if (hasUserWithJabber) {
        try {
          if (log.isInfoEnabled()) {
            log.info("Found user with jabber account and jabber bot is enabled. Aquiring connection to jabber server...");
          }
          jabber.getConnection();
        } catch (Throwable e) {
          if (log.isErrorEnabled()) {
            log.error("Problems with autoconnection to jabber", e);
          }
        }
      }
    }
  }

  /**
   * Applies each ConfigurationParameter to the notifications config inside a single transaction. A
   * parameter that throws is logged and skipped, so the rest are still applied before validation
   * runs.
   */
  public static void parseConfiguration(final Map<String, String> params, final boolean validateBaseURL) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        final Entity nc = (Entity) ServiceLocator.getBean("notificationsConfig");
        for (ConfigurationParameter cp : Sequence.<ConfigurationParameter>fromIterable(Sequence.<ConfigurationParameter>fromArray(ConfigurationParameter.values()))) {
          try {
            if (log.isTraceEnabled()) {
              log.trace("Apply config parameter [" + Arrays.toString(cp.getKey()) + "]");
            }
            cp.apply(params, nc);
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Error appling config parameter", e);
            }
          }
        }
        // The base URL check runs only on request. The SMTP and Jabber checks always run but act
        // only when that channel is enabled.
        if (validateBaseURL) {
          validateBaseUrl(nc);
        }
        validateSmtpConfig(nc);
        validateJabberConfig(nc);
      }
    });
  }

  /**
   * Checks server, login, password and then port, and throws for the first one that fails, so only
   * one message surfaces per call.
   */
  public static void validateJabberConfig(Entity nc) {
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null)) {
      if (isJabberServerEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_server_is_required"));
      } else if (isJabberLoginEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_from_is_required"));
      } else if (isJabberPasswordEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_password_is_required"));
      } else if (((Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null)).intValue() <= 0) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Jabber_port_is_required"));
      }
    }
  }

  /**
   * When SMTP is enabled, requires a host, a sender address and a positive port; login and
   * password are not checked.
   */
  public static void validateSmtpConfig(Entity nc) {
    if ((Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null)) {
      if (isSmtpHostEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_host_is_required"));
      } else if (isSmtpFromEmpty((String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null))) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_from_is_required"));
      } else if (((Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null)).intValue() <= 0) {
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.SMTP_port_is_required"));
      }
    }
  }

  /**
   * Rejects an empty base URL or one ending in '/' or '\'; for example, a value ending in "/app/"
   * fails and one ending in "/app" passes.
   */
  public static void validateBaseUrl(Entity nc) {
    if (isBaseUrlEmpty((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null))) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Base_URL_must_be_not_empty"));
    } else if (((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null)).endsWith("/") || ((String) PrimitiveAssociationSemantics.get(nc, "baseUrl", String.class, null)).endsWith("\\")) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ConfigurationUtil.Base_URL_can_t_end_with_a_slash"));
    }
  }

  public static boolean isYoutrackHosted() {
    // True only when the system property equals "true", ignoring case; an absent property gives
    // false.
    return Boolean.getBoolean("jetbrains.youtrack.hosted");
  }

  public static boolean showRingStripe() {
    return ((RingHeaderConfig)ServiceLocator.getBean("ringHeaderConfig")).isHeaderEnabled();
  }

  public static String getSupportEmail() {
    // The default depends on hosted mode, and the system property overrides either default when it
    // is set.
    String supportEmail = isYoutrackHosted() ? HOSTED_SUPPORT_EMAIL_DEFAULT : SUPPORT_EMAIL_DEFAULT;

    supportEmail = System.getProperty(SUPPORT_EMAIL_PROPERTY, supportEmail);

    return supportEmail;
  }

  public static boolean isTestMode() {
    return Boolean.getBoolean(TEST_MODE);
  }

  public static void setTestMode(boolean testMode) {
    // Stores "true" or "false", which isTestMode reads back through Boolean.getBoolean.
    System.setProperty(TEST_MODE, testMode + "");
  }

  /**
   * Compares the supplied key with the SECRET_KEY system property; a null secretKey returns false.
   */
  public static boolean isSecretKeyOk(String secretKey) {
    // without a configured key, fall back to an unguessable random one
    String toPass = System.getProperty("SECRET_KEY", Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36));
    // Without the property, the fallback is a non-negative random long written in base 36 and
    // drawn anew on each call, so no fixed value can be relied on to match.
    return toPass.equals(secretKey);
  }

  /**
   * Uses a case-insensitive substring test: for example, "6.0 Beta 2" gives true and "6.0" gives
   * false. A null or empty version gives false.
   */
  public static boolean isEapOrBetaOrRC() {
    String appVer = ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion();
    return appVer != null && appVer.length() > 0 && (appVer.toLowerCase().contains("eap")
        || appVer.toLowerCase().contains("beta") || appVer.toLowerCase().contains("rc"));
  }

  /**
   * Applies the same test as isEapOrBetaOrRC, restricted to "eap".
   */
  public static boolean isEap() {
    String appVer = ((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationVersion();
    return appVer != null && appVer.length() > 0 && appVer.toLowerCase().contains("eap");
  }

  /**
   * These empty checks share one rule: null or zero length counts as empty, while a
   * whitespace-only string counts as set.
   */
  public static boolean isJabberServerEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isJabberLoginEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isJabberPasswordEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isSmtpHostEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isSmtpFromEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isBaseUrlEmpty(String value) {
    return value == null || value.length() == 0;
  }
}
