/*
 * Renames the stored default work item types when the application locale changes. For each default
 * type name id it finds the WorkItemType whose name equals that id's text in the old locale, then
 * sets the name to the text in the new locale.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.localization.translators.BaseTranslator;
import jetbrains.youtrack.localization.translators.ITranslator;

public class WorkItemTypeTranslator extends BaseTranslator implements ITranslator {

  public WorkItemTypeTranslator() {
  }

  public void toLocale(Locale fromLocale, Locale tolocale) {
    Iterable<String> ids = WorkItemTypeImpl.getDefaultTypeNameIds();
    for (String id : Sequence.fromIterable(ids)) {
      String oldName = getInLocale(id, fromLocale);
      // Only the first match is renamed. A type whose name differs from the old-locale text is not
      // found and is left unchanged.
      Entity type = QueryOperations.getFirst(QueryOperations.query(null, "WorkItemType", new PropertyEqual("name", oldName)));
      if (!(EntityOperations.equals(type, null))) {
        PrimitiveAssociationSemantics.set(type, "name", getInLocale(id, tolocale), String.class);
      }
    }
  }

  public int getOrdinal() {
    return 50;
  }
}
