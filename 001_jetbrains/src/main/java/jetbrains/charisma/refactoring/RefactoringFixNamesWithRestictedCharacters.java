/*
 * Renames projects whose short name contains anything other than ASCII letters, digits or
 * underscores. Each such project gets a free name built from "TMP", and the session is flushed
 * after every rename. The rename uses a database query as the uniqueness test. That test is handed
 * to a generic name generator, which tries candidate names in order until the test accepts one.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixNamesWithRestictedCharacters extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringFixNamesWithRestictedCharacters.class);

  public RefactoringFixNamesWithRestictedCharacters() {
  }

  public void apply(Entity rootEntity) {
    processProjects();
  }

  private void processProjects() {
    // The projects are loaded into a list first, so changing short names does not affect the
    // sequence being filtered.
    Iterable<Entity> projects = Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence();
    for (Entity project : Sequence.fromIterable(projects).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // matches() must cover the whole string, and "+" rejects the empty string, so an empty
        // short name is renamed too.
        return !(Pattern.compile("[a-zA-Z0-9_]+").matcher((((String) PrimitiveAssociationSemantics.get(it, "shortName", java.lang.String.class, null)))).matches());
      }
    })) {
      String newName = generateShortNameForProject();
      if (log.isInfoEnabled()) {
        log.info("Project [ " + ((String) PrimitiveAssociationSemantics.get(project, "shortName", java.lang.String.class, null)) + " ] renamed to [ " + newName + " ]");
      }
      PrimitiveAssociationSemantics.set(project, "shortName", newName, java.lang.String.class);
      // Flushing after each rename commits that name before the next project's candidate is
      // checked.
      DnqUtils.getCurrentTransientSession().flush();
    }
  }

  /**
   * Accepts a name only when no Project already has it as its shortName.
   */
  private String generateShortNameForProject() {
    return getUniqueName("TMP", new _FunctionTypes._return_P1_E0<Boolean, String>() {
      public Boolean invoke(String name) {
        return QueryOperations.isEmpty(QueryOperations.query(null, "Project", new PropertyEqual("shortName", name)));
      }
    });
  }

  /**
   * Tries the base name first, then appends 0, 1, 2 and so on. Example: if TMP and TMP0 are taken,
   * TMP1 is returned. The loop has no upper bound and ends only when the predicate accepts a name.
   */
  private String getUniqueName(String base, _FunctionTypes._return_P1_E0<? extends Boolean, ? super String> isUnique) {
    if (isUnique.invoke(base)) {
      return base;
    }
    int suffix = 0;
    while (true) {
      if (isUnique.invoke(base + suffix)) {
        return base + suffix;
      }
      suffix++;
    }
  }
}
