/*
 * Describes a field name, stored with the alias it was typed as, for completion. Its description
 * is localized through the "localizer" bean. A suggestion uses the alias text and is produced only
 * when the alias allows it. Equality and hashing use the field alone.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;

public class BaseFieldNode implements Suggestable {
  private BaseField field;
  private FieldAlias alias;
  public boolean expired;

  public BaseFieldNode(BaseField c, FieldAlias alias) {
    this.field = c;
    this.alias = alias;
  }

  public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
    // Looks up the localized "by {field}" message using the field's presentation, then delegates
    // to the four-argument overload.
    final String description = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BaseFieldNode.by_{field_name}", new Object[]{field.getPresentation()});
    return getSuggestion(matching, completionStart, completionEnd, description);
  }

  @Nullable
  public Suggestion getSuggestion(String matching, int completionStart, int completionEnd, String description) {
    // Returns null when the alias is not to be suggested. Otherwise the suggestion shows the alias
    // and highlights from offset 0 over the typed text.
    if (alias.shouldSuggest()) {
      return new Suggestion(
        alias.getAlias(),
        description,
        completionStart, completionEnd, 0, matching.length(), SuggestionType.CATEGORY_NAME);
    } else {
      return null;
    }
  }

  public BaseField getField() {
    return field;
  }

  public FieldAlias getFieldAlias() {
    return alias;
  }

  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof BaseFieldNode)) {
      return false;
    }
    BaseFieldNode that = (BaseFieldNode) o;
    // Only the field is compared, so two nodes reaching the same field through different aliases
    // are equal and share a hash.
    return field.equals(that.field);
  }

  public int hashCode() {
    return field.hashCode();
  }

  public String getName() {
    // Returns the alias text, not the field's presentation.
    return alias.getAlias();
  }
}
