/*
 * Holds editable form values for a user group, copied from an existing group entity or set to
 * defaults for a new one, plus optional save and cancel callbacks. Through UploadedImage it
 * exposes the group's stored icon and a pending uploaded file name.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.misc.UploadedImage;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class GroupData implements UploadedImage {
  public String name;
  public Entity icon;
  public boolean addNewUser;
  /**
   * Final, so it is fixed at construction: false for a new group, otherwise the stored flag.
   */
  public final boolean allUsersGroup;
  public String description;
  public String uploadedFile;
  public final _FunctionTypes._void_P0_E0 onSave;
  private final _FunctionTypes._void_P0_E0 onCancel;

  public GroupData(final Entity group, final _FunctionTypes._void_P0_E0 onSave, final _FunctionTypes._void_P0_E0 onCancel) {
    // A null group means a new one: only name and allUsersGroup are set, so icon, description and
    // uploadedFile stay null and addNewUser stays false.
    if (EntityOperations.equals(group, null)) {
      this.name = "New Group";
      this.allUsersGroup = false;
    } else {
      this.name = PrimitiveAssociationSemantics.<String>get(group, "name", String.class, "All Users");
      this.icon = AssociationSemantics.<Entity>getToOne(group, "icon");
      // booleanValue() is called on the stored flags, so an existing group needs both addNewUser
      // and allUsersGroup set.
      this.addNewUser = PrimitiveAssociationSemantics.<Boolean>get(group, "addNewUser", Boolean.class, null).booleanValue();
      this.allUsersGroup = PrimitiveAssociationSemantics.<Boolean>get(group, "allUsersGroup", Boolean.class, null).booleanValue();
      this.description = PrimitiveAssociationSemantics.<String>get(group, "description", String.class, null);
      this.uploadedFile = null;
    }
    this.onSave = onSave;
    this.onCancel = onCancel;
  }

  /**
   * Either callback may be null; the calls then do nothing.
   */
  public void onSave() {
    if (onSave != null) {
      onSave.invoke();
    }
  }

  public void onCancel() {
    if (onCancel != null) {
      onCancel.invoke();
    }
  }

  @Override
  public Entity getSavedFile() {
    return icon;
  }

  @Override
  public String getUploadedFile() {
    return uploadedFile;
  }

  @Override
  public void setUploadedFile(String uploadedFile) {
    this.uploadedFile = uploadedFile;
  }

}
