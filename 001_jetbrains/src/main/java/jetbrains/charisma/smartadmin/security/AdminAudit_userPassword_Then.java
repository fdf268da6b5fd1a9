/*
 * Logs a password change, with wording that depends on whether the changed user is the current
 * resident user.
 */
package jetbrains.charisma.smartadmin.security;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_userPassword_Then implements Then {

  Rule rule;

  public AdminAudit_userPassword_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The resident may be null; nullSafeEquals then matches only if the fact is also null.
    Entity who = CurrentUserResidence.getResident();
    if (nullSafeEquals(who, DnqUtils.cast(namedFacts.get("user"), "User"))) {
      SecurityLog.info("changed password");
    } else {
      // For someone else's password, the log names that user by visible name and login through the
      // User persistent class instance.
      SecurityLog.info("changed password for user " + ((UserImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("user"), "User"), "User")).getVisibleNameWithLogin(DnqUtils.cast(namedFacts.get("user"), "User")));
    }
  }

  public Rule getRule() {
    return rule;
  }

  /**
   * Two nulls count as equal; a non-null first argument defers to its own equals.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }
}
