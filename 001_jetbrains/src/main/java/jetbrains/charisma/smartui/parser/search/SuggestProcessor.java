/*
 * Turns a suggestable item into a completion suggestion and wraps its text in a prefix and suffix.
 * Each processor holds two affix pairs: one for simple identifiers and one for identifiers that
 * RenderingUtil judges complex. getSuggestion picks the pair after createSuggestion builds the
 * suggestion, and subclasses can override createSuggestion, as the has-field processor does.
 * Shared constants cover categories, text alone values, plain values, sort fields and has-field
 * terms.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;

public class SuggestProcessor {
    /**
     * Category names get no prefix and are followed by a colon and a space, whether they are
     * simple or complex.
     */
    public static final SuggestProcessor CATEGORY_PROCESSOR = new SuggestProcessor(null, ": ");
    /**
     * For example, a simple option gets "#" before it and a space after it, while a complex option
     * is wrapped as "#{" and "} ".
     */
    public static final SuggestProcessor TEXT_ALONE_VALUE_PROCESSOR = new SuggestProcessor("#", " ", "#{", "} ");
    public static final SuggestProcessor VALUE_PROCESSOR = new SuggestProcessor(null, " ", "{", "} ");
    public static final SuggestProcessor SORT_FIELD_PROCESSOR = VALUE_PROCESSOR;
    /**
     * For field nodes, the suggestion carries a localized "has" message filled with the field
     * alias. Any other suggestable falls back to the default suggestion.
     */
    public static final SuggestProcessor HAS_FIELD_PROCESSOR = new SuggestProcessor(null, " ", "{", "} ") {
        @Override
        protected Suggestion createSuggestion(Suggestable suggestable, String matching, int completionStart, int completionEnd) {
            if (suggestable instanceof BaseFieldNode) {
                BaseFieldNode fieldNode = (BaseFieldNode) suggestable;
                return fieldNode.getSuggestion(matching, completionStart, completionEnd, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuggestProcessor.has_{field_name}", new Object[]{fieldNode.getFieldAlias().getAlias()}));
            }
            return super.createSuggestion(suggestable, matching, completionStart, completionEnd);
        }
    };
    public static final SuggestProcessor ALONE_VALUE_PROCESSOR = VALUE_PROCESSOR;
    /**
     * Every constructor sets this to null and nothing here changes it, so createSuggestion passes
     * a null context.
     */
    private Context context;
    private String simplePrefix;
    private String simpleSuffix;
    private String complexPrefix;
    private String complexSuffix;

    /**
     * Leaves all four affix strings null.
     */
    public SuggestProcessor() {
        this.context = null;
    }

    public SuggestProcessor(String prefix, String suffix) {
        this.context = null;
        this.simplePrefix = prefix;
        this.simpleSuffix = suffix;
        this.complexPrefix = prefix;
        this.complexSuffix = suffix;
    }

    public SuggestProcessor(String simplePrefix, String simpleSuffix, String complexPrefix, String complexSuffix) {
        this.context = null;
        this.simplePrefix = simplePrefix;
        this.simpleSuffix = simpleSuffix;
        this.complexPrefix = complexPrefix;
        this.complexSuffix = complexSuffix;
    }

    @Nullable
    public SuggestItemImpl getSuggestion(Suggestable suggestable, String matching, int completionStart, int completionEnd) {
        Suggestion suggestion = createSuggestion(suggestable, matching, completionStart, completionEnd);
        // A null suggestion is returned as null without any affixes being set.
        if (suggestion == null) {
            return null;
        }

        // The choice depends on the option text, so one processor may wrap one option in braces
        // and leave another bare.
        if (RenderingUtil.isComplexIdentifier(suggestion.getOption())) {
            suggestion.setPrefix(this.complexPrefix);
            suggestion.setSuffix(this.complexSuffix);
        } else {
            suggestion.setPrefix(this.simplePrefix);
            suggestion.setSuffix(this.simpleSuffix);
        }
        return suggestion;
    }

    @Nullable
    protected Suggestion createSuggestion(Suggestable suggestable, String matching, int completionStart, int completionEnd) {
        return suggestable.getSuggestion(context, matching, completionStart, completionEnd);
    }
}
