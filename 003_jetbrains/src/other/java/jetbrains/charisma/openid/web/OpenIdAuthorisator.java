/*
 * Drives the consumer side of an OpenID login with openid4java and turns its results into messages
 * or redirects. startAuthorisation discovers the provider for the supplied identifier, associates
 * with it, stores the discovery in the session under "openIdDiscoveryInformation", and builds an
 * authentication request that asks, by attribute exchange, for email, first name and last name; it
 * returns the provider URL to redirect to. A builder thread context is opened inside its try block
 * and closed in finally. The explain methods map exceptions to text, and loginIfNotBanned either
 * logs the user in or falls back to redirectToLoginWithError, which saves the error in the session
 * and redirects to the LoginForm template.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.Entity;

import java.net.SocketTimeoutException;
import java.util.List;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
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

    /**
     * Aliases under which the fetch request asks for each attribute; the constants below are the
     * type URIs paired with them.
     */
    public static final String EMAIL_ATTRIBUTE = "Email";
    public static final String FIRST_NAME_ATTRIBUTE = "FirstName";
    public static final String LAST_NAME_ATTRIBUTE = "LastName";
    public static final String EMAIL_TYPE_URI = "http://schema.openid.net/contact/email";
    public static final String EMAIL_TYPE_URI1 = "http://axschema.org/contact/email";
    public static final String EMAIL_TYPE_URI2 = "http://openid.net/schema/contact/email";
    public static final String FIRST_NAME_TYPE_URI = "http://axschema.org/namePerson/first";
    public static final String LAST_NAME_TYPE_URI = "http://axschema.org/namePerson/last";

    protected static Log log = LogFactory.getLog(OpenIdAuthorisator.class);

    /**
     * isProviderURI matters only together with one exact provider URI, where it switches the email
     * type URI; any failure in discovery, association or message building propagates to the
     * caller.
     */
    public static String startAuthorisation(final String userSuppliedString, final boolean isProviderURI) throws DiscoveryException, MessageException, ConsumerException {
        try {
            ConsumerManager manager = OpenIdSettingsImpl.getConsumerManager();
            List discoveries = manager.discover(userSuppliedString);
            DiscoveryInformation discovered = manager.associate(discoveries);
            BaseApplication.setSessionField("openIdDiscoveryInformation", discovered, true);
            BuilderThreadContext.initNonLocalBuilderThreadContext();

            // The second argument to authenticate is the return URL, the "OpenIdInternal" dispatch
            // action built with an empty argument.
            AuthRequest authReq = manager.authenticate(discovered, UrlUtil.getDispatchActionUrl("OpenIdInternal", ""));

            FetchRequest fetch = FetchRequest.createFetchRequest();

            //getting email in authentication response
            if (isProviderURI && ObjectUtils.equals(userSuppliedString, "https://me.yahoo.com/"))
                fetch.addAttribute(EMAIL_ATTRIBUTE, EMAIL_TYPE_URI1, true);
            else fetch.addAttribute(EMAIL_ATTRIBUTE, EMAIL_TYPE_URI, true);

            // The third argument true marks each attribute as required rather than optional.
            fetch.addAttribute(FIRST_NAME_ATTRIBUTE, FIRST_NAME_TYPE_URI, true);
            fetch.addAttribute(LAST_NAME_ATTRIBUTE, LAST_NAME_TYPE_URI, true);
            authReq.addExtension(fetch);

            // true asks for a URL that carries the request in its query string, ready for an HTTP
            // redirect.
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
     * MessageException is a subtype of OpenIDException, so it must be tested first to keep its own
     * prefix; exceptions of any other type give their plain message.
     */
    public static String explainException(Exception ex) {
        if (ex instanceof MessageException)
            return "MessageException: " + ex.getMessage();
        else if (ex instanceof OpenIDException) {
            OpenIDException openIdEx = (OpenIDException) ex;
            final int code = openIdEx.getErrorCode();
            switch (code) {
                case 1796:
                case 1799:
                    return " yadis transport " + explainTransportError(openIdEx);
                case 1803:
                    return " server returned invalid META response. Try enabling your profile to fetch login info.";
                // Unlisted codes yield just the number as text, for example 1800 gives "1800".
                default:
                    return Integer.toString(code);
            }
        } else return ex.getMessage();
    }

    public static String explainTransportError(OpenIDException ex) {
        Throwable cause = ex.getCause();
        if (cause instanceof SocketTimeoutException) {
            return "connect timeout. Try again.";
        } else
            return ex.getMessage();
    }

    /**
     * The "securityNavigator" bean is looked up once to log in and again for the after-login URL;
     * a banned user gets no login and a redirect with an error instead.
     */
    public static ResponseAction loginIfNotBanned(Entity user) {

        if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) {
            ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).login(user, true);
            return ControllerOperations.getRedirectResponseAction(((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
        } else return redirectToLoginWithError("User has been banned!");
    }

    public static ResponseAction redirectToLoginWithError(String error) {
        BaseApplication.setSessionField("lastLoginError", error, true);
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("LoginForm", ""));
    }
}
