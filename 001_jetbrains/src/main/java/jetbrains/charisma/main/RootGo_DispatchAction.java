/*
 * Decides where the root URL sends a browser, all within one transaction. Until setup is complete
 * it logs in as root. In hosted mode it then marks setup done, gives root a generated password and
 * redirects to Projects; otherwise it redirects to SetUp. After setup it stores a base URL guessed
 * from the request if none exists, handles hosted root's pending password change, then routes by
 * the current resident to login, a login error, the admin UI or the Dashboard.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.errors.SecurityUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.HostToBaseUrlConfiguration;
import webr.framework.url.UrlUtil;

public class RootGo_DispatchAction extends ActionFactory {

  protected static Log log = LogFactory.getLog(RootGo_DispatchAction.class);

  public RootGo_DispatchAction() {
    // Registered under the action name RootGo; createAction builds a new Action for every call.
    super("RootGo");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {

    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(null);
    }

    @Override
    protected ResponseAction doEnterAction() {
      // _Txn.eval runs the whole decision in one transaction, so the setupComplete flag, root's
      // password and the stored base URL are written together with the reads that pick the
      // redirect.
      return _Txn.<ResponseAction>eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
        public ResponseAction invoke() {
          // The branch logs in as root before redirecting, so the SetUp or Projects page is
          // reached as root.
          if (!PrimitiveAssociationSemantics.<Boolean>get(((Entity)ServiceLocator.getBean("applicationMetaData")), "setupComplete", Boolean.class, null)) {
            ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(((UserService)ServiceLocator.getBean("userService")).getRoot(), false);
            if (ConfigurationUtil.isYoutrackHosted()) {
              // Hosted mode skips the setup page: the flag is set at once and root's password is
              // replaced by a generated one, stored hashed.
              PrimitiveAssociationSemantics.set(((Entity)ServiceLocator.getBean("applicationMetaData")), "setupComplete", true, Boolean.class);
              Entity root = ((UserService)ServiceLocator.getBean("userService")).getRoot();
              PrimitiveAssociationSemantics.setHashed(root, "password", PasswordGenerator.generate());
              return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter("suggestLanguageChange", true, ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            } else {
              return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("SetUp", "", new QueryParameter[]{}));
            }
          }
          Entity nc = ((Entity)ServiceLocator.getBean("notificationsConfig"));
          String baseUrl = PrimitiveAssociationSemantics.<String>get(nc, "baseUrl", String.class, null);
          // Runs only while no baseUrl is stored, so the first request reaching this point decides
          // it and later ones reuse the stored value.
          if (baseUrl == null) {
            StringBuilder url = new StringBuilder(48);
            HttpServletRequest request = BaseApplication.getRequest();
            String scheme = request.getScheme();
            int port = request.getServerPort();
            url.append(scheme);
            url.append("://");
            url.append(request.getServerName());
            if (port > 0 && ("http".equalsIgnoreCase(scheme) && port != 80 || "https".equalsIgnoreCase(scheme) && port != 443)) {
              url.append(':');
              url.append(port);
            }
            url.append(request.getContextPath());
            url.append(request.getServletPath());
            String guessedURI = url.toString();
            if (log.isInfoEnabled()) {
              log.info("Guessing base URL from request URI: " + guessedURI);
            }
            // The guess is saved on the notifications config and also set as the default base URL
            // of hostToBaseUrlConfiguration.
            PrimitiveAssociationSemantics.set(nc, "baseUrl", guessedURI, String.class);
            ((HostToBaseUrlConfiguration)ServiceLocator.getBean("hostToBaseUrlConfiguration")).setDefaultBaseUrl(guessedURI);
          }
          if (ConfigurationUtil.isYoutrackHosted()) {
            Entity root = ((UserService)ServiceLocator.getBean("userService")).getRoot();
            Entity rootUserProfile = ((UserImpl)DnqUtils.getPersistentClassInstance(root, "User")).getUserProfile(root);
            Boolean shouldChangePassword = PrimitiveAssociationSemantics.<Boolean>get(rootUserProfile, "shouldChangePassword", Boolean.class, null);
            // In hosted mode, while root's profile asks for a password change, every visit logs in
            // as root and goes to Projects, ahead of the resident checks below.
            if (shouldChangePassword) {
              ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(((UserService)ServiceLocator.getBean("userService")).getRoot(), false);
              return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter("suggestLanguageChange", true, ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            }
          }
          // With no resident, the login URL carries the forwarded URL as returnTo, so the user
          // comes back here after signing in.
          if (EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
            return ControllerOperations.getRedirectResponseAction(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getLogin().returnTo(SecurityUtil.getForwardedUrl()).gateway().url());
          } else if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isBanned(CurrentUserResidence.getResident())) {
            return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError(SecurityUtil.getForwardedUrl(),
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RootGo_DispatchAction.User_has_been_banned"));
          } else if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident()) && !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident())) {
            String adminUri = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getAdminUIUri(CurrentUserResidence.getResident());
            if (adminUri != null) {
              return ControllerOperations.getRedirectResponseAction(adminUri);
            } else {
              return ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError(SecurityUtil.getForwardedUrl(),
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RootGo_DispatchAction.Login_ok_but_you_have_no_access_rights_Contact_your_system_administrator"));
            }
          } else {
            // Only a resident who is not banned and holds an issue permission reaches the
            // Dashboard.
            return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName", new QueryParameter[]{}));
          }
        }
      });
    }

  }

}
