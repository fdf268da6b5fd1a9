/*
 * Carries the application logo state while it is being edited: the saved logo entity, read from
 * the logo association of the entity passed in, plus the uploaded file value. It also carries
 * optional callbacks for save and cancel.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.misc.UploadedImage;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class LogoData implements UploadedImage {
  public Entity logo;
  public String uploadedFile;

  /**
   * Either callback may be null, and onSave and onCancel then do nothing.
   */
  private final _FunctionTypes._void_P0_E0 onSave;
  private final _FunctionTypes._void_P0_E0 onCancel;

  public LogoData(Entity amd, _FunctionTypes._void_P0_E0 onSave, _FunctionTypes._void_P0_E0 onCancel) {
    reset(amd);
    this.onSave = onSave;
    this.onCancel = onCancel;
  }

  /**
   * Re-reads the saved logo from the entity and drops any pending upload, returning the object to
   * its persisted state.
   */
  public void reset(Entity amd) {
    logo = AssociationSemantics.<Entity>getToOne(amd, "logo");
    uploadedFile = null;
  }

  public void onSave() {
    if (onSave != null) onSave.invoke();
  }

  public void onCancel() {
    if (onCancel != null) onCancel.invoke();
  }

  @Override
  public Entity getSavedFile() {
    return logo;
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
