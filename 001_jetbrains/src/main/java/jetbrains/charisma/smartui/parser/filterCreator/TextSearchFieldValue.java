/*
 * Wraps free text typed in a query as a full-text search term. It accepts only the summary,
 * description, comments, attachments and code fields, and maps each one to the text index field
 * name used by filter and matchesIssue. createPrefixIterable turns any non-blank input into such a
 * value, and createComparator orders these values by their text, ignoring case.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.StringPrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

import org.apache.commons.lang.StringUtils;

public class TextSearchFieldValue extends BaseFieldValue<String> implements PredefinedFieldValue {
  private static final String DESCRIPTION = "string value";
  /**
   * The five fields map to lower-case index names; any field absent from the map, null included,
   * makes get return a null name.
   */
  private static final Map<PredefinedField, String> ACCEPTABLE_FIELDS_PREFIXES = MapSequence.fromMapAndKeysArray(new HashMap<PredefinedField, String>(), new PredefinedField[]{PredefinedField.SUMMARY, PredefinedField.DESCRIPTION, PredefinedField.COMMENTS, PredefinedField.ATTACHMENTS, PredefinedField.CODE}).withValues(new String[]{"summary", "description", "comments", "attachments", "code"});

  private TextSearchFieldValue(String value) {
    // The text fills both the value and the name position, with no field presentation and a match
    // start of 0.
    super(value, value, null, 0);
  }

  @Override
  public BaseField getAloneField() {
    return null;
  }

  @Override
  public String getDescription() {
    return TextSearchFieldValue.DESCRIPTION;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity stage, Iterable<Entity> issueDetailProjects, PredefinedField predefinedField) {
    return MapSequence.fromMap(TextSearchFieldValue.ACCEPTABLE_FIELDS_PREFIXES).containsKey(predefinedField);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField field, Context context, final Entity me) {
    String textSearchFieldName = MapSequence.fromMap(TextSearchFieldValue.ACCEPTABLE_FIELDS_PREFIXES).get(field);
    String value = getFieldValue();
    // When the context marks the value as quoted, it is wrapped in double quotes, so foo bar is
    // searched as "foo bar".
    if (context.getQuotedValue()) {
      value = '"' + value + '"';
    }
    return TextIndexOperations.searchField("Issue", value, textSearchFieldName);
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField field, Context context, final Entity me) {
    String textSearchFieldName = MapSequence.fromMap(TextSearchFieldValue.ACCEPTABLE_FIELDS_PREFIXES).get(field);
    String query = getFieldValue();
    if (context.getQuotedValue()) {
      query = '"' + query + '"';
    }
    TextIndexManager tim = (TextIndexManager) ServiceLocator.getBean("textIndexManager");
    // With no mapped field name, the two-argument matchesQuery is used without a field; otherwise
    // the query is tested against that field.
    return (textSearchFieldName == null) ?
      tim.matchesQuery(it, query) :
      tim.matchesQuery(it, query, textSearchFieldName)
      ;
  }

  public static PrefixIterable<TextSearchFieldValue> createPrefixIterable() {
    return new StringPrefixIterable<TextSearchFieldValue>() {
      @Override
      protected TextSearchFieldValue getValue(IPredicate<TextSearchFieldValue> searchIn, String prefix) {
        // A blank prefix, such as "" or "   ", produces no value; otherwise the whole prefix
        // becomes one text value, which is dropped if searchIn rejects it.
        if (StringUtils.isBlank(prefix)) {
          return null;
        }
        TextSearchFieldValue sfc = new TextSearchFieldValue(prefix);
        if (searchIn != null && !searchIn.matches(sfc)) {
          return null;
        }
        return sfc;
      }
    };
  }

  public static Comparator createComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        // Identical objects compare as equal, and two text values compare by text ignoring case,
        // so "Bug" and "bug" give 0; any other pairing also gives 0.
        if (o1 == o2) {
          return 0;
        }
        if (o1 instanceof TextSearchFieldValue && o2 instanceof TextSearchFieldValue) {
          String aValue = ((TextSearchFieldValue) o1).getFieldValue();
          String bValue = ((TextSearchFieldValue) o2).getFieldValue();
          return aValue.compareToIgnoreCase(bValue);
        } else {
          return 0;
        }
      }
    };
  }
}
