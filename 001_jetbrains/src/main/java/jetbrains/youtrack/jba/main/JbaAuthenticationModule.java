/*
 * Authenticates users and offers a sign-up link through the JBA accounts server, both gated by the
 * global JBA settings. authenticate passes the login and password to the injected IJbaRest, then
 * finds or creates the local user from the returned account. On that user's first login it also
 * stores the password locally. getRegistrationUrl builds the sign-up address with a return URL to
 * a dispatch action. setRest must be called before authenticate reaches the remote call.
 */
package jetbrains.youtrack.jba.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jetbrains.charisma.authentication.IAuthenticationModule;
import jetbrains.charisma.authentication.IRegistrationModule;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jba.persistent.JbaServerSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

public class JbaAuthenticationModule implements IAuthenticationModule, IRegistrationModule {
  /**
   * Query parameter under which the sign-up page receives the address to return to.
   */
  private static final String RETURN_URL_PARAMETER_NAME = "continue";

  protected static Log log = LogFactory.getLog(JbaAuthenticationModule.class);

  private IJbaRest rest;

  /**
   * Returns null when JBA is disabled, when the context already has a user, when no URL is set, or
   * when the server rejects the credentials.
   */
  public Entity authenticate(LoginContext context) {
    if (!(Boolean) PrimitiveAssociationSemantics.get(JbaServerSettingsImpl.GLOBAL.get(), "enabled", Boolean.class, null)) {
      return null;
    }

    Entity user = null;

    try {
      if (EntityOperations.equals(context.getUser(),null)) {
        String login = context.getLogin();
        String notHashedPassword = context.getPassword();
        String url = (String) PrimitiveAssociationSemantics.get(JbaServerSettingsImpl.GLOBAL.get(), "url", String.class, null);
        if (url != null && url.length() > 0) {
          JbaUser jbaUser = this.rest.login(login, notHashedPassword);
          if (jbaUser != null) {
            // Matches or creates a local user among all JbaUserData records; the full name joins
            // first and last name with a space, so 'Ann' and 'Lee' give 'Ann Lee'.
            user = UserImportUtil.findOrCreateUser(jbaUser.getLogin(), jbaUser.getEmail(), jbaUser.getFirstName() + " " + jbaUser.getLastName(), QueryOperations.queryGetAll("JbaUserData"), JbaServerSettingsImpl.getUserDataCreator(), false);
            Long lastLoggedIn = (Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null);
            // user has never logged in before: store the password locally
            if (DateTimeOperations.compare(lastLoggedIn, CompareType.EQ, DateTimeOperations.never(), DateTimeFieldType.millisOfSecond())) {
              ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).updatePassword(notHashedPassword,user);
            }
          } else if (log.isDebugEnabled()) {
            log.debug("Failed to login user '" + login + "' due to authentication error");
          }
        }
      }
    } catch (Throwable e) {
      // Any failure, including one from the REST call, is logged rather than thrown; the method
      // returns whatever user was assigned before the failure, so an error after the lookup still
      // yields that user.
      if (log.isErrorEnabled()) {
        log.error("JetBrains Account Authentication exception.",e);
      }
    }

    return user;
  }

  public String getRegistrationUrl() {
    if (!(Boolean) PrimitiveAssociationSemantics.get(JbaServerSettingsImpl.GLOBAL.get(), "enabled", Boolean.class, null)) {
      return null;
    }

    // Both flags must be true; in hosted mode start sets newRegistrationEnabled to false whenever
    // a server URL is given.
    if (!(Boolean) PrimitiveAssociationSemantics.get(JbaServerSettingsImpl.GLOBAL.get(),"newRegistrationEnabled",Boolean.class,null)) {
      return null;
    }

    final StringBuilder builder = new StringBuilder();
    builder.append((String) PrimitiveAssociationSemantics.get(JbaServerSettingsImpl.GLOBAL.get(), "newRegistrationUrl", String.class, null));
    try {
      // The action URL is built inside a non-local builder thread context, which finally closes
      // even on failure.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      String continueUrl;
      try {
        continueUrl = UrlUtil.getDispatchActionUrl("JbaRegistrationConitue","", new QueryParameter[0]);
      } finally {
        BuilderThreadContext.close();
      }
      // The result is the registration URL, then '?continue=', then the URL-encoded action URL;
      // for example, an action path '/a b' is appended as '%2Fa+b'.
      builder.append('?').append(RETURN_URL_PARAMETER_NAME).append('=').append(URLEncoder.encode(continueUrl,"UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so this wrap only satisfies the checked exception.
      throw new RuntimeException(e);
    }
    return builder.toString();
  }

  public int getPriority() {
    return 40;
  }

  public void setRest(IJbaRest rest) {
    this.rest = rest;
  }

  public IJbaRest getRest() {
    return rest;
  }
}
