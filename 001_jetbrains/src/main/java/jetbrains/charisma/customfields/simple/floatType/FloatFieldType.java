/*
 * Defines the float custom field type: it parses text into Float and formats Float back to text
 * through one dot-separated pattern, and it registers a "FLOATS" prefix tree so query text is
 * split into number keywords. install() puts that tree, with FloatPrefixIterable as tokenizer and
 * createComparator() as ordering, and then calls super.install(); createInstaller() makes a
 * ParserFloatField for each field entity. Parsing in createValueFromString, display in the
 * renderer and display in FloatFieldWrapper all go through getDecimalFormat(), so input and output
 * follow the same pattern.
 */
package jetbrains.charisma.customfields.simple.floatType;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;

import jetbrains.charisma.customfields.simple.common.SimpleComparableCustomFieldType;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FloatFieldType extends SimpleComparableCustomFieldType<Float> {

  private static final String FLOATS = "FLOATS";
  /**
   * Allows up to five fraction digits and no grouping, so 3.1415926f formats as "3.14159" and 2.0f
   * as "2".
   */
  private static String FORMAT = "#.#####";

  /**
   * Tree keys that ParserFloatField returns: the shared empty-value tree plus this type's FLOATS
   * tree.
   */
  public static final Iterable<String> FLOATS_TREES = ListSequence.<String>fromListAndArray(new ArrayList<String>(), "EMPTY_CUSTOM_FIELD", FLOATS);

  public FloatFieldType() {
  }

  public DecimalFormat getFormatter() {
    return getDecimalFormat();
  }

  /**
   * Any parse failure yields null, including null or empty input. DecimalFormat.parse reads only a
   * leading number, so "1.5abc" gives 1.5f.
   */
  public Float createValueFromString(String value) {
    try {
      return getFormatter().parse(value).floatValue();
    } catch (Exception e) {
      return null;
    }
  }

  public CustomFieldWrapper getFieldWrapper(IssueContainer issue, Entity field) {
    return new FloatFieldWrapper(issue, field, this);
  }

  public Class getValueClass() {
    // Reports the primitive float class, not Float.class.
    return float.class;
  }

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    return new CustomFieldKeyWordInstaller<ParserFloatField>(this) {
      @Override
      protected ParserFloatField toField(Entity entity) {
        return new ParserFloatField(entity);
      }
    };
  }

  @Override
  public void install() {
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).<jetbrains.charisma.customfields.simple.floatType.FloatFieldValue>putTree(FLOATS, new FloatPrefixIterable<FloatFieldValue>() {
      @Override
      public FloatFieldValue getValue(final StringBuilder value) {
        String strValue = value.toString();
        // Each collected token is parsed through the "floatFieldType" bean. A token that does not
        // parse becomes null, and FloatFieldValue then stores 0; for example, a bare "-" yields
        // value 0 with text "-".
        return new FloatFieldValue(((FloatFieldType) ServiceLocator.getBean("floatFieldType")).createValueFromString(strValue), strValue, getFloatValueDescription());
      }
    }
      , PrefixTrees.TreeKeyLocation.NONE, PrefixTrees.TreeKeyLocation.NONE, createComparator()
    );
    super.install();
  }

  @Override
  public boolean canSetValue(Entity issue, Entity prototype, Object value) {
    // A Float is always allowed once the base check passes. Null is allowed only when the project
    // field has "canBeEmpty" set, and that project field is found from the issue's "project" link
    // and the prototype.
    return super.canSetValue(issue, prototype, value) &&
      (value instanceof Float ||
        (value == null && (boolean) PrimitiveAssociationSemantics.get((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype"))).getProjectCustomField(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype), "canBeEmpty", Boolean.class, null)));
  }

  @Override
  public FieldValueRenderer<Float> getValueRenderer(String nullValueText) {
    return new FieldValueRenderer<Float>(nullValueText) {
      @Override
      protected String renderValue(Float value, DetalizationLevel level) {
        if (value == null) {
          return this.nullValueText;
        }
        return FloatFieldType.this.getFormatter().format(value);
      }
    };
  }

  /**
   * Orders FloatFieldValue keywords by Float.compareTo, so -0.0 sorts before 0.0 and NaN sorts
   * last. The same instance gives 0, and any pair that is not two FloatFieldValues also counts as
   * equal.
   */
  private static Comparator createComparator() {
    return new Comparator() {
      @Override
      public int compare(Object a, Object b) {
        if (a == b) {
          return 0;
        }
        if (a instanceof FloatFieldValue && b instanceof FloatFieldValue) {
          Float aValue = ((FloatFieldValue) a).getFieldValue();
          Float bValue = ((FloatFieldValue) b).getFieldValue();
          return aValue.compareTo(bValue);
        }
        return 0;
      }
    };
  }

  private static String getFloatValueDescription() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FloatFieldType.float_value", new Object[0]);
  }

  /**
   * Builds a new formatter on every call, so no DecimalFormat instance is shared between callers.
   * Only the decimal separator is forced to '.', which lets "1.5" parse under any default locale;
   * the other symbols keep the locale defaults.
   */
  public static DecimalFormat getDecimalFormat() {
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    return new DecimalFormat(FORMAT, symbols);
  }
}
