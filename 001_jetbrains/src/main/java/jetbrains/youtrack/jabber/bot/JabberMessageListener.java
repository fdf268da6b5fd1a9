/*
 * Receives chat messages, maps the sender to exactly one user, and runs the configured message
 * processors for that user inside a transient session of their own. onMessageReceived resolves the
 * user and sets them as a temporary principal. processMessage suspends any outer session, checks
 * that the bot is enabled, and offers the trimmed text to each processor in order until one
 * returns true. Processors reply through sendMessageToUser, and onIssueNotificationSent records
 * the last notified issue in the user's bot state.
 */
package jetbrains.youtrack.jabber.bot;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jabber.persistence.JabberBotStateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.packet.Message;
import org.joda.time.Period;

public class JabberMessageListener {
  public static final long MAX_NEAR_NOTIFICATION_INTERVAL = DateTimeOperations.convert(Period.seconds(1));
  public static final long MAX_TIME_AFTER_LAST_NOTIFICATION = DateTimeOperations.convert(Period.minutes(5));
  public static final long MIX_TIME_AFTER_LAST_NOTIFICATION = DateTimeOperations.convert(Period.seconds(1));

  public static final long MIN_TIME_TO_IGNORE_ISSUE_ID_CHANGE = DateTimeOperations.convert(Period.seconds(10));

  public static final String PROMOTION = "You can apply a command to an issue by replying to this notification.<br/>Type /help for more details.";

  public static final String GET_HELP_MESSAGE = "To view help, type /help or /?";

  /**
   * Cap on the number of completions listed in a parse-error reply.
   */
  public static final int MAX_SUGGESTIONS = 10;

  protected static Log log = LogFactory.getLog(JabberMessageListener.class);

  public static String getHelpMessage() {
    return GET_HELP_MESSAGE;
  }

  public void onIssueNotificationSent(Entity user, Entity issue) {
    // The issue is recorded only while enableJabberBot is set in the notifications configuration.
    if ((boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabberBot",
            Boolean.class, null)){
      ((JabberBotStateImpl) DnqUtils.getPersistentClassInstance(JabberBotStateImpl.getState(user), "JabberBotState")).setLastNotificationIssue(issue, JabberBotStateImpl.getState(user));
    }
  }

  public void onMessageReceived(Message message) {
    try {
      // Drops the resource part of the sender address: "user@host/phone" becomes "user@host".
      String userJabberAccount = message.getFrom().replaceFirst("/.*", "");
      // Messages from the bot's own account, compared case-insensitively, are dropped, so the bot
      // does not answer itself.
      if (userJabberAccount.equalsIgnoreCase(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "jabberLogin", String.class, null))) {
        if (log.isErrorEnabled()) {
          log.error("User has same jabber account with system jabber account.Aborting...");
        }
        return;
      }
      // Exactly one user must own the account. Zero or several matches get an error reply sent
      // straight to the raw address, because the principal is set only afterwards.
      final Iterator<Entity> userIterator = Sequence.fromIterable(
              QueryOperations.query(null, "User", new PropertyEqual("jabberAccountName", userJabberAccount))).iterator();

      if (!userIterator.hasNext()) {
        ((JabberService) ServiceLocator.getBean("jabberService")).send(userJabberAccount, "Cannot apply command: Cannot find user with that jabber account " + userJabberAccount);
        return;
      }
      final Entity user = userIterator.next();

      if (userIterator.hasNext()) {
        ((JabberService) ServiceLocator.getBean("jabberService")).send(userJabberAccount, "Cannot apply command: We found more than one user with the same jabber ID " + userJabberAccount + ".<br/>Ask an admin to merge these accounts or set unique jabber IDs for them.");
        return;
      }
      try {
        // temporarily set the found user as principal
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
        // Processing runs only while this principal is set; the finally block unsets it even when
        // processing throws.
        processMessage(message.getBody());
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Throwable ex) {
      // Every failure is logged and swallowed, so the sender gets no reply for it.
      if (log.isErrorEnabled()) {
        log.error("Problems with message send", ex);
      }
    }
  }
  /**
   * Runs the processors in a transient session of their own; a session that is already current is
   * suspended first and resumed in the outer finally.
   */
  private void processMessage(String message) {
    TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
    if (superSession != null) {
      TransientStoreUtil.suspend(superSession);
    }
    try {
      TransientStoreSession transientSession = DnqUtils.beginTransientSession();
      try {
        // The message is trimmed so that exact matches such as "/help" still work when the text
        // has surrounding spaces.
        message = message == null ? null : message.trim();
        if (!((boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabberBot", Boolean.class, null))
                ) {
          sendMessageToUser("Jabber Bot is disabled. If you want to use it, go to settings and check 'Enable Jabber Bot'. Alternatively, ask your administrator to do it if you don't have the required permissions.");
          return;
        }

        // The order of the configured list decides priority. The first processor that returns true
        // ends the loop; one that throws is reported to the user and logged, and then the next
        // processor gets the message.
        for (IMessageProcessor processor : ListSequence.fromList(getProcessors())) {
          try {
            if (processor.tryProcess(message)) {
              return;
            }
          } catch (Throwable t) {
            sendMessageToUser("Got an exception, processing your request.");
            if (log.isErrorEnabled()) {
              log.error("Problems in jabber bot", t);
            }
          }
        }
      } catch (Throwable ex) {
        TransientStoreUtil.abort(ex, transientSession);
        throw new RuntimeException("Actual throws is inside about.");
      } finally {
        // Commits the session on each exit, including the early returns above.
        TransientStoreUtil.commit(transientSession);
      }
    } finally {
      if (superSession != null) {
        DnqUtils.resumeTransientSession(superSession);
      }
    }
  }

  public String commandToString(ICommand command) {
    return PlainTextUtil.toPlainText(command.getCommandExecutor().getPresentation(), false);
  }

  /**
   * Sends to the jabberAccountName of the current resident, not to the sender address of the
   * incoming message.
   */
  void sendMessageToUser(String message) {
    ((JabberService) ServiceLocator.getBean("jabberService")).send((String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "jabberAccountName", String.class, null), message);
  }

  private List<MessageSplitter> mySplitters;

  public List<MessageSplitter> getSplitters() {
    return mySplitters;
  }

  public void setSplitters(List<MessageSplitter> value) {
    this.mySplitters = value;
  }

  /**
   * The order of this list matters; see processMessage.
   */
  private List<IMessageProcessor> myProcessors;

  public List<IMessageProcessor> getProcessors() {
    return myProcessors;
  }

  public void setProcessors(List<IMessageProcessor> value) {
    this.myProcessors = value;
  }

}
