/*
 * Implements an avatar backed by a stored file. It extends AvatarImpl, registers under
 * "FileAvatar", creates entities that link to a file and builds URLs for that file.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FileAvatarImpl extends AvatarImpl {
  private static String __ENTITY_TYPE__ = "FileAvatar";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Takes the file as an extra argument, so the "file" link is set while the entity is being
   * created.
   */
  protected Entity _constructor(Entity file, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "file", file);
    return entity;
  }

  public String getAvatarUrl(Entity entity) {
    new TBuilderContext();
    // Passes null for both size arguments, which asks for no particular size.
    return UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(entity, "file"), null, null, true);
  }

  public String getAvatarUrl(Integer dimension, Entity entity) {
    new TBuilderContext();
    // Passes the same dimension to both size arguments, so the requested picture is square.
    return UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(entity, "file"), dimension, dimension, true);
  }

  public static Entity constructor(Entity file) {
    return ((FileAvatarImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(file, __ENTITY_TYPE__);
  }
}
