/*
 * Represents a query value meaning a whole group of states, resolved or unresolved, rather than
 * one state. It keeps the state field type, whose alone custom field it reports, and the
 * unresolved flag that the parser fields read to build filters. The superclass gets null as its
 * first argument and 0 as its fourth, alongside the representation, the readable text and the
 * suggestion flag. Static helpers return the localized words for both groups.
 */
package jetbrains.charisma.customfields.complex.state;

import java.util.Locale;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public class GroupStateFieldValue extends BaseFieldValue {

  private final SingleStateFieldType stateFieldType;
  private final boolean unresolved;

  public GroupStateFieldValue(SingleStateFieldType stateFieldType, boolean unresolved, String representation, String humanReadableValue) {
    // Values built this way are offered as suggestions by default.
    this(stateFieldType, unresolved, representation, humanReadableValue, true);
  }

  public GroupStateFieldValue(SingleStateFieldType stateFieldType, boolean unresolved, String representation, String humanReadableValue, boolean shouldSuggest) {
    super(null, representation, humanReadableValue, 0, shouldSuggest);
    this.stateFieldType = stateFieldType;
    this.unresolved = unresolved;
  }

  @Override
  public BaseField getAloneField() {
    return stateFieldType.getAloneCustomField();
  }

  public boolean isUnresolved() {
    return unresolved;
  }

  public static String getResolvedInLocale(@NotNull final Locale l) {
    // Fetches the "localizer" bean from the service locator on every call, and resolves the
    // message key for the given locale.
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.states.resolved", l);
  }

  public static String getUnresolvedInLocale(@NotNull final Locale l) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.states.unresolved", l);
  }
}
