/*
 * Handles the browser's return from an OpenID provider inside one transaction. It checks the
 * response against discovery information kept in the session, then logs in the user already linked
 * to the verified identifier or registers a new one. A new user is imported from Attribute
 * Exchange data when present, else from Simple Registration data; otherwise a plain user is
 * created and flagged to change their login. An explicit authentication failure yields a forbidden
 * response. Other failures and exceptions redirect to the login page with a localized error, and
 * success ends in OpenIdAuthorisator.loginIfNotBanned.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.authentication.NoUserRegistrationAllowedException;
import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.openid.persistence.OpenIdOpURLImpl;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthFailure;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.Message;
import org.openid4java.message.MessageExtension;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.message.sreg.SRegResponse;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class OpenIdInternal_DispatchAction extends ActionFactory {
  /**
   * Shared by all actions; used only to warn about exceptions while processing the return URL.
   */
  protected static Log log = LogFactory.getLog(OpenIdInternal_DispatchAction.class);

  public OpenIdInternal_DispatchAction() {
    super("OpenIdInternal");
  }

  /**
   * The Action sets its id parameter to null whatever idParameterValue holds.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    return new Action(windowId, this, idParameterValue);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameterValue) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(null);
    }

    protected ResponseAction doEnterAction() {
      // Everything below, including user creation and the session flushes, runs inside the one
      // transaction opened by _Txn.eval, which also returns the response.
      return _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
        public ResponseAction invoke() {
          try {
            // The same bean the lifecycle listener fetches at startup.
            ConsumerManager manager = (ConsumerManager) ServiceLocator.getBean("dnqConsumerManager");

            // extract the parameters from the authentication response
            // (which comes in as a HTTP request from the OpenID provider)
            HttpServletRequest request = BaseApplication.getRequest();
            ParameterList openIdResp = new ParameterList(request.getParameterMap());

            // retrieve the previously stored discovery information
            DiscoveryInformation discovered = (DiscoveryInformation) BaseApplication.getSessionField("openIdDiscoveryInformation", true);

            // extract the receiving URL from the HTTP request
            StringBuffer receivingURL = request.getRequestURL();
            // verify checks the response against the URL it was received on, so the query string
            // is added back when it is present and non-empty; for example, a request URL of /path
            // with query a=1 becomes /path?a=1.
            String queryString = request.getQueryString();
            if (queryString != null && queryString.length() > 0) {
              receivingURL.append('?').append(queryString);
            }

            // verify the response
            VerificationResult verification = manager.verify(receivingURL.toString(), openIdResp, discovered);

            // examine the verification result and extract the verified identifier
            Message authResponse = verification.getAuthResponse();

            // Only an explicit AuthFailure is answered with a forbidden response; every other
            // failure below redirects to the login page.
            if (authResponse instanceof AuthFailure) {
              return ResponseFactory.getInstance().getForbiddenResponse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdInternal_DispatchAction.Authorisation_denied"));
            }

            // A missing message or any type other than AuthSuccess leaves success null, and that
            // case is checked before the verified identifier.
            AuthSuccess success = authResponse instanceof AuthSuccess ? (AuthSuccess) authResponse : null;
            Identifier verified = verification.getVerifiedId();

            if (success == null) {
              return OpenIdAuthorisator.redirectToLoginWithError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdInternal_DispatchAction.Authentication_failed"));
            }
            if (verified == null) {
              return OpenIdAuthorisator.redirectToLoginWithError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdInternal_DispatchAction.OpenId_response_data_verification_failed"));
            }

            String identifier = verified.getIdentifier();

            // look for already registered user
            Iterable<Entity> datas = QueryOperations.query(null, "OpenIdUserData", new PropertyEqual("openId", identifier));
            if (!QueryOperations.isEmpty(datas)) {
              return OpenIdAuthorisator.loginIfNotBanned(AssociationSemantics.getToOne(QueryOperations.getFirst(datas), "user"));
            }

            // not yet registered user
            // query opUrl information
            String responseUrl = success.getOpEndpoint();
            // Prefers the endpoint named in the response; when it is null or empty, the discovered
            // endpoint's external form is used instead.
            String opUrl = responseUrl == null || responseUrl.length() == 0 ? discovered.getOPEndpoint().toExternalForm() : responseUrl;
            Entity foundUrl = OpenIdOpURLImpl.getOpURL(opUrl);

            // request full or partial import
            if (success.hasExtension("http://openid.net/srv/ax/1.0")) {
              MessageExtension extension = success.getExtension("http://openid.net/srv/ax/1.0");
              if (extension instanceof FetchResponse) {
                Entity user = OpenIdUserImport.importUser((FetchResponse) extension, identifier, foundUrl);
                // Flushing before login writes the imported user and its data in this transaction
                // before loginIfNotBanned sees them.
                DnqUtils.getCurrentTransientSession().flush();
                return OpenIdAuthorisator.loginIfNotBanned(user);
              }
            }
            if (success.hasExtension("http://openid.net/sreg/1.0")) {
              MessageExtension extension = success.getExtension("http://openid.net/sreg/1.0");
              if (extension instanceof SRegResponse) {
                Entity user = OpenIdUserImport.importUser((SRegResponse) extension, identifier, foundUrl);
                DnqUtils.getCurrentTransientSession().flush();
                return OpenIdAuthorisator.loginIfNotBanned(user);
              }
            }

            // Used when neither extension gives importable data. The creator built from the
            // identifier and OP URL is handed to findOrCreateUser along with every OpenIdUserData
            // record.
            Entity user = UserImportUtil.findOrCreateUser(identifier, Sequence.<String>fromIterable(Collections.<String>emptyList()), null, QueryOperations.queryGetAll("OpenIdUserData"), OpenIdSettingsImpl.getUserDataCreator(identifier, foundUrl), true);
            if (!EntityOperations.equals(user, null)) {
              // The flag is set only when a user came back, marking its profile so that the user
              // should change the login.
              PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "shouldChangeLogin", Boolean.valueOf(true), Boolean.class);
            }
            DnqUtils.getCurrentTransientSession().flush();
            return OpenIdAuthorisator.loginIfNotBanned(user);
          } catch (NoUserRegistrationAllowedException e) {
            return OpenIdAuthorisator.redirectToLoginWithError(OpenIdAuthorisator.explainException(e));
          } catch (Exception e) {
            if (log.isWarnEnabled()) {
              log.warn("Can't process openId return URL", e);
            }
            // The explained exception fills the {0} placeholder of the localized message.
            return OpenIdAuthorisator.redirectToLoginWithError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdInternal_DispatchAction.Can_t_process_openId_return_URL_{0}", OpenIdAuthorisator.explainException(e)));
          }
        }
      });
    }
  }
}
