/*
 * Action of the watchNewSuccessfulBuild rule for one "bc" fact. It casts the fact to
 * TeamcityBuildConfMapping, fetches the persistent-class instance registered for that type, and
 * calls process with the entity. Any Throwable is logged with the mapping's project name and then
 * swallowed, so a failure never propagates out of run.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TeamcityIntegration_watchNewSuccessfulBuild_Then implements Then {
  protected static Log log = LogFactory.getLog(TeamcityIntegration_watchNewSuccessfulBuild_Then.class);
  Rule rule;

  public TeamcityIntegration_watchNewSuccessfulBuild_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The lookup only works after the TeamcityBuildConfMapping class has registered itself through
    // its run method.
    try {
      ((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("bc"), "TeamcityBuildConfMapping"), "TeamcityBuildConfMapping")).
        process(DnqUtils.cast(namedFacts.get("bc"), "TeamcityBuildConfMapping"));
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        // If the mapping's project has no name, "<undefined>" is logged in its place.
        log.error("Error while processing Teamcity integration for project [" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("bc"), "TeamcityBuildConfMapping"), "project"), "name", String.class, "<undefined>") + "]", e);
      }
    }
  }


  public Rule getRule() {
    return rule;
  }
}
