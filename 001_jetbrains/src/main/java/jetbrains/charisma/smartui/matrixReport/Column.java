/*
 * Holds one column of a matrix report: the filter parameter and field value it stands for, the
 * query string that selects its issues, its issue count, display name, sort position, colour index
 * and avatar URL. The constructor reads the colour from the parameter's field value, and the
 * nested NaturalComparator orders columns by a prefix-tree comparator, by bundle ordinal or by
 * display name. The param and field references are transient, so after Java deserialization they
 * are null and only the plain fields remain; NaturalComparator reads param and so needs columns
 * that were not deserialized.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.Serializable;
import java.util.Comparator;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Column implements Serializable {
  private static final long serialVersionUID = 42L;

  int index;
  transient FilterParam param;
  transient IFieldValue field;
  private String myQueryString;
  /**
   * Issue count of the column; DistributionReportUtils.sort compares it when sorting by count.
   */
  private int mySize;
  private String myDisplayName;
  /**
   * Set from outside through its setter; DistributionReportUtils.sort compares it when the sort
   * order is not by count.
   */
  private int myNaturalSortIndex;
  private int myColorIndex;
  private String myAvatarUrl;

  public Column(FilterParam param, IFieldValue field, String queryString, String displayName, int size, int index, String avatarUrl) {
    setQueryString(queryString);
    setSize(size);
    this.index = index;
    setDisplayName(displayName);
    this.param = param;
    setAvatarUrl(avatarUrl);
    this.field = field;
    // The constructor dereferences param and its filter field, so both must be non-null.
    Object fieldValue = param.getFilterField().getFieldValue();
    if (DnqUtils._instanceOf(fieldValue, "Field")) {
      // A Field entity gives its stored colorIndex, or 0 when that property is unset; any other
      // kind of value gets -1.
      setColorIndex((Integer) PrimitiveAssociationSemantics.get(DnqUtils.cast(fieldValue, "Field"), "colorIndex", Integer.class, 0));
    } else {
      setColorIndex(-1);
    }
  }

  public String toString() {
    return getDisplayName();
  }

  public String getQueryString() {
    return this.myQueryString;
  }

  private void setQueryString(String value) {
    this.myQueryString = value;
  }

  public int getSize() {
    return this.mySize;
  }

  public void setSize(int value) {
    this.mySize = value;
  }

  public String getDisplayName() {
    return this.myDisplayName;
  }

  private void setDisplayName(String value) {
    this.myDisplayName = value;
  }

  public int getNaturalSortIndex() {
    return this.myNaturalSortIndex;
  }

  public void setNaturalSortIndex(int value) {
    this.myNaturalSortIndex = value;
  }

  public int getColorIndex() {
    return this.myColorIndex;
  }

  private void setColorIndex(int value) {
    this.myColorIndex = value;
  }

  public String getAvatarUrl() {
    return this.myAvatarUrl;
  }

  private void setAvatarUrl(String value) {
    this.myAvatarUrl = value;
  }

  public static class NaturalComparator implements Comparator<Column> {
    public NaturalComparator() {
    }

    public int compare(Column left, Column right) {
      FilterParam leftParam = left.param;
      FilterParam rightParam = right.param;
      // Only the tree keys of the left column's filter group are consulted, and the first key for
      // which the prefixTrees bean returns a non-null comparator decides the order.
      Comparator comparator = Sequence.fromIterable(leftParam.getFilterGroup().getTreeKeys()).select(new ISelector<String, Comparator>() {
        public Comparator select(String it) {
          return ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getComparator(it);
        }
      }).findFirst(new IWhereFilter<Comparator>() {
        public boolean accept(Comparator it) {
          return it != null;
        }
      });
      if (comparator != null) {
        return comparator.compare(leftParam.getFilterField(), rightParam.getFilterField());
      }
      IFieldValue leftFilterField = leftParam.getFilterField();
      IFieldValue rightFilterField = rightParam.getFilterField();
      if (leftFilterField instanceof BundleCustomFieldValue && rightFilterField instanceof BundleCustomFieldValue) {
        Entity leftField = DnqUtils.cast(leftFilterField.getFieldValue(), "Field");
        Entity rightField = DnqUtils.cast(rightFilterField.getFieldValue(), "Field");
        // Right ordinal minus left ordinal sorts higher ordinals first: left 2 and right 5 give 3,
        // so the right column comes first.
        return (Integer) PrimitiveAssociationSemantics.get(rightField, "ordinal", Integer.class, null) - (Integer) PrimitiveAssociationSemantics.get(leftField, "ordinal", Integer.class, null);
      } else {
        String leftName = leftParam.getDisplayName();
        String rightName = rightParam.getDisplayName();
        // Null names sort after non-null ones, and two nulls are equal.
        if (rightName == null) {
          return (leftName == null ? 0 : -1);
        }
        if (leftName == null) {
          return 1;
        }
        // The negated reverse comparison gives ascending name order: left "Bug" and right "Task"
        // yield a negative result, so "Bug" comes first.
        return -rightName.compareTo(leftName);
      }
    }
  }
}
