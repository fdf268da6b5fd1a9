/*
 * Picks the stateless editor for a custom field and builds its template, caching the choice for
 * each field. getEditor scans the configured editors, prefers one that overrides, and stores the
 * result in a concurrent map. hasTemplate and getTemplate both go through getEditor, and
 * invalidate drops every cached choice.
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

public class StatelessFieldsManager {
  /**
   * Set through setStatelessFieldEditors; it must be set before the first cache miss.
   */
  private Iterable<StatelessCustomFieldEditor> statelessFieldEditors;
  /**
   * Maps each field to its chosen editor. Entries stay until invalidate is called, even if the
   * editor list or the field's type changes in the meantime.
   */
  private ConcurrentMap<Entity, StatelessCustomFieldEditor> applicableEditors = new ConcurrentHashMap<Entity, StatelessCustomFieldEditor>();

  public boolean hasTemplate(final Entity field) {
    return getEditor(field) != null;
  }

  /**
   * Returns null when no editor applies to the field.
   */
  public NameComponentTemplate getTemplate(Entity issue, final Entity field, @Nullable Map<String, Object> params) {
    StatelessCustomFieldEditor statelessCustomFieldEditor = getEditor(field);
    return statelessCustomFieldEditor == null ? null : statelessCustomFieldEditor.getTemplate(issue, field, params);
  }

  public StatelessCustomFieldEditor getEditor(final Entity field) {
    StatelessCustomFieldEditor statelessCustomFieldEditor = applicableEditors.get(field);
    if (statelessCustomFieldEditor != null) {
      return statelessCustomFieldEditor;
    }

    // Among editors that apply, the first one with isOverride wins; if none overrides, the first
    // applicable one is taken. For editors A, B and C where A and C apply and only C overrides, C
    // is chosen; without that override, A is chosen.
    Iterable<StatelessCustomFieldEditor> editors = Sequence.fromIterable(statelessFieldEditors).where(new IWhereFilter<StatelessCustomFieldEditor>() {
      public boolean accept(StatelessCustomFieldEditor it) {
        return it.isApplicable(field);
      }
    });
    statelessCustomFieldEditor = (StatelessCustomFieldEditor) Sequence.fromIterable(editors).findFirst(new IWhereFilter<StatelessCustomFieldEditor>() {
      public boolean accept(StatelessCustomFieldEditor it) {
        return it.isOverride();
      }
    });
    if (statelessCustomFieldEditor == null) {
      statelessCustomFieldEditor = (StatelessCustomFieldEditor) Sequence.fromIterable(editors).first();
    }

    // A null result is not cached, so a field with no editor is scanned again on every call.
    if (statelessCustomFieldEditor != null) {
      // putIfAbsent keeps the first stored choice when two threads resolve the same field at once,
      // and both callers then return that same editor.
      StatelessCustomFieldEditor oldValue = applicableEditors.putIfAbsent(field, statelessCustomFieldEditor);
      if (oldValue != null) {
        statelessCustomFieldEditor = oldValue;
      }
    }

    return statelessCustomFieldEditor;
  }

  public void setStatelessFieldEditors(List<StatelessCustomFieldEditor> editors) {
    statelessFieldEditors = editors;
  }

  public void invalidate() {
    applicableEditors.clear();
  }
}
