/*
 * Renumbers the builds in every builds bundle. Within each bundle, builds are sorted on
 * assembleDate and given ordinals 0, 1, 2 and so on. The session is flushed once per bundle, and
 * the count is logged at info level for bundles that are not empty. The refactoring is then
 * recorded and flushed.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixBuildOrdinals extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixBuildOrdinals.class);

  public RefactoringFixBuildOrdinals() {
  }

  public void apply(Entity metaDataEntity) {
    // Copies the bundles to a list before the loop writes to their builds.
    Iterable<Entity> bundles = Sequence.fromIterable(QueryOperations.queryGetAll("BuildsBundle")).toListSequence();
    for (Entity bundle : Sequence.fromIterable(bundles)) {
      // Reset for each bundle, so ordinals restart at 0 everywhere; a bundle of three builds gets
      // 0, 1 and 2.
      int i = 0;
      // The sorted builds are copied to a list, so the ordinals follow the assembleDate order
      // fixed at query time.
      List<Entity> builds = Sequence.fromIterable(QueryOperations.query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getElements(bundle), "Build", new SortByProperty(null, "assembleDate", true))).toListSequence();
      for (Entity build : ListSequence.fromList(builds)) {
        PrimitiveAssociationSemantics.set(build, "ordinal", Integer.valueOf(i++), Integer.class);
      }
      DnqUtils.getCurrentTransientSession().flush();
      // Empty bundles are renumbered trivially but not logged.
      if (!(QueryOperations.isEmpty(builds)) && log.isInfoEnabled()) {
        log.info(String.format("Set ordinal for %d builds in bundle %s", Integer.valueOf(QueryOperations.getSize(builds)), PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)));
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(this.getName(), metaDataEntity);
    // A second flush persists the applied-refactoring record written just above.
    DnqUtils.getCurrentTransientSession().flush();
  }
}
