/*
 * Validates and stores the set of profile checkboxes. setCheckBoxes rejects a list in which a
 * field name appears more than once, then keeps a list copy sorted by title. getCheckBoxes hands
 * back only the entries whose isVisible is true.
 */
package jetbrains.charisma.user.profile;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ProfileCheckBoxes {

  private Iterable<ProfileCheckBox> checkBoxes;

  public void setCheckBoxes(Iterable<ProfileCheckBox> checkBoxes) {
    Iterable<String> names = Sequence.fromIterable(checkBoxes).select(new ISelector<ProfileCheckBox, String>() {
      public String select(ProfileCheckBox it) {
        return it.getFieldName();
      }
    });
    // Compares the names with their distinct form; anything left over marks a field name declared
    // more than once.
    Iterable<String> duplicateNames = Sequence.fromIterable(names).disjunction(Sequence.fromIterable(names).distinct());
    if (Sequence.fromIterable(duplicateNames).isNotEmpty()) {
      // The repeated names are made distinct again so each is listed once, joined with a separator
      // taken from the localizer.
      String list = IterableUtils.join(Sequence.fromIterable(duplicateNames).distinct(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProfileCheckBoxes.", new Object[]{

      }));
      // Throwing here leaves any previously stored checkboxes untouched.
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProfileCheckBoxes.Checkboxes_for_{list}_are_declared_2_or_more_times", new Object[]{
        list
      }));
    }
    // Sorted once by title and copied into a list, so later reads see this order without sorting
    // again.
    this.checkBoxes = Sequence.fromIterable(checkBoxes).sort(new ISelector<ProfileCheckBox, Comparable<?>>() {
      public Comparable<?> select(ProfileCheckBox it) {
        return it.getTitle();
      }
    }, true).toListSequence();
  }

  public Iterable<ProfileCheckBox> getCheckBoxes() {
    // Hidden checkboxes stay stored; they are only filtered out when read.
    return Sequence.fromIterable(checkBoxes).where(new IWhereFilter<ProfileCheckBox>() {
      public boolean accept(ProfileCheckBox it) {
        return it.isVisible();
      }
    });
  }
}
