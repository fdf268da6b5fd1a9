/*
 * Converts ProfileCheckBox values to and from strings, using the checkbox field name as the string
 * form. fromString resolves a name by searching the checkboxes held by the profileCheckboxes bean.
 */
package jetbrains.charisma.user.profile;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;
import jetbrains.mps.webr.runtime.converter.NullConvertException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class Jetbrains_charisma_user_profile_ProfileCheckBoxConverter extends FixedClassConverter {
  /* ----------------------------------------- creators ------------------------------------------- */
  public Jetbrains_charisma_user_profile_ProfileCheckBoxConverter() {
    super(ProfileCheckBox.class);
  }

  /* ----------------------------------------- Converting -------------------------------------------- */
  public String toString(final Object arg) {
    return doToString((ProfileCheckBox) arg);
  }

  private String doToString(final ProfileCheckBox arg) {
    // The field name is the whole string form, so a round trip returns the same checkbox only
    // while field names are distinct.
    return arg.getFieldName();
  }

  public Object fromString(final String typeName, final String id) {
    // A null id is rejected with NullConvertException rather than searched for.
    if (id == null) throw new NullConvertException(typeName);
    final String s = id;
    // Takes the first checkbox whose field name equals the id, so with duplicate names the earlier
    // one wins.
    return Sequence.fromIterable(((ProfileCheckBoxes) ServiceLocator.getBean("profileCheckboxes")).getCheckBoxes()).findFirst(new IWhereFilter<ProfileCheckBox>() {
      @Override
      public boolean accept(ProfileCheckBox it) {
        return it.getFieldName().equals(s);
      }
    });
  }

}
