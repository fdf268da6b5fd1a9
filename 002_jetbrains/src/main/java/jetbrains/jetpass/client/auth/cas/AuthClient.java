/*
 * Builds CAS endpoint URLs under a base address and performs ticket exchanges against them. Every
 * URL comes from getUrl, which needs setBaseURL to have run. The no-argument constructor sets
 * neither the base nor the timeouts, so such an instance throws on its first URL until setBaseURL
 * is called, and its timeouts stay 0. login chains three calls: it posts credentials to the ticket
 * endpoint and reads the Location header, posts to that address for a service ticket, then hands
 * the ticket to validate, which fetches serviceValidate and parses the XML reply. All requests go
 * through Request with this client's two timeouts.
 */
package jetbrains.jetpass.client.auth.cas;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class AuthClient {

  /**
   * Base address joined with the fixed CAS path; null until setBaseURL runs.
   */
  private String authServiceURL;

  private int myConnectTimeout;

  private int myReadTimeout;

  public AuthClient() {
  }

  public AuthClient(URL baseURL) {
    this(baseURL.toString());
  }

  public AuthClient(String baseURL) {
    setBaseURL(baseURL);
    // Both timeouts are in milliseconds, as HttpURLConnection takes them, so this constructor
    // defaults each to 10 seconds.
    setConnectTimeout(10000);
    setReadTimeout(10000);
  }

  public void setBaseURL(String baseURL) {
    if (baseURL.length() > 0 && baseURL.endsWith("/")) {
      baseURL = baseURL.substring(0, baseURL.length() - 1);
    }
    this.authServiceURL = baseURL + "/api/rest/cas";
  }

  public URL getLoginUrl(String service, boolean renew, boolean gateway) {
    return getLoginUrl(service, renew, gateway, null);
  }

  public URL getLoginUrl(String service, boolean renew, boolean gateway, String message) {
    // LinkedHashMap keeps insertion order, so service is always the first query parameter.
    Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    queryParameters.put("service", service);
    if (renew) {
      queryParameters.put("renew", "true");
    }
    if (gateway) {
      queryParameters.put("gateway", "true");
    }
    // An empty message is treated like null and left out of the URL.
    if (message != null && message.length() > 0) {
      queryParameters.put("message", message);
    }
    return getUrl("login", queryParameters);
  }

  public URL getLogoutUrl(String service, String backURL) {
    return getLogoutUrl(service, backURL, false);
  }

  public URL getLogoutUrl(String service, String backURL, boolean gateway) {
    Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    queryParameters.put("service", service);
    // The return address is sent as the url parameter, and only when it is non-empty.
    if (backURL != null && backURL.length() > 0) {
      queryParameters.put("url", backURL);
    }
    if (gateway) {
      queryParameters.put("gateway", "true");
    }
    return getUrl("logout", queryParameters);
  }


  public URL getRegisterUrl(String service) {
    Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    queryParameters.put("service", service);
    queryParameters.put("renew", "true");
    return getUrl("register", queryParameters);
  }

  /**
   * Feeds the first step of login, whose response must be 201 Created with a Location header.
   */
  private URL getNonInteractiveLoginUrl(String service, String username, String password) {
    Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    queryParameters.put("service", service);
    queryParameters.put("username", username);
    queryParameters.put("password", password);
    return getUrl("ticket", queryParameters);
  }

  private URL getValidateUrl(String service, String ticket) {
    Map<String, String> queryParameters = new LinkedHashMap<String, String>();
    queryParameters.put("service", service);
    queryParameters.put("ticket", ticket);
    return getUrl("serviceValidate", queryParameters);
  }

  public String validate(String service, String ticket) throws ServiceTicketValidationException {
    try {
      // The anonymous Request parses the body inside onConnect, while the connection is still
      // open, because Request.get disconnects as soon as onConnect returns.
      CASValidationHandler handler = new Request<CASValidationHandler>(getValidateUrl(service, ticket), getConnectTimeout(), getReadTimeout()) {
        public CASValidationHandler onConnect(HttpURLConnection connection) throws IOException {
          CASValidationHandler h = new CASValidationHandler();
          final InputStream inputStream = connection.getInputStream();
          try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities in the server response
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            // The handler receives the SAX events; its user id and error message are read only
            // after get returns.
            saxParser.parse(inputStream, h);
          } catch (Exception ex) {
            // Parser failures are wrapped unchecked, so the outer catch rethrows them as they are
            // rather than as ServiceTicketValidationException.
            throw new RuntimeException(ex);
          } finally {
            // Closed in finally so a failed parse does not leave the stream open.
            inputStream.close();
          }
          return h;
        }
      }.get();
      // When the handler reports no user id, its error message becomes the exception text.
      if (handler.getUserId() == null) {
        throw new ServiceTicketValidationException(handler.getErrorMessage());
      }
      return handler.getUserId();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Only checked failures, such as an IOException from the connection, are wrapped here.
      throw new ServiceTicketValidationException("Can't validate CAS ticket", e);
    }
  }

  public String login(String service, String username, String password) throws ServiceTicketValidationException {
    URL nonInteractiveLoginURL = getNonInteractiveLoginUrl(service, username, password);

    // Exchange credentials for a ticket granting ticket url
    try {
      String ticketUrl = new Request<String>(nonInteractiveLoginURL, getConnectTimeout(), getReadTimeout()) {
        public String onConnect(HttpURLConnection connection) throws IOException {
          // Any status other than 201 Created stops the login with an unchecked exception carrying
          // the response body, which the IOException handler below does not catch.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
            throw new RuntimeException("Can't get ticket granting ticket: " + responseToString(connection));
          }
          // The Location header holds the ticket granting ticket address used in the next step.
          return connection.getHeaderField("Location");
        }
      }.post();

      // Exchange the ticket granting ticket url for a service ticket
      String serviceTicket = new Request<String>(toURL(ticketUrl), getConnectTimeout(), getReadTimeout()) {
        public String onConnect(HttpURLConnection connection) throws IOException {
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("Can't get service ticket: " + responseToString(connection));
          }
          // The whole body, decoded as UTF-8, is taken as the service ticket without trimming.
          return responseToString(connection);
        }
      }.post();

      // The same service value from the first step is reused for validation, which returns the
      // user id or throws.
      return validate(service, serviceTicket);

    } catch (IOException e) {
      // I/O failures of either POST are reported with the user name; I/O failures inside validate
      // are already wrapped there.
      throw new ServiceTicketValidationException("Failed to login user " + username, e);
    }
  }


  private URL getUrl(String path, Map<String, String> queryParameters) {
    // Also reached when the no-argument constructor was used and setBaseURL was never called.
    if (authServiceURL == null || authServiceURL.length() == 0) {
      throw new IllegalStateException("HUB base URL is not defined");
    }
    StringBuilder builder = new StringBuilder();
    builder.append(authServiceURL).append("/");
    builder.append(path);
    boolean first = true;
    for (String name : queryParameters.keySet()) {
      if (first) {
        first = false;
        builder.append('?');
      } else {
        builder.append('&');
      }
      String value = queryParameters.get(name);
      if (value != null) {
        value = encode(value);
      }
      builder.append(encode(name)).append('=').append(value);
    }
    return toURL(builder.toString());

  }

  public int getConnectTimeout() {
    return myConnectTimeout;
  }

  public void setConnectTimeout(int value) {
    this.myConnectTimeout = value;
  }

  public int getReadTimeout() {
    return myReadTimeout;
  }

  public void setReadTimeout(int value) {
    this.myReadTimeout = value;
  }

  private static URL toURL(String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      // Malformed addresses surface as unchecked exceptions, so callers need no
      // MalformedURLException handling.
      throw new RuntimeException(e);
    }
  }

  /**
   * URL-encode a string using UTF-8
   *
   * @param value value to be encoded
   * @return encoded string
   * @throws RuntimeException if encoding is unsupported
   */
  public static String encode(final String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
