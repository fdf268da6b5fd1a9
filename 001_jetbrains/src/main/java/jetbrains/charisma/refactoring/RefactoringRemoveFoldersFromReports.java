/*
 * Replaces the folder links on every report with project links and search query text, then records
 * the refactoring as applied. A CustomDistributionReport is deleted outright. For any other
 * report, its folders go through setProjectsAndUpdateQuery, after which the folder association is
 * cleared. Folders that are projects become entries in the report's "projects" association. All
 * other folders become contexts of a query that is combined with the report's existing query.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveFoldersFromReports extends Refactoring {

  @Override
  public void apply(Entity metaData) {
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Report"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity report) {
        if (DnqUtils._instanceOf(report, "CustomDistributionReport")) {
          EntityOperations.remove(report);
        } else {
          Iterable<Entity> folders = AssociationSemantics.getToMany(report, "folder");
          setProjectsAndUpdateQuery(report, folders);
          // Cleared only after the folders were read and converted above.
          DirectedAssociationSemantics.clearToMany(report, "folder");
        }
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

  /**
   * A folder that is a Project is linked through "projects"; any other folder is added to the
   * builder as a context. The query changes only if at least one non-project folder was seen.
   */
  public static void setProjectsAndUpdateQuery(Entity report, Iterable<Entity> folders) {
    QueryBuilder builder = new QueryBuilder();
    boolean hasContexts = false;
    for (Entity folder : Sequence.fromIterable(folders)) {
      folder = DnqUtils.<Entity>cast(folder, "IssueFolder");
      if (DnqUtils._instanceOf(folder, "Project")) {
        DirectedAssociationSemantics.createToMany(report, "projects", DnqUtils.<Entity>cast(folder, "Project"));
      } else {
        builder.appendContext(folder);
        hasContexts = true;
      }
    }

    if (hasContexts) {
      // Joins with the old query using the localized "and" word. For example, builder text X and
      // an old query Q give "( X ) and ( Q )" when the message is "and".
      if (isNotEmpty((String) PrimitiveAssociationSemantics.get(report, "query", String.class, null))) {
        // query is not empty => join existed query with new one 
        PrimitiveAssociationSemantics.set(report, "query", "( " + builder.toQuery() + " ) " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("parser.punctuation.and") + " ( " + ((String) PrimitiveAssociationSemantics.get(report, "query", String.class, null)) + " )", String.class);
      } else {
        // query is empty
        PrimitiveAssociationSemantics.set(report, "query", builder.toQuery(), String.class);
      }
    }
  }

  /**
   * True only for a non-null string with at least one character.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
