package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One field's change in an issue's history. The string constants are fixed markers compared or
 * emitted as written, so changing their text changes every place that matches on them.
 */
public interface IssueFieldChange {
  String ADDED = "added-value";
  String REMOVED = "removed-value";
  String UNCHANGED = "unchaged-value";
  String SINGLE = "single-value";
  /**
   * Resolved once, when the interface is initialized, through the "localizer" bean. The bean must
   * exist by then, and the text does not follow later locale changes.
   */
  String LOST_CHANGE_PRESENTATION = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueFieldChange.<lost_change>");
  String DELIMITER = "value-delimiter";

  /*
  There might be no visible changes to present, however we might have changes internally
  e.g. custom field with hide property might be changed, but is invisible to user for current project
   */
  boolean hasChanges();

  /*
  we have changes which are visible to the user and worth to present
   */
  boolean hasVisibleChanges();

  @NotNull
  String getFieldName();

  @Nullable
  String getPreviousValue();

  Iterable<String> getPreviousValues();

  @Nullable
  String getNextValue();

  Iterable<String> getNextValues();

  String getCustomFieldChangePresenation();

}
