/*
 * Handles the browser's return from an OpenID provider. It verifies the response with
 * openid4java's ConsumerManager against the discovery information held in the session field
 * openIdDiscoveryInformation, then logs in a user. If an OpenIdUserData record already holds the
 * verified identifier, its linked user is used. Otherwise a user is imported from Attribute
 * Exchange data, or else from Simple Registration data, or is found or created from the identifier
 * alone and flagged to change login. All of this runs in a transient store session; ordinary
 * exceptions become a redirect to the login page with an error.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.openid.persistence.OpenIdOpURLImpl;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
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
  protected static Log log = LogFactory.getLog(OpenIdInternal_DispatchAction.class);

  public OpenIdInternal_DispatchAction() {
    super("OpenIdInternal");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    /**
     * The log Action itself uses when warning about a failed return URL.
     */
    protected static Log log = LogFactory.getLog(Action.class);

    /**
     * Whatever id parameter the factory passes in, the action's id parameter is set to null.
     */
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(null);
    }

    protected ResponseAction doEnterAction() {
      ResponseAction action;
      {
        // The session is committed or aborted here only when this method opened it; a session that
        // already existed is left to whoever opened it.
        boolean createdSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession transientSession = DnqUtils.beginTransientSession("doEnterAction_0");
        try {
          try {
            ConsumerManager manager = OpenIdSettingsImpl.getConsumerManager();
            HttpServletRequest request = BaseApplication.getRequest();
            // The raw request parameters become the OpenID response message that verify checks.
            ParameterList openIdResp = new ParameterList(request.getParameterMap());
            DiscoveryInformation discovered = (DiscoveryInformation) BaseApplication.getSessionField("openIdDiscoveryInformation", true);
            StringBuffer receivingURL = request.getRequestURL();
            String queryString = request.getQueryString();
            if (StringUtils.isNotEmpty(queryString)) {
              receivingURL.append('?').append(queryString);
            }
            VerificationResult verification = manager.verify(receivingURL.toString(), openIdResp, discovered);
            Message authResponse = verification.getAuthResponse();
            // An explicit failure from the provider gets a 403 response instead of a redirect.
            if (authResponse instanceof AuthFailure) {
              action = ResponseFactory.getInstance().getForbiddenResponse("Authorisation denied!");
              return action;
            }
            // Any response that is neither AuthFailure nor AuthSuccess leaves success null and
            // sends the user back to the login page.
            AuthSuccess success = authResponse instanceof AuthSuccess ? (AuthSuccess) authResponse : null;
            Identifier verified = verification.getVerifiedId();
            if (success == null) {
              action = OpenIdAuthorisator.redirectToLoginWithError("Authentication failed!");
              return action;
            }
            // openid4java returns no verified identifier when verification fails, even though the
            // message itself was a positive assertion.
            if (verified == null) {
              action = OpenIdAuthorisator.redirectToLoginWithError("OpenId responce data verification failed!");
              return action;
            }

            final String identifier = verified.getIdentifier();
            // Looks up OpenIdUserData records whose openId equals the verified identifier; if any
            // exist, the first one's linked user is logged in.
            Iterable<Entity> datas = new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.PropertyEqual("openId", identifier));
            if (!QueryOperations.isEmpty(datas)) {
              // identifier already known: log in the linked user
              action = OpenIdAuthorisator.loginIfNotBanned(AssociationSemantics.getToOne(QueryOperations.getFirst(datas), "user"));
            } else {
              // The provider endpoint comes from the response when it is present, and otherwise
              // from the endpoint that was discovered.
              String responseUrl = success.getOpEndpoint();
              if (StringUtils.isEmpty(responseUrl)) {
                responseUrl = discovered.getOPEndpoint().toExternalForm();
              }
              final Entity foundUrl = OpenIdOpURLImpl.getOpURL(responseUrl);
              // Attribute Exchange is checked before Simple Registration, so when a response
              // carries both, the AX data is used.
              if (success.hasExtension("http://openid.net/srv/ax/1.0")) {
                MessageExtension extension = success.getExtension("http://openid.net/srv/ax/1.0");
                if (extension instanceof FetchResponse) {
                  Entity user = OpenIdUserImport.importUser((FetchResponse) extension, identifier, foundUrl);
                  // Commits the imported user to the store before the login attempt.
                  DnqUtils.getCurrentTransientSession().intermediateCommit();
                  action = OpenIdAuthorisator.loginIfNotBanned(user);
                  return action;
                }
              }
              if (success.hasExtension("http://openid.net/sreg/1.0")) {
                MessageExtension extension = success.getExtension("http://openid.net/sreg/1.0");
                if (extension instanceof SRegResponse) {
                  Entity user = OpenIdUserImport.importUser((SRegResponse) extension, identifier, foundUrl);
                  DnqUtils.getCurrentTransientSession().intermediateCommit();
                  action = OpenIdAuthorisator.loginIfNotBanned(user);
                  return action;
                }
              }
              // no attribute extension: create the user from the identifier and ask for a new login
              Entity user = UserImportUtil.findOrCreateUser(identifier, Sequence.fromIterable(Collections.emptyList()), null, new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.GetAll()), OpenIdSettingsImpl.getUserDataCreator(identifier, foundUrl));
              // The user may be null; only a user that exists gets the shouldChangeLogin flag set
              // on its profile.
              if (!EntityOperations.equals(user, null)) {
                PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "shouldChangeLogin", Boolean.valueOf(true), Boolean.class);
              }
              DnqUtils.getCurrentTransientSession().intermediateCommit();
              action = OpenIdAuthorisator.loginIfNotBanned(user);
            }
          } catch (Exception ex) {
            // Checked and unchecked exceptions alike end up here and become a login redirect
            // carrying the exception's explanation, so only Throwables that are not Exceptions
            // reach the outer handler.
            if (log.isWarnEnabled()) {
              log.warn("Can't process openId return URL", ex);
            }
            action = OpenIdAuthorisator.redirectToLoginWithError("Can't process openId return URL " + OpenIdAuthorisator.explainException(ex));
          }
        } catch (Throwable t) {
          // Aborts only a session this method opened, then rethrows: RuntimeExceptions unchanged
          // and other throwables wrapped in a RuntimeException.
          if (createdSession) {
            TransientStoreUtil.abort(t, transientSession);
          }
          if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
          } else {
            throw new RuntimeException(t);
          }
        } finally {
          // Runs on every exit, including the early returns inside the try.
          if (createdSession) {
            TransientStoreUtil.commit(transientSession);
          }
        }
      }

      return action;
    }

  }
}
