package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class AuthenticationManager implements IAuthenticationManager {

  protected static Log log = LogFactory.getLog(AuthenticationManager.class);

  private List<IAuthenticationModule> authModules;
  private List<IRegistrationModule> registrationModules;
  private List<ILoginModule> loginModules;

  @Override
  public Entity authorize(LoginContext context) {
    // Every module runs in priority order with no early exit. A later module's non-null user
    // replaces an earlier one, and each module sees earlier results through the context.
    for (IAuthenticationModule module : ListSequence.fromList(authModules)) {
      // A module that throws is logged and skipped, so the remaining modules still run.
      try {
        Entity moduleUser = module.authenticate(context);
        if (!(EntityOperations.equals(moduleUser, null))) {
          context.setUser(moduleUser);
        }
      } catch (Throwable ex) {
        if (log.isErrorEnabled()) {
          log.error("Error on authentificating via module " + module.getClass().getName(), ex);
        }
      }
    }
    Entity result = context.getUser();
    if (!(EntityOperations.equals(result, null))) {
      // A banned user yields null here, though the context still holds that user.
      if ((((UserImpl) DnqUtils.getPersistentClassInstance(result, "User")).isBanned(result))) {
        result = null;
      }
    }
    // The transient session is flushed on every path, including when the result is null.
    DnqUtils.getCurrentTransientSession().flush();
    return result;
  }

  @Override
  public void logout(String returnTo, String redirectTo) {

    // A null or empty return URL is only logged as a warning; in every case the logout is
    // delegated below.
    if (returnTo != null && returnTo.length() != 0) {
      // This is a case-insensitive match. The error is logged with a fresh exception so the call
      // stack is recorded.
      if (returnTo.toLowerCase().contains("ringauthenticated")) {
        // log suspicious return url (at least partly)
        if (log.isErrorEnabled()) {
          log.error("User " + CurrentUserResidence.getResident() + " will try to return to url: " + returnTo, new Exception());
        }
      }
    } else {
      if (log.isWarnEnabled()) {
        log.warn("User " + CurrentUserResidence.getResident() + " logs out with empty retun url");
      }
    }
    ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).logout(returnTo, redirectTo);
  }

  public final void logout(String returnTo) {
    // The redirect is the first logout URL any login module supplies, or null if none does.
    logout(returnTo, this.getLogout().url());
  }

  public String getRegistrationUrl() {
    // todo: apply every module?
    // todo: add parameter "target likely to return to"?
    for (IRegistrationModule module : ListSequence.fromList(registrationModules)) {
      String url = module.getRegistrationUrl();
      // The first module in priority order with a non-empty URL wins; null if none has one.
      if (url != null && url.length() > 0) {
        return url;
      }
    }
    return null;
  }

  public LoginUrlBuilder getLogin() {
    return new AuthenticationManager.LoginUrlBuilder() {
      private String username;
      // This is boxed, so modules get null rather than false unless bookmarklet() was called.
      private Boolean bookmarklet;
      private String message;
      private boolean gateway = false;
      private boolean renew = false;
      private String returnTo;

      public LoginUrlBuilder withUsername(String username) {
        this.username = username;
        return this;
      }

      public LoginUrlBuilder bookmarklet() {
        bookmarklet = true;
        return this;
      }

      public LoginUrlBuilder withMessage(String message) {
        this.message = message;
        return this;
      }

      public LoginUrlBuilder gateway() {
        // This only becomes true when a guest user exists; otherwise the gateway request has no
        // effect.
        gateway = !(EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null));
        return this;
      }

      public LoginUrlBuilder renew() {
        renew = true;
        return this;
      }

      public LoginUrlBuilder returnTo(String returnTo) {
        this.returnTo = returnTo;
        return this;
      }

      public String url() {
        for (ILoginModule module : ListSequence.fromList(loginModules)) {
          String url = module.getLoginUrl(username, bookmarklet, renew, gateway, message);
          if (url != null && url.length() > 0) {
            return url;
          }
        }
        // With a place to return to, the program's own login page is used when no module takes
        // the login.
        if (returnTo != null) {
          return UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter("returnTo", returnTo, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("gateway", gateway, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
        }
        return null;
      }
    };
  }

  public ResponseAction redirectToLoginWithError(String returnTo, String error) {
    // The error travels in the session field "lastLoginError" because the redirect starts a new
    // request.
    BaseApplication.setSessionField("lastLoginError", error, true);
    return ControllerOperations.getRedirectResponseAction(getLogin().returnTo(returnTo).withMessage(error).url());
  }

  public LogoutUrlBuilder getLogout() {
    return new AuthenticationManager.LogoutUrlBuilder() {
      private Boolean bookmarklet;

      public LogoutUrlBuilder bookmarklet() {
        bookmarklet = true;
        return this;
      }

      public String url() {
        for (ILoginModule module : ListSequence.fromList(loginModules)) {
          String url = module.getLogoutUrl(bookmarklet);
          if (url != null && url.length() > 0) {
            return url;
          }
        }
        return null;
      }
    };
  }


  public void setAuthModules(List<IAuthenticationModule> modules) {
    // Modules are sorted ascending by priority, so lower values run first in authorize and win the
    // URL lookups.
    this.authModules = ListSequence.fromList(modules).sort(new ISelector<IAuthenticationModule, Comparable<?>>() {
      public Comparable<?> select(IAuthenticationModule it) {
        return it.getPriority();
      }
    }, true).toListSequence();
  }

  public void setRegistrationModules(List<IRegistrationModule> modules) {
    this.registrationModules = ListSequence.fromList(modules).sort(new ISelector<IRegistrationModule, Comparable<?>>() {
      public Comparable<?> select(IRegistrationModule it) {
        return it.getPriority();
      }
    }, true).toListSequence();
  }

  public void setLoginModules(List<ILoginModule> loginModules) {
    this.loginModules = ListSequence.fromList(loginModules).sort(new ISelector<ILoginModule, Comparable<?>>() {
      public Comparable<?> select(ILoginModule it) {
        return it.getPriority();
      }
    }, true).toListSequence();
  }

}
