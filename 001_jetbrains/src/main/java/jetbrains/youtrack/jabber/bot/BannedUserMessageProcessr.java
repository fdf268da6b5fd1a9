/*
 * Stops processing for a banned sender. If the current user is banned, it replies with
 * USER_IS_BANNED_MESSAGE filled with that user's jabber account name and returns true, which ends
 * the processor chain; otherwise it returns false and the next processor gets the message.
 */
package jetbrains.youtrack.jabber.bot;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BannedUserMessageProcessr implements IMessageProcessor {
  public BannedUserMessageProcessr() {
  }

  public static final String USER_IS_BANNED_MESSAGE = "User with jabber account '%s' is banned. Cannot process request.";

  public boolean tryProcess(String message) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isBanned(CurrentUserResidence.getResident())) {
      ((JabberMessageListener) ServiceLocator.getBean("jabberListener")).sendMessageToUser(String.format(USER_IS_BANNED_MESSAGE, PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "jabberAccountName", String.class, null)));
      return true;
    }
    return false;
  }
}
