/*
 * Holds the avatar choice being edited for one user entity: the chosen type, the avatar entity
 * read from the user, and the name of a file uploaded but not yet saved. initAvatar fills these
 * from the user's stored avatar, getAvatarUrl builds a preview URL for the current choice, and
 * saveAvatar writes the choice back to the user's avatar association. The constructor sets only
 * sourceUser, so avatarType must be set by initAvatar or by the caller before either switch runs.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.misc.UploadedFile;
import jetbrains.charisma.misc.UploadedFiles;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.avatar.AvatarType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.userManagement.runtime.user.AvatarImpl;
import jetbrains.mps.webr.userManagement.runtime.user.FileAvatarImpl;
import jetbrains.mps.webr.userManagement.runtime.user.GRAvatarImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

public class AvatarData {
  public Entity sourceUser;
  /**
   * Chosen kind of avatar; initAvatar derives it from the stored avatar's class, and the edit form
   * may change it afterwards.
   */
  public AvatarType avatarType;
  /**
   * Avatar entity linked to the user when initAvatar ran, or null if there was none.
   */
  public Entity avatar;
  /**
   * Name of a pending upload, looked up through UploadedFiles; null means no new file was chosen.
   */
  public String uploadedAvatar;

  public AvatarData(Entity sourceUser) {
    this.sourceUser = sourceUser;
  }

  /**
   * Returns the image URL for the current choice; emailAddress is the e-mail as currently entered,
   * which may differ from the stored one.
   */
  public String getAvatarUrl(String emailAddress) {
    switch (avatarType) {
      case GRAVATAR: {
        // The stored Gravatar is reused only when the e-mail is unchanged; if both e-mails are
        // null, the user's default 60 pixel URL is returned instead.
        if (equalsNullSafe(PrimitiveAssociationSemantics.get(sourceUser, "email", String.class, null), emailAddress) && DnqUtils._instanceOf(avatar, "GRAvatar")) {
          return (emailAddress != null) ? (((AvatarImpl) (Object) DnqUtils.getPersistentClassInstance(this.avatar, "Avatar")).getAvatarUrl(avatar)) : (((UserImpl) DnqUtils.getPersistentClassInstance(this.sourceUser, "User")).getDefaultAvatarUrl(60, this.sourceUser));
        }
        // preview the gravatar for the new e-mail, then undo the temporary changes
        PrimitiveAssociationSemantics.set(sourceUser, "email", emailAddress, String.class);
        Entity ava = GRAvatarImpl.constructor();
        AggregationAssociationSemantics.setOneToOne(sourceUser, "avatar", "user", ava);
        String result = ((GRAvatarImpl) (Object) DnqUtils.getPersistentClassInstance(ava, "GRAvatar")).getAvatarUrl(60, ava);
        // Reverting the transient session drops both the e-mail change and the temporary GRAvatar,
        // so the preview leaves nothing behind.
        DnqUtils.getCurrentTransientSession().revert();
        return result;
      }
      case FILE: {
        // A pending upload takes priority over the stored avatar and is shown through the
        // UploadedFiles dispatch URL with its name as the query parameter.
        if (uploadedAvatar != null) {
          return UrlUtil.getDispatchActionUrl("UploadedFiles", "name", new QueryParameter("name", uploadedAvatar, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
        }
        if (!EntityOperations.equals(this.avatar, null)) {
          return ((AvatarImpl) (Object) DnqUtils.getPersistentClassInstance(this.avatar, "Avatar")).getAvatarUrl(avatar);
        }
        // fall through
      }
      default: {
        // Reached for NO_PICTURE and for FILE when there is neither an upload nor a stored avatar.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(sourceUser, "User")).getDefaultAvatarUrl(60, sourceUser);
      }
    }
  }

  /**
   * Clears any pending upload and maps the stored avatar to a type: FileAvatar gives FILE,
   * GRAvatar gives GRAVATAR, and anything else, including no avatar, gives NO_PICTURE.
   */
  public void initAvatar() {
    this.uploadedAvatar = null;
    this.avatar = AssociationSemantics.getToOne(this.sourceUser, "avatar");
    if (DnqUtils._instanceOf(this.avatar, "FileAvatar")) {
      this.avatarType = AvatarType.FILE;
    } else if (DnqUtils._instanceOf(AssociationSemantics.getToOne(this.sourceUser, "avatar"), "GRAvatar")) {
      this.avatarType = AvatarType.GRAVATAR;
    } else {
      this.avatarType = AvatarType.NO_PICTURE;
    }
  }

  public void saveAvatar() {
    Entity previousAvatar = AssociationSemantics.getToOne(sourceUser, "avatar");
    switch (avatarType) {
      case FILE:
        // FILE without a new upload keeps the existing avatar untouched.
        if (uploadedAvatar != null) {
          UploadedFile file = UploadedFiles.getUploadedFile(uploadedAvatar);
          // The old avatar is removed before the new one is attached; if the name finds no
          // uploaded file, the user is left with no avatar.
          if (!EntityOperations.equals(previousAvatar, null)) {
            EntityOperations.remove(previousAvatar);
          }
          if (file != null)
            AggregationAssociationSemantics.setOneToOne(this.sourceUser, "avatar", "user", FileAvatarImpl.constructor(UploadedFiles.convertToPersistent(file)));
        }
        break;

      case GRAVATAR:
        // An existing Gravatar is kept as is; any other avatar is replaced by a fresh GRAvatar.
        if (!DnqUtils._instanceOf(previousAvatar, "GRAvatar")) {
          if (!EntityOperations.equals(previousAvatar, null))
            EntityOperations.remove(previousAvatar);
          AggregationAssociationSemantics.setOneToOne(this.sourceUser, "avatar", "user", GRAvatarImpl.constructor());
        }
        break;
      // NO_PICTURE removes whatever avatar the user had.
      default:
        if (!EntityOperations.equals(previousAvatar, null)) {
          EntityOperations.remove(previousAvatar);
        }
    }
  }

  /**
   * True when both arguments are null or when o.equals(o1) holds.
   */
  private static boolean equalsNullSafe(Object o, Object o1) {
    return o != null ? o.equals(o1) : o == o1;
  }
}
