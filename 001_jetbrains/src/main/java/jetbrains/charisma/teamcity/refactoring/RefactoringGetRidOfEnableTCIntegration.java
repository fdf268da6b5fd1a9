/*
 * Moves the single global TeamCity enabled flag onto each server and each build configuration
 * mapping. When the global flag is true, every TeamcityServer and every TeamcityBuildConfMapping
 * is set enabled, and the global property is then cleared. When it is false, nothing changes
 * except that the refactoring is recorded as applied, which happens in both cases.
 */
package jetbrains.charisma.teamcity.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringGetRidOfEnableTCIntegration extends Refactoring {
  @Override
  public void apply(Entity metaData) {
    boolean enabled = (Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", Boolean.class, null);
    // With the flag false, servers and mappings keep their current enabled values.
    if (enabled) {
      Sequence.fromIterable(QueryOperations.queryGetAll("TeamcityServer")).visitAll(new IVisitor<Entity>() {
        @Override
        public void visit(Entity server) {
          PrimitiveAssociationSemantics.set(server, "enabled", Boolean.valueOf(true), Boolean.class);
        }
      });
      Sequence.fromIterable(QueryOperations.queryGetAll("TeamcityBuildConfMapping")).visitAll(new IVisitor<Entity>() {
        @Override
        public void visit(Entity mapping) {
          PrimitiveAssociationSemantics.set(mapping, "enabled", Boolean.valueOf(true), Boolean.class);
        }
      });
      // Clearing the global property after the copy leaves the per-server and per-mapping flags as
      // the only record of the setting.
      PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", null);
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }
}
