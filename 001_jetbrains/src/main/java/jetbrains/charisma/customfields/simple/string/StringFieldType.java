/*
 * Defines the string custom field type: it converts entered text, builds value wrappers and parser
 * fields, and runs the starts-with queries that ParserStringField uses. install registers a
 * STRINGS prefix tree and then runs the superclass install; the installer from createInstaller
 * creates a ParserStringField for each field entity. The tree reads a double-quoted string from
 * query text one step at a time and yields at most one StringFieldValue. A case-insensitive
 * comparator orders these values.
 */
package jetbrains.charisma.customfields.simple.string;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jetbrains.charisma.customfields.simple.common.SimpleComparableCustomFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.mps.parser.runtime.prefixTree.StringPrefixIterable;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StringFieldType extends SimpleComparableCustomFieldType<String> {
    private static final String STRINGS = "STRINGS";

    /**
     * Returned by ParserStringField.getTreeKeys: the shared empty-field tree followed by the
     * STRINGS tree put in install.
     */
    static final Iterable<String> STRINGS_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"EMPTY_CUSTOM_FIELD", STRINGS});

    @Override
    public String createValueFromString(String value) {
        // Null and empty text both become null, so empty input counts as no value.
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }

    @Override
    public CustomFieldWrapper getFieldWrapper(IssueContainer i, Entity field) {
        return new StringFieldWrapper(i, field, this);
    }

    public Iterable<Entity> filterIssuesStartWith(Iterable<Entity> issues, Entity prototype, String value) {
        // The property name is the prototype's id, the same key that ParserStringField.sort orders
        // by.
        return QueryOperations.query(issues, "Issue", new PropertyStartsWith(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype), value));
    }

    @Override
    protected CustomFieldKeyWordInstaller createInstaller() {
        CustomFieldKeyWordInstaller installer = new CustomFieldKeyWordInstaller<ParserStringField>(this) {
            @Override
            protected ParserStringField toField(Entity entity) {
                return new ParserStringField(entity);
            }
        };
        return installer;
    }

    @Override
    public Class getValueClass() {
        return String.class;
    }

    @Override
    public void install() {
        PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
        // Neither tree key location is set, and values in this tree are ordered by
        // createComparator.
        prefixTrees.putTree(STRINGS, new QuotedStringPrefixIterable(), PrefixTrees.TreeKeyLocation.NONE, PrefixTrees.TreeKeyLocation.NONE, createComparator());
        super.install();
    }

    @Override
    public boolean canSetValue(Entity issue, Entity field, Object value) {
        // The superclass check must pass, and the value must be a String, or null when the issue's
        // project settings for this field have canBeEmpty set to true.
        return super.canSetValue(issue, field, value) &&
                ((value == null &&
                        ((Boolean) PrimitiveAssociationSemantics.get(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), field), "canBeEmpty", Boolean.class, null)).booleanValue()) || (value instanceof String));
    }

    private static Comparator createComparator() {
        return new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // Compares texts ignoring case, so "Abc" and "abc" tie. Any pair that is not two
                // StringFieldValue objects is reported as equal.
                if (a == b) return 0;
                if (a instanceof StringFieldValue && b instanceof StringFieldValue) {
                    String aValue = ((StringFieldValue) a).getFieldValue();
                    String bValue = ((StringFieldValue) b).getFieldValue();
                    return aValue.compareToIgnoreCase(bValue);
                }
                return 0;
            }
        };
    }

    private static String getStringValueDescription() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StringFieldType.string_value");
    }

    public class QuotedStringPrefixIterable extends StringPrefixIterable<StringFieldValue> {
        public QuotedStringPrefixIterable() {
        }

        @Override
        protected StringFieldValue getValue(IPredicate<StringFieldValue> predicate, String s) {
            // Whitespace-only or empty text yields null. Otherwise the value gets the localized
            // description and is dropped when a supplied predicate rejects it.
            if (org.apache.commons.lang.StringUtils.isBlank(s)) {
                return null;
            }
            StringFieldValue sfc = new StringFieldValue(s, getStringValueDescription());

            if (predicate != null) {
                if (!predicate.matches(sfc)) {
                    return null;
                }
            }
            return sfc;
        }

        @Override
        public PrefixIterator<StringFieldValue> prefixIterator() {
            return new StringPrefixIterator();
        }

        private class StringPrefixIterator implements PrefixIterator<StringFieldValue> {
            private StringBuilder builder = new StringBuilder();
            private boolean escapedSymbol;
            private boolean insideQuotes;
            private boolean complete;

            public StringPrefixIterator() {
            }

            @Override
            public boolean move(CharIterable step) {
                // After the closing quote, every further step is refused, which ends the token.
                if (complete) {
                    return false;
                }

                // Non-quote steps are appended whether or not an opening quote was seen. For the
                // input "a\"b", the builder ends as a"b: the backslash is appended, and then the
                // escaped quote replaces it.
                if (step.toString().equals("\"")) {
                    handleQuote();
                } else {
                    this.builder.append(step.toString());
                }
                // Reset on every step, so a backslash escapes only the quote directly after it.
                escapedSymbol = step.toString().equals("\\");
                return true;
            }

            private void handleQuote() {
                if (!escapedSymbol) {
                    if (insideQuotes) {
                        complete = true;
                    } else {
                        insideQuotes = true;
                    }
                } else {
                    // Overwrites the backslash just appended with a literal quote; the string
                    // stays open.
                    this.builder.replace(this.builder.length() - 1, this.builder.length(), "\"");
                }

            }

            @Override
            public Iterable<StringFieldValue> getValues(IPredicate<StringFieldValue> predicate) {
                // The whole collected text forms one candidate, which getValue turns to null when
                // it is blank or rejected.
                return Sequence.<StringFieldValue>singleton(StringFieldType.QuotedStringPrefixIterable.this.getValue(predicate, builder.toString()));
            }

            @Override
            public Iterable<StringFieldValue> getDescendantValues(IPredicate<StringFieldValue> predicate) {
                // Always empty; this tree offers no values beyond the typed text.
                return Sequence.<StringFieldValue>fromIterable(Collections.<StringFieldValue>emptyList());
            }
        }
    }
}
