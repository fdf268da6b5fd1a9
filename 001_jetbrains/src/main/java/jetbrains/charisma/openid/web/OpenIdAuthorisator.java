/*
 * Drives the OpenID sign-in flow for the web layer. startAuthorisation discovers the provider,
 * associates with it and stores the chosen endpoint in the session under
 * "openIdDiscoveryInformation". It then returns the provider URL to redirect to, asking for email
 * and first and last name through attribute exchange. explainException turns OpenID failures into
 * user-facing text. loginIfNotBanned logs a user in unless banned, and redirectToLoginWithError
 * sends the browser back to the Login page with a stored message. Beans are looked up by name on
 * each call.
 */
package jetbrains.charisma.openid.web;

import java.net.SocketTimeoutException;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.MessageException;
import org.openid4java.message.ax.FetchRequest;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class OpenIdAuthorisator {

  public static final String EMAIL_ATTRIBUTE = "Email";
  public static final String FIRST_NAME_ATTRIBUTE = "FirstName";
  public static final String LAST_NAME_ATTRIBUTE = "LastName";
  /**
   * startAuthorisation picks between the first two of these email type URIs, depending on the
   * supplied string.
   */
  public static final String EMAIL_TYPE_URI = "http://schema.openid.net/contact/email";
  public static final String EMAIL_TYPE_URI1 = "http://axschema.org/contact/email";
  public static final String EMAIL_TYPE_URI2 = "http://openid.net/schema/contact/email";
  public static final String FIRST_NAME_TYPE_URI = "http://axschema.org/namePerson/first";
  public static final String LAST_NAME_TYPE_URI = "http://axschema.org/namePerson/last";
  protected static Log log = LogFactory.getLog(OpenIdAuthorisator.class);

  public static String startAuthorisation(String userSuppliedString, boolean isProviderURI) throws DiscoveryException, MessageException, ConsumerException {
    try {
      final ConsumerManager manager = (ConsumerManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("dnqConsumerManager");

      // perform discovery on the user-supplied identifier
      List discoveries = manager.discover(userSuppliedString);

      // attempt to associate with the OpenID provider
      // and retrieve one service endpoint for authentication
      DiscoveryInformation discovered = manager.associate(discoveries);

      // store the discovery information in the user's session for later use
      BaseApplication.setSessionField("openIdDiscoveryInformation", discovered, true);

      // A builder thread context is opened before the return URL for the "OpenIdInternal" action
      // is built. The finally block closes it on every exit, including thrown exceptions.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      // obtain a AuthRequest message to be sent to the OpenID provider
      AuthRequest authReq = manager.authenticate(discovered, UrlUtil.getDispatchActionUrl("OpenIdInternal", "", new QueryParameter[0]));

      // add attribute exchange extension
      FetchRequest fetch = FetchRequest.createFetchRequest();
      if (isProviderURI && nullSafeEquals(userSuppliedString, "https://me.yahoo.com/")) {
        fetch.addAttribute(EMAIL_ATTRIBUTE, EMAIL_TYPE_URI1, true);
      } else {
        fetch.addAttribute(EMAIL_ATTRIBUTE, EMAIL_TYPE_URI, true);
      }
      fetch.addAttribute(FIRST_NAME_ATTRIBUTE, FIRST_NAME_TYPE_URI, true);
      fetch.addAttribute(LAST_NAME_ATTRIBUTE, LAST_NAME_TYPE_URI, true);

      // attach the extension to the authentication request
      authReq.addExtension(fetch);

      // Passing true asks openid4java for a redirect URL with the request message encoded in its
      // query.
      String destUrl = authReq.getDestinationUrl(true);
      if (log.isDebugEnabled()) {
        log.debug("Computed redirect URL: " + destUrl);
      }
      return destUrl;
    } finally {
      BuilderThreadContext.close();
    }
  }

  /**
   * MessageException is tested first so it keeps its own "MessageException: " prefix instead of
   * reaching the error-code switch. Codes 1796 and 1799 go through explainTransportError, and 1803
   * gets a fixed localized message. Any other code returns just its number, so 42 becomes "42".
   * Non-OpenID exceptions return their plain message.
   */
  public static String explainException(Exception ex) {
    if (ex instanceof MessageException) {
      return "MessageException: " + ex.getMessage();
    } else if (ex instanceof OpenIDException) {
      final OpenIDException openIdEx = (OpenIDException) ex;
      final int code = openIdEx.getErrorCode();
      switch (code) {
        case 1796:
        case 1799:
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdAuthorisator._yadis_transport_{error}", new Object[]{
            explainTransportError(openIdEx)});
        case 1803:
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdAuthorisator._server_returned_invalid_META_response_Try_enabling_your_profile_to_fetch_login_info", new Object[0]);
        default:
          return Integer.toString(code);
      }
    } else {
      return ex.getMessage();
    }
  }

  /**
   * A SocketTimeoutException cause yields a localized connect-timeout hint. Any other cause falls
   * back to the exception's own message.
   */
  private static String explainTransportError(OpenIDException ex) {
    final Throwable cause = ex.getCause();
    if (cause instanceof SocketTimeoutException) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdAuthorisator.connect_timeout_Try_again", new Object[0]);
    } else {
      return ex.getMessage();
    }
  }

  /**
   * Maps the entity to its UserImpl and checks the ban flag. An unbanned user is logged in with
   * the flag true and redirected to the security navigator's after-login URL. A banned user is
   * sent to the Login page with a localized ban message.
   */
  public static ResponseAction loginIfNotBanned(Entity user) {
    UserImpl userImpl = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User"));
    if (!userImpl.isBanned(user)) {
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
      return ControllerOperations.getRedirectResponseAction(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
    } else {
      return redirectToLoginWithError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("OpenIdAuthorisator.User_has_been_banned", new Object[0]));
    }
  }

  /**
   * The session write comes first. The returned action only redirects to the Login template URI,
   * which is built with no query parameters.
   */
  public static ResponseAction redirectToLoginWithError(String error) {
    BaseApplication.setSessionField("lastLoginError", error, true);
    return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter[0]));
  }

  /**
   * Two nulls compare equal, and a null first argument against any non-null second gives false.
   * Otherwise the first argument's equals decides.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    if (o1 != null) {
      return o1.equals(o2);
    } else {
      return o1 == o2;
    }
  }

}
