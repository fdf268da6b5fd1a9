/*
 * Starts a Vysper XMPP server on a given port with its accounts held in memory, using a JKS
 * keystore that keytool creates on the first run and later runs reuse. connect signs a Smack
 * client in against that server with the same name-as-password rule that start uses for its
 * accounts.
 */
package jetbrains.youtrack.notifications;

import java.io.File;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/**
 * A local XMPP server (Vysper, domain 127.0.0.1, on loopback) with accounts whose passwords are
 * their names, and a smack client for them. Its TLS key is made for the run with the JDK's keytool.
 * Test helper.
 */
public final class XmppServer {
  private XmppServer() {
  }

  public static XMPPServer start(int port, String... accounts) throws Exception {
    // Kept under target and reused while it exists; the store and key password "xmpp-tls" must
    // match the one given to setTLSCertificateInfo below.
    File keys = new File("target/xmpp-tls.jks");
    if (!keys.exists()) {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-keystore", keys.getPath(), "-storepass", "xmpp-tls", "-keypass", "xmpp-tls", "-storetype", "JKS").inheritIO().start();
      // waitFor blocks until keytool finishes; any nonzero exit stops the start before the server
      // is built without its key.
      if (keytool.waitFor() != 0) {
        throw new IllegalStateException("keytool failed");
      }
    }
    XMPPServer server = new XMPPServer("127.0.0.1");
    TCPEndpoint endpoint = new TCPEndpoint();
    endpoint.setPort(port);
    server.addEndpoint(endpoint);
    MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
    // The account manager comes from the same registry the server is given, so the users added
    // here are the ones it authenticates.
    AccountManagement accountManagement = (AccountManagement) storage.retrieve(AccountManagement.class);
    for (String account : accounts) {
      accountManagement.addUser(EntityImpl.parseUnchecked(account + "@127.0.0.1"), account);
    }
    server.setStorageProviderRegistry(storage);
    server.setTLSCertificateInfo(keys, "xmpp-tls");
    server.start();
    return server;
  }

  public static XMPPConnection connect(int port, String account) throws Exception {
    // a loaded machine may take long over the TLS handshake (seen: 15 s)
    SmackConfiguration.setPacketReplyTimeout(30000);
    // Host, port and service name all point to the local server's domain; the reply timeout set
    // above applies to every Smack connection in the JVM.
    XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port, "127.0.0.1"));
    connection.connect();
    connection.login(account, account);
    return connection;
  }
}
