/*
 * Appends the acting user's login to each audit message before writing it to the named log. The
 * message is built only when info logging is enabled. A missing resident gives "<system>", and
 * "<no user>" is passed as the default for the login property.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The audit trail of security-relevant changes (users, groups, roles, projects), written to its own
 * log with the login of the user who made the change.
 */
public class SecurityLog {
  private static final Log log = LogFactory.getLog("jetbrains.charisma.SecurityLog");

  private SecurityLog() {
  }

  public static void info(String message) {
    if (log.isInfoEnabled()) {
      Entity user = null;
      try {
        // Looking up the resident may throw when nothing is bound. The exception is swallowed, so
        // user stays null and the message is still logged.
        user = CurrentUserResidence.getResident();
      } catch (RuntimeException e) {
        // no user outside a request or session
      }
      // Example: a call from a background job with no resident logs "Group removed [by <system>]".
      String login = (EntityOperations.equals(user, null) ? "<system>" : (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
      log.info(message + " [by " + login + "]");
    }
  }
}
