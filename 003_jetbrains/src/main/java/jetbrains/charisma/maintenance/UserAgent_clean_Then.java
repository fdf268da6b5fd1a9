/*
 * Carries out the clean rule's action by deleting each matched UserAgent entity.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserAgent_clean_Then implements Then {

  Rule rule;

  public UserAgent_clean_Then(final Rule rule) {
    this.rule = rule;
  }

  public void run(final Map<String, Object> namedFacts, final WorkingMemory workingMemory) {
    // The key "ua" must match UserAgent_clean_OnScheduleWhen.getFactName. The value is cast to the
    // UserAgent type before EntityOperations.remove deletes it.
    EntityOperations.remove(DnqUtils.cast(namedFacts.get("ua"), "UserAgent"));
  }

  public Rule getRule() {
    return rule;
  }
}
