/*
 * Wraps one HTTP call to a fixed URL. post or get opens the connection, applies the two timeouts
 * and the method, lets beforeConnect adjust it, connects, and hands the open connection to the
 * subclass's onConnect, whose return value becomes the call's result. The connection is always
 * disconnected after onConnect, whether it returns or throws, so onConnect must read everything it
 * needs before returning. Each call opens a fresh connection.
 */
package jetbrains.jetpass.client.auth.cas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public abstract class Request<T> {
  private static final HostnameVerifier ALLOW_ALL_HOSTS_VERIFIER = new HostnameVerifier() {
    public boolean verify(String hostname, SSLSession session) {
      return true;
    }
  };

  private static final SSLContext TRUST_ALL_CERTS_CONTEXT; 
  static {
    try {
      SSLContext trustAllContext = SSLContext.getInstance("SSLv3");
      //noinspection NullableProblems
      trustAllContext.init(null, new TrustManager[] {
           new X509TrustManager() {
             public void checkClientTrusted(X509Certificate[] cert, String str) throws CertificateException {
               //trust all 
             }

             public void checkServerTrusted(X509Certificate[] cert, String str) throws CertificateException {
               //trust all
             }

             public X509Certificate[] getAcceptedIssuers() { return null; }
           }}, new SecureRandom());
      TRUST_ALL_CERTS_CONTEXT = trustAllContext;
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException(ex);
    }
  }

  private URL url;
  private int connectTimeout;
  private int readTimeout;

  public Request(URL url, int connectTimeout, int readTimeout) {
    this.url = url;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
  }

  public T post() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setRequestMethod("POST");
    // The content type is set even though this method writes no request body.
    connection.setRequestProperty("Content-Type", "application/json");

    // Runs before connect so that its changes apply to this connection.
    beforeConnect(connection);
    connection.connect();

    try {
      return onConnect(connection);
    } finally {
      connection.disconnect();
    }
  }

  public T get() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setRequestMethod("GET");

    beforeConnect(connection);
    connection.connect();

    try {
      return onConnect(connection);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * For HTTPS connections, installs the JVM-wide default hostname verifier and socket factory, and
   * leaves plain HTTP connections untouched; subclasses may override this hook.
   */
  public void beforeConnect(HttpURLConnection connection) {
    if (connection instanceof HttpsURLConnection) {
      final HttpsURLConnection https = (HttpsURLConnection) connection;
      https.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
      https.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
    }
  }

  /**
   * Called with the connection already open; it may read the status, headers and body, and its
   * result or exception passes straight out of post or get.
   */
  public abstract T onConnect(HttpURLConnection connection) throws IOException;

  protected static String responseToString(HttpURLConnection connection) throws IOException {
    InputStream is = connection.getInputStream();
    StringBuilder builder = new StringBuilder();
    // The body is always decoded as UTF-8, whatever charset the response declares.
    InputStreamReader reader = new InputStreamReader(is, "UTF-8");
    char[] buffer = new char[4096];
    int size;
    // Reads in 4096-character chunks until read returns -1; the stream is released by the caller's
    // disconnect.
    while ((size = reader.read(buffer)) >= 0) {
      builder.append(buffer, 0, size);
    }
    return builder.toString();
  }

}
