/*
 * Builds the localized constraint-error report for TeamCity change entities. Each change is mapped
 * to the issue it links to, and the result is passed to the inherited adjustable issue report
 * builder.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.ConstraintsErrorMessageUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityConstraintErrorMessageUtil extends ConstraintsErrorMessageUtil {

  /**
   * The private constructor means the class is used only through its static method.
   */
  private TeamcityConstraintErrorMessageUtil() {
  }

  public static String createReportAboutTeamcityChanges(Iterable<Entity> teamcityChanges, boolean hasMore) {
    final String linkDescrition = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityConstraintErrorMessageUtil.author_of_teamcity_changes_attached_to", new Object[0]);
    // Each element is cast to TeamcityChange, and its to-one "issue" link is returned, so the
    // report lists issues rather than the changes themselves.
    final _FunctionTypes._return_P1_E0<? extends Entity, ? super Entity> getIssue = new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      public Entity invoke(Entity entity) {
        Entity change = DnqUtils.cast(entity, "TeamcityChange");
        return AssociationSemantics.getToOne(change, "issue");
      }
    };
    // The hasMore flag is passed through unchanged, together with the localized link description.
    return createAdjustableReportAboutIssues(linkDescrition, getIssue, teamcityChanges, hasMore);
  }
}
