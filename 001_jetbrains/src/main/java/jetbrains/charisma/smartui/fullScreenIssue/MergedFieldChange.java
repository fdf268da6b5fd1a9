/*
 * Combines a custom-field change with a legacy change of the same field into the one change that
 * should be shown. The constructor picks that change once by looking up the legacy map under the
 * custom field's lowercased name, and every getter then delegates to it. The lookup removes the
 * matched entry from the caller's map. Any legacy changes left in that map afterwards are
 * therefore the ones no custom field claimed.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MergedFieldChange implements IssueFieldChange {
  private final CustomFieldChange customFieldChange;
  private Map<String, LegacyFieldChange> legacyChanges;
  private final IssueFieldChange changeToShow;

  public MergedFieldChange(final CustomFieldChange customFieldChange, final Map<String, LegacyFieldChange> legacyChanges) {
    this.customFieldChange = customFieldChange;
    this.legacyChanges = legacyChanges;
    // This may be null when both sides changed and the legacy previous value matches the custom
    // next value. hasChanges and hasVisibleChanges then report false, and the other getters must
    // not be called.
    this.changeToShow = findChangeToShow();
  }

  @Nullable
  @Override
  public String getNextValue() {
    return changeToShow.getNextValue();
  }

  @Override
  public Iterable<String> getNextValues() {
    return changeToShow.getNextValues();
  }

  @Nullable
  @Override
  public String getPreviousValue() {
    return changeToShow.getPreviousValue();
  }

  @Override
  public Iterable<String> getPreviousValues() {
    return changeToShow.getPreviousValues();
  }

  @NotNull
  @Override
  public String getFieldName() {
    return changeToShow.getFieldName();
  }

  @Override
  public String getCustomFieldChangePresenation() {
    return changeToShow.getCustomFieldChangePresenation();
  }

  @Override
  public boolean hasChanges() {
    return changeToShow != null ? changeToShow.hasChanges() : false;
  }

  @Override
  public boolean hasVisibleChanges() {
    return changeToShow != null ? changeToShow.hasVisibleChanges() : false;
  }

  /**
   * No legacy entry keeps the custom change. An unchanged custom field yields the legacy change. A
   * changed custom field with an unchanged legacy change keeps the custom change. When both
   * changed, the result is a synthetic change from the legacy previous value to the custom next
   * value, or null.
   */
  private IssueFieldChange findChangeToShow() {
    IssueFieldChange change = customFieldChange;

    final String key = customFieldChange.getFieldName().toLowerCase();
    final LegacyFieldChange legacyChange = MapSequence.fromMap(legacyChanges).get(key);
    if (legacyChange != null) {
      MapSequence.fromMap(legacyChanges).removeKey(key);
      if (customFieldChange.hasChanges()) {
        if (legacyChange.hasChanges()) {
          final String nextValue = customFieldChange.getNextValue();
          // Example: legacy previous "Open" with custom next "Fixed" gives a change shown as Open
          // to Fixed. Legacy previous "fixed" with custom next "Fixed" matches ignoring case, so
          // the result is null, and so is a legacy change without a previous value.
          if (legacyChange.hasPrev() && !(StringUtils.equalsIgnoreCase(legacyChange.getPreviousValue(), nextValue))) {
            // The synthetic change always reports itself as changed and visible, and its list of
            // next values holds only the custom next value.
            change = new IssueFieldChange() {
              @Override
              public boolean hasChanges() {
                return true;
              }

              @Override
              public boolean hasVisibleChanges() {
                return true;
              }

              @NotNull
              @Override
              public String getFieldName() {
                return legacyChange.getFieldName();
              }

              @Nullable
              @Override
              public String getPreviousValue() {
                return legacyChange.getPreviousValue();
              }

              @Override
              public Iterable<String> getPreviousValues() {
                return legacyChange.getPreviousValues();
              }

              @Nullable
              @Override
              public String getNextValue() {
                return nextValue;
              }

              @Override
              public Iterable<String> getNextValues() {
                return Sequence.singleton(nextValue);
              }

              @Override
              public String getCustomFieldChangePresenation() {
                StringBuilder sb = new StringBuilder();
                String removed = legacyChange.getPreviousValue();
                String added = nextValue;

                boolean hasOld = removed != null;

                if (hasOld) {
                  AbstractFieldChange.appendBuilder(sb, "removed-value", removed, false);
                }
                if (added != null) {
                  String css = hasOld ? "single-value added-value" : "added-value";
                  AbstractFieldChange.appendBuilder(sb, css, added, hasOld);
                }

                return sb.toString();
              }
            };
          } else {
            change = null;
          }
        }
      } else {
        change = legacyChange;
      }
    }
    return change;
  }
}
