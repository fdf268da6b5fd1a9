/*
 * Avatar backed by a stored file. run registers the instance under "FileAvatar". The static
 * constructor makes or reuses the entity, runs the base Avatar constructor on it and links the
 * given file. getAvatarUrl returns the persistent-file URL of whatever entity the passed entity
 * links to through "file".
 */
package jetbrains.charisma.user.avatar;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FileAvatarImpl extends AvatarImpl {
  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("FileAvatar", this);

  }

  @Override
  public String getAvatarUrl(Entity this_User) {
    TBuilderContext builderContext = new TBuilderContext();
    // The URL is built from the "file" link of the passed entity. If that link is empty, the
    // result is whatever UrlUtil returns for a null file.
    return UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(this_User, "file"), null, null, true);
  }


  public static Entity constructor(Entity file, Entity __entity__) {
    Entity this_FileAvatar = __entity__;
    if (EntityOperations.equals(__entity__, null)) {
      this_FileAvatar = DnqUtils.getCurrentTransientSession().newEntity("FileAvatar");
    }
    // The entity is already non-null here, so the base constructor only runs its setup on it and
    // does not create a second "Avatar".
    AvatarImpl.constructor(this_FileAvatar);
    Entity file1 = file;
    DirectedAssociationSemantics.setToOne(this_FileAvatar, "file", file1);
    return this_FileAvatar;
  }

}
