/*
 * Represents a negatable "left .. right" range in a parsed search request, reading both bounds
 * from fixed positions in its children list. The positive flag decides whether the prefix is
 * rendered and which child indices hold the bounds. getFilterGroup resolves the field both bounds
 * refer to. filter uses that field to fetch the matching issues and merge them into the running
 * result.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.runtime.BaseLanguageUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RangeValueNode extends BranchNode {
  /**
   * Selects child indices: true puts the bounds at 0 and 2, false shifts them to 1 and 3. Text
   * rendering also adds a leading "-" when this is false.
   */
  private boolean positive;

  public RangeValueNode() {
    super();
  }

  public void setPositive(boolean value) {
    positive = value;
  }

  public boolean isPositive() {
    return positive;
  }

  /**
   * Returns a group only when both bounds are FilterValueNodes whose first filter fields resolve
   * to the same BaseField, compared by reference. Otherwise it returns null.
   */
  public BaseField getFilterGroup() {
    BaseField category = null;
    // The category comes from an enclosing CategorizedFilterNode's creator. Without one it stays
    // null and each keyword resolves its group from null.
    if (parent instanceof CategorizedFilterNode) {
      CategorizedFilterNode parentNode = (CategorizedFilterNode) parent;
      category = parentNode.getFilterCreator().getCategory();
    }

    FilterValueNode leftField = (FilterValueNode) BaseLanguageUtil.as(getLeftBound(), FilterValueNode.class);
    FilterValueNode rightField = (FilterValueNode) BaseLanguageUtil.as(getRightBound(), FilterValueNode.class);
    if (leftField != null && rightField != null) {
      IFilterField leftKeyWord = Sequence.fromIterable(leftField.getFilterFields(false)).first();
      BaseField leftFilterGroup = leftKeyWord.getFilterGroup(category);
      IFilterField rightKeyWord = Sequence.fromIterable(rightField.getFilterFields(false)).first();
      BaseField rightFilterGroup = rightKeyWord.getFilterGroup(category);

      if (leftFilterGroup == rightFilterGroup) {
        return leftFilterGroup;
      }
    }

    return null;
  }

  /**
   * When getFilterGroup gives null, the input comes back unchanged, so a mismatched range filters
   * nothing.
   */
  public Iterable<Entity> filter(Iterable<Entity> issues, Context context, Entity me) {
    BaseField currentGroup = getFilterGroup();
    if (currentGroup != null) {
      IFilterField left = Sequence.fromIterable(((FilterValueNode) BaseLanguageUtil.as(getLeftBound(), FilterValueNode.class)).getFilterFields(false)).first();
      IFilterField right = Sequence.fromIterable(((FilterValueNode) BaseLanguageUtil.as(getRightBound(), FilterValueNode.class)).getFilterFields(false)).first();
      // The group builds the entity set between the first filter fields of the two bounds, using
      // the context and the current user.
      Iterable<Entity> filterValues = currentGroup.rangeTo(left, right, context, me);
      // A null input means no earlier node has produced a result, so the range result becomes the
      // whole result.
      if (issues == null) {
        issues = filterValues;
      } else {
        // Conjuncted groups narrow the existing result by intersection; other groups widen it by
        // union.
        if (FilterValueNode.isFilterConjuncted(currentGroup)) {
          issues = QueryOperations.intersect(issues, filterValues);
        } else {
          issues = QueryOperations.union(issues, filterValues);
        }
      }
    }
    return issues;
  }

  @Override
  protected void append(StringBuilder builder) {
    if (!(positive)) {
      builder.append("-");
    }
    getLeftBound().append(builder);
    builder.append(" ").append("..").append(" ");
    getRightBound().append(builder);
  }

  @Override
  protected String toStringAppendName() {
    return "range";
  }

  @Override
  protected boolean isClosed() {
    // Closure depends only on the right bound, the last part of the range text.
    return getRightBound().isClosed();
  }

  @Override
  protected Iterable<SuggestItem> suggest(int position, Context context, int maxResults, KeyWordBundle keyWordBundle) {
    return null;
  }

  public BranchNode getLeftBound() {
    // Index 0 when positive, 1 when negative; the children must be BranchNodes at these positions
    // or the cast fails.
    return ((BranchNode) ListSequence.fromList(children).getElement((positive ? 0 : 1)));
  }

  public BranchNode getRightBound() {
    // Index 2 when positive, 3 when negative, so a negative range needs at least four children.
    return ((BranchNode) ListSequence.fromList(children).getElement((positive ? 2 : 3)));
  }
}
