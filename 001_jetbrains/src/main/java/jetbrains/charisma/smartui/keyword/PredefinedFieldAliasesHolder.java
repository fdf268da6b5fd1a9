/*
 * Keeps, for each predefined field, its parsed alias list and the presentation string, and serves
 * them to the field's getAliases and getPresentation. The constructor fills the map for every
 * field in PredefinedField.values() using the application locale, while updateToLocale later
 * replaces a field's entry. Alias strings are read from the localizer by the field's id and split
 * on '|', and each part may carry flags after its last colon. Test fields, which are not in
 * values(), enter only through addTestField.
 */
package jetbrains.charisma.smartui.keyword;

import org.apache.commons.lang.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.main.LocalizationController;

public class PredefinedFieldAliasesHolder {
  /**
   * Keyed by field identity; _0 is the alias sequence and _1 is the presentation text.
   */
  private Map<PredefinedField, Tuples._2<Iterable<FieldAlias>, String>> data = MapSequence.fromMap(new HashMap<PredefinedField, Tuples._2<Iterable<FieldAlias>, String>>());

  public PredefinedFieldAliasesHolder() {
    Sequence.fromIterable(PredefinedField.values()).visitAll(new IVisitor<PredefinedField>() {
      public void visit(PredefinedField it) {
        PredefinedFieldAliasesHolder.this.parseAliases(it);
      }
    });
  }

  private void parseAliases(PredefinedField field) {
    updateToLocale(field, ApplicationMetaDataImpl.getLocale());
  }

  public void updateToLocale(PredefinedField field, Locale locale) {
    Iterable<FieldAlias> fieldAliases = getFieldAliasesInLocale(field, locale);
    // The presentation is the first alias flagged for presentation, or else the first alias of
    // all.
    FieldAlias presentationAlias = Sequence.fromIterable(fieldAliases).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isPresentation();
      }
    });
    if (presentationAlias == null) {
      presentationAlias = Sequence.fromIterable(fieldAliases).first();
    }
    // The presentation is chosen before this step, so it always comes from the requested locale.
    // For any other locale, the default-locale aliases are appended and built with shouldSuggest
    // false.
    if (!(LocalizationController.isDefaultLocale(locale))) {
      fieldAliases = Sequence.fromIterable(fieldAliases).concat(Sequence.fromIterable(getFieldAliasesInLocale(field, LocaleUtil.DEFAULT_LOCALE, false)));
    }
    String presentation = presentationAlias.getAlias();
    MapSequence.fromMap(data).put(field, MultiTuple.<Iterable<FieldAlias>,String>from(fieldAliases, presentation));
  }

  public Iterable<FieldAlias> getFieldAliasesInLocale(PredefinedField field, Locale locale) {
    return getFieldAliasesInLocale(field, locale, true);
  }

  private Iterable<FieldAlias> getFieldAliasesInLocale(PredefinedField field, Locale locale, boolean shouldSuggest) {
    // The localization key is the field's predefinedFieldId, such as "predefined_field.tag".
    String aliasesString = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(field.getPredefinedFieldId(), locale);
    return parse(aliasesString, shouldSuggest);
  }

  public Iterable<FieldAlias> getAliases(PredefinedField field) {
    return MapSequence.fromMap(data).get(field)._0();
  }

  public String getPresentation(PredefinedField field) {
    return MapSequence.fromMap(data).get(field)._1();
  }

  void addTestField(PredefinedField field, String aliases) {
    Iterable<FieldAlias> fieldAliases = parse(aliases);
    FieldAlias presentationAlias = Sequence.fromIterable(fieldAliases).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isPresentation();
      }
    });
    if (presentationAlias == null) {
      presentationAlias = Sequence.fromIterable(fieldAliases).first();
    }
    String presentation = presentationAlias.getAlias();
    MapSequence.fromMap(data).put(field, MultiTuple.<Iterable<FieldAlias>,String>from(fieldAliases, presentation));
  }

  public static Iterable<FieldAlias> parse(String aliasesString) {
    return parse(aliasesString, true);
  }

  private static Iterable<FieldAlias> parse(String aliasesString, boolean shouldSuggest) {
    // Each part splits at its last colon. "summary:x" gives alias "summary" and flags "x". A part
    // with no colon sets sep to its length, so the whole part is the alias and the flags are the
    // empty string, because StringUtils.substring past the end gives "". The index i records each
    // alias's position.
    String[] parts = aliasesString.split("\\|");
    List<FieldAlias> aliases = ListSequence.fromList(new ArrayList<FieldAlias>(parts.length));
    for (int i = 0; i < parts.length; i++) {
      int sep = parts[i].lastIndexOf(':');
      if (sep < 0) sep = parts[i].length();
      String alias = StringUtils.substring(parts[i], 0, sep);
      String flags = StringUtils.substring(parts[i], sep + 1);
      ListSequence.fromList(aliases).addElement(new FieldAlias(i, alias, shouldSuggest, AliasFlag.decodeFromString(flags)));
    }
    return aliases;
  }
}
