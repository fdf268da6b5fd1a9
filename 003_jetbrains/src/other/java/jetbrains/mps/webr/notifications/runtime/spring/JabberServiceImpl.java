/*
 * Delivers Jabber messages over one shared XMPP connection that is configured through setters and
 * used from tasks handed to a TaskExecutor. send() queues one task per user. Each task skips users
 * who are not whitelisted while debug mode is on, then calls the synchronized getConnection().
 * That method connects and logs in again whenever the connection is missing, closed or
 * unauthenticated.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.List;

import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.springframework.core.task.TaskExecutor;

public class JabberServiceImpl implements JabberService {
  private static Log log = LogFactory.getLog(JabberServiceImpl.class);

  private XMPPConnection myConnection;
  private TaskExecutor myTaskExecutor;
  private String myHost;
  private String myService;
  private int myPort;
  private String myUser;
  private String myPassword;
  private boolean myDebugMode = true;
  private List<String> myDebugModeJabber;

  /**
   * If the first login fails, the connection is dropped, a new one is opened, SASL is disabled on
   * the shared configuration and login is tried once more; an XMPPException from that retry
   * becomes a RuntimeException.
   */
  public synchronized XMPPConnection getConnection() {
    try {
      if (myConnection == null || !myConnection.isConnected() || !myConnection.isAuthenticated()) {
        ConnectionConfiguration config = new ConnectionConfiguration(myHost, myPort, myService);
        myConnection = new XMPPConnection(config);
        myConnection.connect();
        if (myConnection.isConnected()) {
          try {
            login();
          } catch (Exception e) {
            disconnect();
            myConnection = new XMPPConnection(config);
            myConnection.connect();
            config.setSASLAuthenticationEnabled(false);
            login();
          }
        }
      }
    } catch (XMPPException e) {
      throw new RuntimeException(e);
    }
    return myConnection;
  }

  private void login() throws XMPPException {
    myConnection.login(myUser, myPassword);
  }

  /**
   * Errors while disconnecting are ignored, and the thread always pauses 200 ms afterwards, even
   * when there was no connection.
   */
  private void disconnect() {
    try {
      try {
        if (myConnection != null) {
          myConnection.disconnect();
        }
      } catch (Exception e) {
        // ignore
      }
    } finally {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
      }
    }
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    myTaskExecutor = taskExecutor;
  }

  /**
   * Only the text "false", in any case, turns debug mode off; null or any other value keeps it on.
   */
  public void setDebugMode(String debugMode) {
    myDebugMode =  !"false".equalsIgnoreCase(debugMode);
  }

  public void setDebugModeJabber(List<String> debugModeJabber) {
    myDebugModeJabber = debugModeJabber;
  }

  public void send(String[] usersIds, String message) {
    for (String userId : usersIds) {
      send(userId, message);
    }
  }

  public void send(final String userId, final String message) {
    myTaskExecutor.execute(new Runnable() {
      public void run() {
        // In debug mode a message goes out only to ids listed in myDebugModeJabber; with no list
        // set, nothing is sent.
        if (myDebugMode && (myDebugModeJabber == null || !myDebugModeJabber.contains(userId))) {
          if (log.isDebugEnabled()) {
            log.debug("Don't send jabber to " + userId + " in debug mode");
          }
          return;
        }
        if (log.isDebugEnabled()) {
          log.debug("Send jabber notification to [" + userId + "]");
        }
        try {
          Roster roster = getConnection().getRoster();
          // Adds the recipient to the roster, named by its own id and in no groups, if it is not
          // there yet.
          if (roster.getEntry(userId) == null) {
            roster.createEntry(userId, userId, new String[0]);
          }
          Chat chat = getConnection().getChatManager().createChat(userId, null);
          chat.sendMessage(PlainTextUtil.toPlainText(message));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * The XMPP service name defaults to the host, except that talk.google.com maps to the gmail.com
   * service.
   */
  public void setHost(final String host) {
    myHost = host;
    myService = host;
    if ("talk.google.com".equals(myService)) {
      myService = "gmail.com";
    }
  }

  public void setPort(int port) {
    myPort = port;
  }

  public void setUser(final String user) {
    myUser = user;
  }

  public void setPassword(final String password) {
    myPassword = password;
  }
}
