/*
 * Action run for each "server" fact. If integration is not switched off and the server's enabled
 * flag is true, the server entity is handed to TeamcityServerImpl.process.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityIntegration_watchNewSuccessfulBuild_Then implements Then {

  Rule rule;

  public TeamcityIntegration_watchNewSuccessfulBuild_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The flag is read once when TeamcityServerImpl is loaded. When it is set, every scheduled run
    // does nothing.
    if (!(TeamcityServerImpl.DISABLE_TEAMCITY_INTEGRATION)) {
      // The enabled property is unboxed straight from Boolean; servers created through
      // TeamcityServerImpl start with it set to true.
      if ((Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("server"), "TeamcityServer"), "enabled", Boolean.class, null)) {
        ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("server"), "TeamcityServer"), "TeamcityServer")).process(DnqUtils.cast(namedFacts.get("server"), "TeamcityServer"));
      }
    }
  }

  public Rule getRule() {
    return rule;
  }
}
