/*
 * Signs a user in against an LDAP directory and maps the account to a local user entity.
 * authenticate reads its settings from the "ldapServerSettings" bean, binds with ldapLogin using
 * the submitted login and password, and queries the directory with getUserInfo through the same
 * bound DirContext. It then passes the login without its prefix, the emails and the full name to
 * UserImportUtil.findOrCreateUser. The context is closed in a finally block. Failures are logged,
 * not thrown to the caller.
 */
package jetbrains.charisma.ldap.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import jetbrains.charisma.authentication.IAuthenticationModule;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapAuthenticationModule implements IAuthenticationModule {

  /**
   * The placeholder is replaced in both the bind DN template (formatDN) and the custom search
   * filter (loginQuery).
   */
  public static final String LOGIN_SUBSTITUTION_PATTERN = "$login$";
  private static final String COM_SUN_JNDI_LDAP_LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  private static final String USERNAME_ATTRIBUTE = "sAMAccountName";
  private static final String EMAIL_ATTRIBUTE = "mail";
  private static final String FULLNAME_ATTRIBUTE = "cn";
  /**
   * Only mail and cn are asked for in searches; sAMAccountName is used only as the attribute in
   * the default filter.
   */
  private static final String[] RETURNING_ATTRIBUTES = new String[]{EMAIL_ATTRIBUTE, FULLNAME_ATTRIBUTE};
  /**
   * JNDI environment key that names the socket factory class used for the LDAP connection.
   */
  private static final String JAVA_NAMING_LDAP_FACTORY_SOCKET = "java.naming.ldap.factory.socket";

  protected static Log log = LogFactory.getLog(LdapAuthenticationModule.class);

  public Entity authenticate(LoginContext context) {
    final Entity serverSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");
    LdapServerSettingsImpl serverSettingsBl = (LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(serverSettings, "LdapServerSettings");

    // When LDAP is disabled the method returns null without contacting any server.
    if (!serverSettingsBl.enabled(serverSettings)) {
      return null;
    }

    Entity u = null;
    DirContext ctx = null;
    String login = null;
    try {
      // If the context already carries a user, this module does nothing and returns null.
      if (!EntityOperations.equals(context.getUser(), null)) {
        return null;
      }
      login = context.getLogin();
      final String notHashedPassword = context.getPassword();

      // The prefix-free login is used for the search and the local user; ldapLogin below still
      // receives the full login with any "DOMAIN\" prefix.
      String l = removeLoginPrefix(login);
      String url = (String) PrimitiveAssociationSemantics.get(serverSettings, "url", String.class, null);
      // With no URL configured, no bind happens and u stays null.
      if (url != null && url.length() > 0) {
        String formatDN = (String) PrimitiveAssociationSemantics.get(serverSettings, "formatDN", String.class, null);
        // Constructing the context performs the bind, so a wrong password fails here with
        // AuthenticationException.
        ctx = ldapLogin(url, formatDN, login, notHashedPassword);
        String loginQuery = (String) PrimitiveAssociationSemantics.get(serverSettings, "loginQuery", String.class, null);
        UserInfo userInfo = getUserInfo(ctx, loginQuery, l);

        u = UserImportUtil.findOrCreateUser(l, userInfo.emails(), userInfo.fullName(), QueryOperations.queryGetAll("LdapUserData"), LdapServerSettingsImpl.USER_DATA_CREATOR, false);
        // The local password is stored from the plain-text password only when lastLoggenIn is null
        // or 0, meaning no login has been recorded for the account.
        Long lastLoggedIn = (Long) PrimitiveAssociationSemantics.get(u, "lastLoggenIn", null);
        if ((lastLoggedIn == null || lastLoggedIn == 0L)) {
          ((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).updatePassword(notHashedPassword, u);
        }
      }
    } catch (AuthenticationException e) {
      // A rejected bind is an expected outcome and is logged only at debug level; any other
      // failure, including "no user found", is logged as an error.
      if (log.isDebugEnabled()) {
        log.debug("Failed to login user \'" + login + "\' due to authentication error", e);
      }
    } catch (Throwable t) {
      if (log.isErrorEnabled()) {
        log.error("LDAP Authentication exception.", t);
      }
    } finally {
      // The context is closed even when the search or the user import failed; errors while closing
      // are ignored.
      if (ctx != null) {
        try {
          ctx.close();
        } catch (Exception e) {
        }
      }
    }
    return u;
  }

  public int getPriority() {
    return 30;
  }

  public static DirContext ldapLogin(String url, String formatDN, String login, String notHashedPassword) throws AuthenticationException, NamingException {
    final Entity serverSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");

    // Each check throws ConstraintsValidationException with a localized message; the settings
    // entity is attached to it only when that entity has not been removed.
    if (url == null || url.length() == 0) {
      throw EntityOperations.<Entity>isRemoved(serverSettings) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationModule.LDAP_server_URL_is_required"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationModule.LDAP_server_URL_is_required"), (TransientEntity) serverSettings));
    }
    if (login == null || login.length() == 0) {
      throw EntityOperations.<Entity>isRemoved(serverSettings) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationModule.Login_is_required"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationModule.Login_is_required"), (TransientEntity) serverSettings));
    }
    if (notHashedPassword == null || notHashedPassword.length() == 0) {
      throw EntityOperations.<Entity>isRemoved(serverSettings) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationModule.Password_is_required"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationModule.Password_is_required"), (TransientEntity) serverSettings));
    }

    Hashtable env = new Hashtable();

    env.put(Context.INITIAL_CONTEXT_FACTORY, COM_SUN_JNDI_LDAP_LDAP_CTX_FACTORY);
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    // The bind principal is the raw login, or formatDN with the escaped login put in.
    env.put(Context.SECURITY_PRINCIPAL, transfomLogin(formatDN, login));
    env.put(Context.SECURITY_CREDENTIALS, notHashedPassword);
    if (url.toLowerCase().startsWith("ldaps://")) {
      env.put(JAVA_NAMING_LDAP_FACTORY_SOCKET, LdapSSLSocketFactory.class.getName());
    }
    return new InitialDirContext(env);
  }

  public static UserInfo getUserInfo(DirContext context, String loginQuery, String login) throws NamingException {
    final SearchControls controls = new SearchControls();
    // The search covers the whole subtree below the context's base, since the base name passed to
    // search is "".
    controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    controls.setReturningAttributes(RETURNING_ATTRIBUTES);

    List<String> emails = null;
    StringBuilder fullName = null;
    try {
      final NamingEnumeration<SearchResult> attributes;
      if (loginQuery == null || loginQuery.length() == 0) {
        // JNDI puts the filter arguments into {0} and {1} and escapes them, so "jdoe" gives
        // (sAMAccountName=jdoe).
        attributes = context.search("", "({0}={1})", new String[]{USERNAME_ATTRIBUTE, login}, controls);
      } else {
        // A custom filter gets the login escaped by escapeFilterValue before it replaces $login$.
        attributes = context.search("", loginQuery.replace(LOGIN_SUBSTITUTION_PATTERN, escapeFilterValue(login)), controls);
      }
      if (!attributes.hasMore()) {
        // no user found by query. Skip authentication.
        String errorQuery = loginQuery == null || loginQuery.length() == 0 ? "(sAMAccountName=" + login + ")" : loginQuery.replace(LOGIN_SUBSTITUTION_PATTERN, login);
        // This exception leaves getUserInfo, because only PartialResultException is caught here.
        throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LdapAuthenticationModule.No_user_found_by_query_{0}_Skip_authentication", new Object[]{errorQuery}));
      }
      // Every matching entry adds its values, so several matches merge their emails and names.
      while (attributes.hasMore()) {
        SearchResult searchResult = attributes.next();
        final Attributes ldapUserAttributes = searchResult.getAttributes();
        final Attribute emailAttribute = ldapUserAttributes.get(EMAIL_ATTRIBUTE);
        if (emailAttribute != null) {
          final NamingEnumeration<String> values = (NamingEnumeration<String>) emailAttribute.getAll();
          while (values.hasMore()) {
            String elementToAdd = values.next();
            // The list is created on the first email, so emails stays null when no entry has a
            // mail attribute.
            if (emails == null) {
              emails = new ArrayList<String>();
              ListSequence.fromList(emails).addElement(elementToAdd);
            } else {
              ListSequence.fromList(emails).addElement(elementToAdd);
            }
          }
        }
        final Attribute fullNameAttr = ldapUserAttributes.get(FULLNAME_ATTRIBUTE);
        if (fullNameAttr != null) {
          final NamingEnumeration<String> values = (NamingEnumeration<String>) fullNameAttr.getAll();
          while (values.hasMore()) {
            String elementToAdd = values.next();
            // Names are joined with ", "; entries with cn "Ann" and "Ann B" give "Ann, Ann B".
            if (fullName == null) {
              fullName = new StringBuilder(elementToAdd);
            } else {
              fullName.append(", ").append(elementToAdd);
            }
          }
        }
      }
    } catch (PartialResultException e) {
      // A partial result is logged and the values read before it are still returned.
      if (log.isWarnEnabled()) {
        log.warn("Ignore partial result exception.", e);
      }
    }
    // Either part is null when no matching value was found.
    return new UserInfo(emails, fullName == null ? null : fullName.toString());
  }

  // escapes characters with special meaning in LDAP search filters (RFC 4515)
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Only these five characters are replaced by their hex escapes; for example "j(x)*" becomes
      // "j\28x\29\2a".
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  private static String transfomLogin(String formatDN, String login) {
    // Example: formatDN "uid=$login$,ou=people" with login "a,b" gives "uid=a\,b,ou=people",
    // because Rdn.escapeValue escapes the comma.
    if (formatDN == null || formatDN.length() == 0) {
      return login;
    } else {
      return formatDN.replace(LOGIN_SUBSTITUTION_PATTERN, Rdn.escapeValue(login));
    }
  }

  public static String removeLoginPrefix(String login) {
    // Only the text after the first backslash is kept: "CORP\jdoe" becomes "jdoe", and a login
    // without a backslash is returned unchanged.
    int indexOfSlash = login.indexOf('\\');
    return indexOfSlash >= 0 ? StringUtils.substring(login, indexOfSlash + 1) : login;
  }
}
