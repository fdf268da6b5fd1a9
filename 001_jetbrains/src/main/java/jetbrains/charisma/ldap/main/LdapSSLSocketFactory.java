/*
 * Builds an SSL socket factory from the SSL key linked to the LDAP server settings bean and hands
 * every cipher-suite and socket request to it unchanged. The key is read once, in the constructor,
 * and getDefault() creates a fresh instance on each call, so each caller gets a context built from
 * the key set at that moment.
 */
package jetbrains.charisma.ldap.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ssl.core.SSLContextFactory;

/**
 * The socket factory JNDI uses for ldaps:// URLs: trusts the JVM defaults and the trust storage,
 * and presents the SSL key chosen in the LDAP server settings. JNDI makes it through getDefault()
 * on the thread that opens the connection.
 */
public class LdapSSLSocketFactory extends SSLSocketFactory {
  /**
   * Built from the settings' key once per instance; every override below forwards to it, so
   * changing how sockets are made means changing the context, not these methods.
   */
  private final SSLSocketFactory delegate;

  public LdapSSLSocketFactory() {
    Entity key = AssociationSemantics.getToOne((Entity) ServiceLocator.getBean("ldapServerSettings"), "sslKey");
    delegate = SSLContextFactory.createSSLContext(key).getSocketFactory();
  }

  /**
   * Hides SSLSocketFactory.getDefault(); returning a new instance each time means a changed sslKey
   * is picked up by the next caller.
   */
  public static SocketFactory getDefault() {
    return new LdapSSLSocketFactory();
  }

  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  public Socket createSocket() throws IOException {
    return delegate.createSocket();
  }

  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return delegate.createSocket(socket, host, port, autoClose);
  }

  public Socket createSocket(String host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return delegate.createSocket(host, port, localHost, localPort);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return delegate.createSocket(address, port, localAddress, localPort);
  }
}
