/*
 * Decides for each request whether it may go on or must be redirected. When there is a license
 * error, too little PermGen memory, or setup is not complete, a request passes only if it targets
 * the setup, database export, backup file, Chrome Frame or unsupported-browser pages, or is an
 * event for a setup or export action. Any other request sends administrators to setup and everyone
 * else to login with a maintenance message. Once that gate passes, a session flag can send the
 * user once to the login change page. Basic authentication, persistent-file access and REST
 * permission are also answered here, and the checks run inside `_Txn` transactions.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.mps.webr.userManagement.runtime.SecurityRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class SecurityRequestProcessorImpl extends SecurityRequestProcessor {

  protected static Log log = LogFactory.getLog(SecurityRequestProcessorImpl.class);

  /**
   * Map from request processors to strings; it is only stored and returned by this class.
   */
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  /**
   * Returns null, so no guest principal object is given to the base processor.
   */
  protected Object doGetGuestPrincipal() {
    return null;
  }
  /**
   * Wraps the credentials in a `LoginContext` and returns whatever the authentication manager's
   * `authorize` returns.
   */
  protected Object doBasicAuthentication(String userName, String password) {
    return ((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).authorize(new LoginContext(userName, password));
  }

  @Override
    public ResponseAction getCustomResponse(final RequestUri requestUri) {
    // The check runs inside a transaction and its result is returned. A null result means no
    // custom response, so the request goes on normally.
    return _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
      public ResponseAction invoke() {
        // This flag is true only when the sole problem is low PermGen memory. In that case even
        // allowed pages get the message stored in the session.
        boolean stillShowError = false;
        String licenseError = CharismaLicenseChecker.getLicenseError();
        // PermGen is checked only when there is no license error, so a license message is never
        // replaced by the memory message.
        if(licenseError == null && CharismaLicenseChecker.isNotEnoughPermGen()) {
          licenseError = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("LicenseChecker.Not_enough_permanent_generation_memory_Please_refer_to_documentation_on_how_to_increase_it");
          stillShowError = true;
        }
        // The gate trips on any error message or when `setupComplete` on the application metadata
        // is false.
        if(licenseError != null || !(Boolean)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("applicationMetaData")), "setupComplete", Boolean.class, null)) {
          String uri = requestUri.getFullUri();
          // A null or empty URI becomes "". Any other URI is lowercased before it is compared with
          // the allowed page URIs.
          uri = uri == null || uri.length() == 0 ? "" : uri.toLowerCase();
    
          if(log.isInfoEnabled()) {
            log.info("License error: " + licenseError);
          }
    
          boolean allow = false;
    
          String setupUri = UrlUtil.getHtmlTemplateUri("SetUp", "", new QueryParameter[0]).toLowerCase();
          String exportDatabaseUri = UrlUtil.getHtmlTemplateUri("DatabaseExport", "", new QueryParameter[0]).toLowerCase();
    
          // Backup downloads are matched by prefix, because the file name parameter follows the
          // dispatch URL.
          String exportDatabaseFileUri = UrlUtil.getDispatchActionUrl("BackupFile", "fileName", new QueryParameter[0]);
    
          if(setupUri.equalsIgnoreCase(uri) || exportDatabaseUri.equalsIgnoreCase(uri) || uri != null && uri.startsWith(exportDatabaseFileUri)) {
            allow = true;
          } else if(UrlUtil.getHtmlTemplateUri("ChromeFrameInstall", "", new QueryParameter[0]).equalsIgnoreCase(uri)) {
            allow = true;
          } else if(UrlUtil.getHtmlTemplateUri("UnsupportedBrowser", "", new QueryParameter[0]).equalsIgnoreCase(uri)) {
            allow = true;
          }
    
          // event requests are allowed only for actions of the setup or database export pages
          if("_events".equalsIgnoreCase(requestUri.getElement(0))) {
            // This check replaces `allow` when a window id is found and the window's controller is
            // a `TemplateActionController`. With no window id or another controller type, `allow`
            // keeps its earlier value. For example, if the setup URI ends in "setup" and the
            // action name is "setup", the event passes.
            WindowManager wm = WindowManager.getWindowManager();
            String windowId = wm.getRequestWindowId();
            if(windowId != null) {
              ActionController actionController = wm.getActionController(windowId);
    
              if(actionController instanceof TemplateActionController) {
                String actionName = actionController.getActionName().toLowerCase();
    
                allow = setupUri.toLowerCase().endsWith(actionName) || exportDatabaseUri.toLowerCase().endsWith(actionName);
              }
            }
          }
    
          if(allow) {
            // Allowed requests pass with a null response. When only PermGen is short, the message
            // is still put in the session under `lastLoginError`.
            if (stillShowError) {
              BaseApplication.setSessionField("lastLoginError", licenseError, true);
            }
            return null;
          }
    
          // `setupComplete` is read again here. When setup is unfinished, the root user from
          // `UserService` is logged in before the permission check below.
          if(!(Boolean)PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("applicationMetaData")), "setupComplete", Boolean.class, null)) {
            ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(((UserService)ServiceLocator.getBean("userService")).getRoot(), false);
          }
    
          // Users with `ADMIN_APP` go to the setup page, with the error saved in the session.
          // Everyone else is sent to login with the maintenance message, and the lowercased URI is
          // passed along.
          if(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
            BaseApplication.setSessionField("lastLoginError", licenseError, true);
    
            return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("SetUp", "", new QueryParameter[0]));
          }
          return ((IAuthenticationManager)ServiceLocator.getBean("authenticationManager")).redirectToLoginWithError(uri, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("null.The_administration_side_of_YouTrack_is_currently_under_maintenance_Please_contact_your_administrator_for_details"));
        }
          // This is a one-shot redirect. The flag is cleared before redirecting, so each setting
          // of it causes at most one redirect. The redirect happens only when there is a current
          // user whose profile is readable; otherwise null lets the request proceed.
          Boolean b = (Boolean)BaseApplication.getSessionField("shouldChangeLoginCredentials", true);
          if (b != null && b) {
            BaseApplication.setSessionField("shouldChangeLoginCredentials", false, true);
            final Entity u = CurrentUserResidence.getResident();
            if (!EntityOperations.equals(u, null) && ((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(u, "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(u, "profile"))) {
              return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[0]));
            }
          }
        return null;
      }
    });
  }

  /**
   * The URI is ignored; access is decided by AttachmentSecurity alone, which reads the signed-in
   * user from the store.
   */
  public boolean allowPersistentFileAccess(RequestUri requestUri) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return AttachmentSecurity.hasAccess();
      }
    });
  }

  public boolean isRestAllowed(final RequestUri requestUri) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // A POST whose second and third path elements are "issue" and "attachment" is always
        // allowed, whatever the REST setting says.
        if ("post".equalsIgnoreCase(BaseApplication.getRequest().getMethod()) && "issue".equalsIgnoreCase(requestUri.getElement(1)) && "attachment".equalsIgnoreCase(requestUri.getElement(2))) {
          return true;
        }
        // Every other REST request follows the application-wide `isRestEnabled` setting.
        return ((ApplicationMetaDataAux)ServiceLocator.getBean("applicationMetaDataAux")).isRestEnabled();
      }
    });
  }
}
