/*
 * Renames CustomFieldPrototype entities whose names contain any of the characters ':', '<', '/',
 * '>'. Prototypes are read in pages of BATCH. A name found with those characters is passed to
 * Constraints.unforbidPath with '_' and then made unique against existing prototype names. Each
 * rename is flushed at once, and the loop stops after a page comes back empty.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.charisma.service.UniqueNameUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixCustomFiledNames extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixCustomFiledNames.class);
  /**
   * Page size for reading prototypes.
   */
  private static final int BATCH = 100;

  public void apply(Entity applicationMetaData) {
    boolean goOn = true;
    int processed = 0;
    while (goOn) {
      goOn = false;
      // The take count works out to BATCH. Renaming does not remove prototypes from queryGetAll,
      // so skipping processed stays aligned.
      Iterable<Entity> prototypes = QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("CustomFieldPrototype"), processed), processed + BATCH - processed);
      for (Entity prototype : Sequence.fromIterable(prototypes)) {
        // Any prototype in the page keeps the loop going. Example: 250 prototypes give pages of
        // 100, 100, 50, then an empty page that ends the loop.
        goOn = true;
        processed++;
        // The string lists single characters for containsAny; one match is enough.
        if (StringUtils.containsAny((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), ":</>")) {
          PrimitiveAssociationSemantics.set(prototype, "name", UniqueNameUtil.generateUniqueName(Constraints.unforbidPath((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), ":</>", '_'), new _FunctionTypes._return_P1_E0<Boolean, String>() {
            public Boolean invoke(String name) {
              // A candidate name is accepted only when no CustomFieldPrototype has it yet.
              return QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", name)));
            }
          }), String.class);
          // Flushed at once so the uniqueness query for the next rename sees this new name.
          DnqUtils.getCurrentTransientSession().flush();
        }
      }
      DnqUtils.getCurrentTransientSession().flush();
      if (log.isInfoEnabled()) {
        log.info("Processed " + processed + " fields");
      }
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
