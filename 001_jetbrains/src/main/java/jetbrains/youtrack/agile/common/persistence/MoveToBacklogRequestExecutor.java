/*
 * Runs a parsed search request against one issue as a set of field assignments rather than a
 * filter. Each field term calls setIssueValue on the stored issue. merge then folds the per-group
 * Boolean outcomes from the inherited pos and neg maps into one result.
 */
package jetbrains.youtrack.agile.common.persistence;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.SearchRequestExecutor;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.jetbrains.annotations.NotNull;

public class MoveToBacklogRequestExecutor extends SearchRequestExecutor<Boolean> {
  private Entity issue;

  public MoveToBacklogRequestExecutor(Entity issue) {
    this.issue = issue;
  }

  @Override
  protected Boolean getValue(BaseField field, IFieldValue fieldValue, boolean pos) {
    // The Boolean from setIssueValue is the term's outcome; context and me are inherited from the
    // base class.
    return field.setIssueValue(this.issue, fieldValue, this.context, this.me);
  }

  @NotNull
  @Override
  protected Boolean merge() {
    // Starts true and can only fall: a group fails if pos holds false or neg holds true for it.
    // E.g. pos={a:true}, neg={b:true} gives false; both maps empty gives true.
    boolean result = true;
    for (String filterGroup : SetSequence.fromSet(MapSequence.fromMap(this.pos).keySet()).union(SetSequence.fromSet(MapSequence.fromMap(this.neg).keySet()))) {
      // A group missing from pos counts as satisfied, so groups found only in neg are judged by
      // neg alone.
      boolean p = !(MapSequence.fromMap(this.pos).containsKey(filterGroup)) || MapSequence.fromMap(this.pos).get(filterGroup);
      boolean n = MapSequence.fromMap(this.neg).containsKey(filterGroup) ? MapSequence.fromMap(this.neg).get(filterGroup) : false;
      result = result && p && !n;
    }
    return result;
  }

  @Override
  protected Boolean hasField(BaseField baseField) {
    // Has-field, range and text terms do nothing to the issue and return false.
    return false;
  }

  @Override
  protected Boolean getRangeValue(BaseField field, IFieldValue leftValue, IFieldValue rightValue, boolean pos) {
    return false;
  }

  @Override
  protected Boolean filterContextIssueFolder(@NotNull Entity folder, Context parentContext, Entity me) {
    return true;
  }

  @NotNull
  @Override
  protected Boolean filterText(boolean positive, String text) {
    return false;
  }

  @Override
  protected Boolean and(@NotNull Boolean a, @NotNull Boolean b) {
    // and and or ignore both operands and return true, so merge alone decides.
    return true;
  }

  @Override
  protected Boolean or(@NotNull Boolean a, @NotNull Boolean b) {
    return true;
  }

  @NotNull
  @Override
  protected Boolean empty() {
    return true;
  }
}
