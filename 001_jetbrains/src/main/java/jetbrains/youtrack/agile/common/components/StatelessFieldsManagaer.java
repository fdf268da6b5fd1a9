/*
 * Matches each custom field entity to the first stateless editor in the supplied list that reports
 * itself applicable, and uses that editor to answer template queries. Matches are cached per field
 * in a concurrent map, so repeated lookups skip the scan.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.jetbrains.annotations.Nullable;

public class StatelessFieldsManagaer {
  private Iterable<StatelessCustomFieldEditor> statelessFieldEditors;
  /**
   * Only successful matches are stored, so a field with no applicable editor rescans the whole
   * list on every lookup.
   */
  private ConcurrentMap<Entity, StatelessCustomFieldEditor> applicableEditors = new ConcurrentHashMap<Entity, StatelessCustomFieldEditor>();
  public boolean hasTemplate(final Entity field) {
    return getEditor(field) != null;
  }
  /**
   * Yields null when no editor applies; params go to the editor unchanged.
   */
  public NameComponentTemplate getTemplate(Entity issue, Entity field, @Nullable Map<String, Object> params) {
    StatelessCustomFieldEditor statelessCustomFieldEditor = getEditor(field);
    return (statelessCustomFieldEditor == null ? null : statelessCustomFieldEditor.getTemplate(issue, field, params));
  }
  public StatelessCustomFieldEditor getEditor(final Entity field) {
    StatelessCustomFieldEditor statelessCustomFieldEditor = applicableEditors.get(field);
    if (statelessCustomFieldEditor == null) {
      // List order decides which editor wins when several apply.
      statelessCustomFieldEditor = Sequence.fromIterable(statelessFieldEditors).findFirst(new IWhereFilter<StatelessCustomFieldEditor>() {
        public boolean accept(StatelessCustomFieldEditor it) {
          return it.isApplicable(field);
        }
      });
      if (statelessCustomFieldEditor != null) {
        // another thread may have cached an editor meanwhile; prefer that one
        StatelessCustomFieldEditor oldEditor = applicableEditors.putIfAbsent(field, statelessCustomFieldEditor);
        if (oldEditor != null) {
          statelessCustomFieldEditor = oldEditor;
        }
      }
    }
    return statelessCustomFieldEditor;
  }
  /**
   * Replacing the list leaves the cache intact, so fields already matched keep their earlier
   * editor.
   */
  public void setStatelessFieldEditors(List<StatelessCustomFieldEditor> editors) {
    statelessFieldEditors = editors;
  }
}
