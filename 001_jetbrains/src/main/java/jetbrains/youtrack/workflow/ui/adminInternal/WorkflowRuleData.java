/*
 * Carries a workflow rule's name, script text and entity for the internal editing pages.
 */
package jetbrains.youtrack.workflow.ui.adminInternal;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class WorkflowRuleData {
  public Entity rule;
  public String name;
  public String script;

  public WorkflowRuleData(Entity rule) {
    // A null rule means a new one: only a localized default name is set, and rule and script stay
    // null; otherwise the script is read from the rule's blob as text.
    if (EntityOperations.equals(rule, null)) {
      name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowRuleData.New_Rule");
    } else {
      this.rule = rule;
      name = (String) PrimitiveAssociationSemantics.get(rule, "name", String.class, null);
      script = PrimitiveAssociationSemantics.getBlobAsString(rule, "script");
    }
  }
}
