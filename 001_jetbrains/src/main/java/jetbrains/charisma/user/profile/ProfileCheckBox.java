/*
 * Binds one boolean field of an entity's "profile" link to a checkbox. The title is localized from
 * a message key, reads and writes go to the named field, and the reverse flag inverts the value in
 * both directions.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ProfileCheckBox {
  private String titleLocalizationId;
  private String fieldName;
  private boolean reverse;
  private ProfileCheckboxVisiblity myVisibility;


  public ProfileCheckBox(String title, String field, boolean revFlag) {
    titleLocalizationId = title;
    fieldName = field;
    reverse = revFlag;
  }


  public String getTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(titleLocalizationId, new Object[0]);
  }

  /**
   * With reverse true, set(obj, true) stores false, and get then turns that false back into true.
   */
  public void set(Entity obj, boolean value) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(obj, "profile"), fieldName, reverse ? !(value) : value);
  }

  public boolean get(Entity obj) {
    Boolean val = (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(obj, "profile"), fieldName, Boolean.class,null);
    return reverse ? !(val) : val;
  }

  public String getFieldName() {
    return fieldName;
  }

  public boolean isVisible() {

    // With no visibility object the checkbox is always visible.
    return getVisibility() == null ? true : getVisibility().get();

  }

  public ProfileCheckboxVisiblity getVisibility() {
    return myVisibility;
  }

  public void setVisibility(ProfileCheckboxVisiblity value) {
    myVisibility = value;
  }

}
