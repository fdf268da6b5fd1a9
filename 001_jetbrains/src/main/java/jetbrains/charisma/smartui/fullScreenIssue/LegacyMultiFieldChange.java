/*
 * Describes how a multi-valued issue field changed between two issue entities, as the values
 * removed and the values added. The constructor reads both value collections once through
 * issueFieldGetter. Removed and added values are recomputed by exclusion on each call, with null
 * standing for none, and are turned into text through the representation getter.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Iterator;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.Nullable;

public class LegacyMultiFieldChange extends AbstractFieldChange<Entity> implements LegacyFieldChange {
  private Iterable prevValues;
  private Iterable nextValues;
  /**
   * Turns one value entity into display text; a null result marks a value that cannot be shown.
   */
  private _FunctionTypes._return_P1_E0<? extends String, ? super Entity> valueGetter;
  private String myFieldName;

  public LegacyMultiFieldChange(Entity previous,
                                Entity next,
                                String fieldName,
                                _FunctionTypes._return_P1_E0<? extends Iterable, ? super Entity> issueFieldGetter,
                                _FunctionTypes._return_P1_E0<? extends String, ? super Entity> representaionGetter) {
    super(previous, next);
    setFieldName(fieldName);
    this.valueGetter = representaionGetter;
    // Both collections are fixed here, so later calls see the values from construction time.
    this.prevValues = issueFieldGetter.invoke(previous);
    this.nextValues = issueFieldGetter.invoke(next);
  }

  @Nullable
  public String getPreviousValue() {
    return getValuePresentation(getRemoved());
  }

  public Iterable<String> getPreviousValues() {
    return getValuesPresentation(getRemoved());
  }

  @Nullable
  public String getNextValue() {
    return getValuePresentation(getAdded());
  }

  public Iterable<String> getNextValues() {
    return getValuesPresentation(getAdded());
  }


  private Iterable getAdded() {
    return exclude(nextValues, prevValues);
  }

  private Iterable getRemoved() {
    return exclude(prevValues, nextValues);
  }

  /**
   * Returns the values in left that are not in right, or null if there are none. Example: prev {A,
   * B} and next {B, C} give removed {A} and added {C}.
   */
  private Iterable exclude(Iterable left, Iterable right) {
    Iterable excluded = QueryOperations.exclude(left, right);
    return QueryOperations.isEmpty(excluded) ? null : excluded;
  }

  public boolean hasChanges() {
    // Compares the whole collections with CustomFieldPrototypeImpl.equals instead of testing
    // whether the exclusions are empty.
    return !CustomFieldPrototypeImpl.equals(prevValues, nextValues);
  }

  public boolean hasVisibleChanges() {
    return hasChanges();
  }


  public boolean hasPrev() {
    return getRemoved() != null;
  }

  public boolean hasNext() {
    return getAdded() != null;
  }

  /**
   * Joins values with a localized separator; if any value's text is null, the whole result is
   * LOST_CHANGE_PRESENTATION.
   */
  private String getValuePresentation(Iterable iter) {
    if (iter == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    Iterator<Entity> iterator = iter.iterator();
    boolean first = true;
    while (iterator.hasNext()) {
      String value = valueGetter.invoke(iterator.next());
      if (value == null) {
        return LOST_CHANGE_PRESENTATION;
      }
      if (!first) {
        builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LegacyMultiFieldChange."));
      }
      builder.append(value);
      first = false;
    }
    return builder.toString();
  }

  /**
   * Maps the values lazily and replaces each null text on its own, unlike getValuePresentation.
   */
  private Iterable<String> getValuesPresentation(Iterable iter) {
    if (iter == null) {
      return null;
    }
    return Sequence.fromIterable(iter).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        String value = valueGetter.invoke(it);
        if (value == null) {
          value = IssueFieldChange.LOST_CHANGE_PRESENTATION;
        }
        return value;
      }
    });
  }

  /**
   * Writes the removed values before the added ones; the result is empty when neither set has
   * values.
   */
  public String getCustomFieldChangePresenation() {
    StringBuilder sb = new StringBuilder();
    Iterable removed = getRemoved();
    Iterable added = getAdded();
    if (removed != null) {
      appendBuilder(sb, "removed-value", getValuePresentation(removed), false);
    }
    if (added != null) {
      appendBuilder(sb, "added-value", getValuePresentation(added), false);
    }
    return sb.toString();
  }

  public String getFieldName() {
    return myFieldName;
  }

  private void setFieldName(String value) {
    myFieldName = value;
  }
}
