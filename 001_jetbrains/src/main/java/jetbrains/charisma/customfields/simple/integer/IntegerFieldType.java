/*
 * Defines the integer kind of simple comparable custom field. It parses text into Integer values
 * and creates an IntegerFieldWrapper for each issue and field. Installing it registers an
 * "INTEGERS" prefix tree of IntegerFieldValue entries, ordered numerically, and then runs the
 * superclass install. canSetValue narrows the superclass rule: a value must be an Integer, or null
 * where the project's field is allowed to be empty.
 */
package jetbrains.charisma.customfields.simple.integer;

import jetbrains.charisma.persistent.IssueContainer;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Comparator;

import jetbrains.charisma.customfields.simple.common.SimpleComparableCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.prefixTree.IntegerPrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IntegerFieldType extends SimpleComparableCustomFieldType<Integer> {
  private static final String DESCRIPTION = "integer value";

  @Override
  public Integer createValueFromString(String value) {
    try {
      return new Integer(value);
    } catch (NumberFormatException ignore) {
      return null;
    }
  }

  @Override
  public CustomFieldWrapper getFieldWrapper(IssueContainer i, Entity field) {
    return new IntegerFieldWrapper(i, field, this);
  }

  @Override
  public Class getValueClass() {
    return int.class;
  }

  public static final String INTEGERS = "INTEGERS";
  /**
   * Lists prefix tree names, the empty-field tree first and then the integer tree.
   */
  public static final Iterable<String> INTEGERS_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", INTEGERS);

  /**
   * The keyword installer turns each field entity into a ParserIntegerField.
   */
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserIntegerField>(this) {
      @Override
      protected ParserIntegerField toField(Entity entity) {
        return new ParserIntegerField(entity);
      }
    };
  }

  @Override
  public void install() {
    // Fetches the shared prefix tree registry from the service locator by the bean name
    // "prefixTrees".
    PrefixTrees trees = ((PrefixTrees) ServiceLocator.getBean("prefixTrees"));
    trees.putTree(INTEGERS, new IntegerPrefixIterable<IntegerFieldValue>() {
      @Override
      public IntegerFieldValue getValue(int number) {
        // Each number the iterable produces becomes an IntegerFieldValue carrying the "integer
        // value" description, e.g. 12 gives the value 12 described as "integer value".
        return new IntegerFieldValue(number, DESCRIPTION);
      }
    }, PrefixTrees.TreeKeyLocation.NONE, PrefixTrees.TreeKeyLocation.NONE, createComparator());
    // The integer tree is registered before the superclass install runs.
    super.install();
  }

  @Override
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    // The superclass check must pass first. Then 5 is accepted, and "5" is rejected because it is
    // not an Integer. Null is accepted only if the issue's project field for this prototype has
    // canBeEmpty set to true.
    return super.canSetValue(issue, prototype, value) && (value instanceof Integer || (value == null && ((Boolean) PrimitiveAssociationSemantics.get(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype), "canBeEmpty", Boolean.class, null)).booleanValue()));
  }

  /**
   * Identical references compare as 0. Two IntegerFieldValue objects compare by their numbers,
   * e.g. 3 against 7 gives a negative result. Any other pair compares as equal.
   */
  private static Comparator createComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        if (o1 == o2) {
          return 0;
        }
        if (o1 instanceof IntegerFieldValue && o2 instanceof IntegerFieldValue) {
          Integer aValue = ((IntegerFieldValue) o1).getFieldValue();
          Integer bValue = ((IntegerFieldValue) o2).getFieldValue();
          return aValue.compareTo(bValue);
        }
        return 0;
      }
    };
  }
}
