/*
 * Sends XMPP chat messages through Smack, each send running as a task on a Spring TaskExecutor.
 * One XMPPConnection is shared and built lazily by the synchronized getConnection, which logs in
 * and registers the packet listeners. Every connection setter that changes a value disconnects, so
 * the next send reconnects with the new settings. A send adds unknown users to the roster and
 * resends a subscription request, throttled per user, for entries without a mutual subscription.
 * It then opens a chat and sends the message. Debug mode, on by default, blocks ids outside an
 * allow list.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.springframework.core.task.TaskExecutor;

public class JabberServiceImpl implements JabberService {
  /**
   * Public so that JabberSendAdapter logs through the same logger.
   */
  public static Log log = LogFactory.getLog(JabberServiceImpl.class);
  private static final long RE_REQUEST_AUTH_TIMEOUT = 60000; //1 min

  private XMPPConnection myConnection;
  private TaskExecutor myTaskExecutor;

  private String myHost;
  private String myService;
  private int myPort;
  private String myUser;
  private String myPassword;
  /**
   * Starts true, so only ids in myDebugModeJabber get messages until setDebugMode("false") is
   * called.
   */
  private boolean myDebugMode = true;
  /**
   * Keyed by lower-cased user id; holds when a roster entry was created or a subscription request
   * last sent, for reRequestAuth's throttle.
   */
  private Map<String, Long> rosterEntryRegistrationTime = new ConcurrentHashMap<String, Long>();
  /**
   * Ids still allowed to receive messages in debug mode; null allows none.
   */
  private List<String> myDebugModeJabber;

  private Collection<MyJabberPacketListener> myPacketListeners;

  /**
   * Synchronized so concurrent send tasks share one connection instead of building several. A
   * connection is rebuilt when it is absent, disconnected or unauthenticated. If login fails, a
   * fresh connection is made and login is retried after SASL is disabled in the shared config.
   * XMPP errors are rethrown unchecked and reach the send listener as errors.
   */
  public synchronized
  XMPPConnection getConnection() {
    try {
      if (myConnection == null || !myConnection.isConnected() || !myConnection.isAuthenticated()) {
        final ConnectionConfiguration config = new ConnectionConfiguration(myHost, myPort, myService);
        myConnection = new XMPPConnection(config);
        myConnection.connect();
        if (myConnection.isConnected()) {
          //   Trying to login
          try {
            login();
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Error on SASL authentication ", e);
            }
            // retry without SASL authentication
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

  private void resetConnection() {
    disconnect();
  }

  private void login() throws XMPPException {
    myConnection.login(myUser, myPassword);
    // Add the listener.
    if (getPacketListeners() != null) {
      for (MyJabberPacketListener listener : CollectionSequence.fromCollection(getPacketListeners())) {
        myConnection.addPacketListener(listener, listener.getFilter());
      }
    }
  }

  /**
   * Errors while closing are ignored; the field is cleared regardless, so getConnection builds a
   * new connection next time.
   */
  private void disconnect() {
    if (myConnection != null) {
      try {
        myConnection.disconnect();
      } catch (Exception e) {
        // pass
      } finally {
        myConnection = null;
      }
    }
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    myTaskExecutor = taskExecutor;
  }

  /**
   * Only "false", in any letter case, turns debug mode off; null or any other value keeps it on.
   */
  public void setDebugMode(String debugMode) {
    myDebugMode = !"false".equalsIgnoreCase(debugMode);
  }

  public void setDebugModeJabber(List<String> debugModeJabber) {
    myDebugModeJabber = debugModeJabber;
  }

  /**
   * Each id becomes its own task, so each outcome is reported separately and one failure does not
   * stop the others.
   */
  public void send(String[] userIds, String message) {
    for (String userId : userIds) {
      this.send(userId, message);
    }
  }

  public void send(String[] userIds, String message, MessageSendListener listener) {
    for (String userId : userIds) {
      this.send(userId, message, listener);
    }
  }

  public void send(String userId, String message) {
    this.send(userId, message, new JabberSendAdapter());
  }

  public void send(final String userId, final String message, final MessageSendListener listener) {
    myTaskExecutor.execute(new Runnable() {
      public void run() {
        // In debug mode the send is reported to the listener as an error unless the id is in
        // myDebugModeJabber; errors inside the task also go to the listener, not the caller.
        if (myDebugMode && (myDebugModeJabber == null || !myDebugModeJabber.contains(userId))) {
          listener.error(new RuntimeException("Don't send jabber to " + userId + " in debug mode"));
        } else {
          try {
            Roster roster = getConnection().getRoster();
            RosterEntry entry;
            // A new roster entry is created and its time recorded, so reRequestAuth skips this id
            // for the next minute.
            if ((entry = roster.getEntry(userId)) == null) {
              roster.createEntry(userId, userId, new String[0]);
              rosterEntryRegistrationTime.put(userId.toLowerCase(), System.currentTimeMillis());
            } else if (entry.getStatus() == null && RosterPacket.ItemType.both != entry.getType()) {
              // Known entries with no status and no mutual subscription get the subscription
              // request again, subject to the throttle.
              reRequestAuth(userId);
            }

            Chat chat = getConnection().getChatManager().createChat(userId, null);
            chat.sendMessage(PlainTextUtil.toPlainText(message));
            listener.ok(new String[]{userId});
          } catch (Exception e) {
            listener.error(e);
          }
        }
      }
    });
  }

  /**
   * Sends a subscribe presence when no time is recorded for the id or the recorded one is older
   * than RE_REQUEST_AUTH_TIMEOUT, then records now. Example: recorded at t=0, a call at t=30000 is
   * skipped and the first call after t=60000 resends.
   */
  private void reRequestAuth(String userId) {
    Long entryCreationTime = rosterEntryRegistrationTime.get(userId.toLowerCase());
    if (entryCreationTime == null || System.currentTimeMillis() - entryCreationTime > RE_REQUEST_AUTH_TIMEOUT) {
      log.info("Resending auth request to user " + userId);

      rosterEntryRegistrationTime.put(userId.toLowerCase(), System.currentTimeMillis());
      Presence presencePacket = new Presence(Presence.Type.subscribe);
      presencePacket.setTo(userId);
      getConnection().sendPacket(presencePacket);
    }
  }

  public void setHost(String host) {
    // Also sets the service name, mapping talk.google.com to gmail.com. Whichever of setHost and
    // setService runs last decides myService.
    if (notEqualHost(host, myHost)) {
      myHost = host;
      myService = host;
      if ("talk.google.com".equals(myService)) {
        myService = "gmail.com";
      }
      resetConnection();
    }
  }


  public void setService(String serviceName) {
    if (notEqualService(serviceName, myService)) {
      myService = serviceName;
      resetConnection();
    }
  }

  public void setPort(int port) {
    // myPort starts at 0, so setPort(0) on a fresh instance changes nothing and does not reset.
    if (notEqualPort(port, myPort)) {
      myPort = port;
      resetConnection();
    }
  }

  public void setUser(String user) {
    if (notEqualUser(user, myUser)) {
      myUser = user;
      resetConnection();
    }
  }

  public void setPassword(String password) {
    if (notEqualPassword(password, myPassword)) {
      myPassword = password;
      resetConnection();
    }
  }

  public Collection<MyJabberPacketListener> getPacketListeners() {
    return this.myPacketListeners;
  }

  public void setPacketListeners(Collection<MyJabberPacketListener> value) {
    this.myPacketListeners = value;
  }

  /**
   * Null-safe inequality: two nulls count as equal, and a null differs from a non-null. The other
   * notEqual helpers use the same logic.
   */
  private static boolean notEqualHost(Object a, Object b) {
    // a & b - String types
    return a != null ? !a.equals(b) : a != b;
  }

  private static boolean notEqualService(Object a, Object b) {
    // a & b - String types
    return a != null ? !a.equals(b) : a != b;
  }

  private static boolean notEqualPort(Object a, Object b) {
    // a & b - boxed int values
    return a != null ? !a.equals(b) : a != b;
  }

  private static boolean notEqualUser(Object a, Object b) {
    // a & b - String types
    return a != null ? !a.equals(b) : a != b;
  }

  private static boolean notEqualPassword(Object a, Object b) {
    // a & b - String types
    return a != null ? !a.equals(b) : a != b;
  }
}
