/*
 * Userpic kind backed by a stored file: the constructor links the entity to a file entity through
 * "file", and getPictureUrl turns that link into a persistent-file URL.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FileUserpicImpl extends UserpicImpl {
  public FileUserpicImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("FileUserpic", this);
  }

  @Override
  public String getPictureUrl(Entity entity) {
    new TBuilderContext();
    return UrlUtil.getPersistentFileUrl(AssociationSemantics.getToOne(entity, "file"), null, null, true);
  }

  public static Entity constructor(Entity file, Entity _entity) {
    Entity entity;
    // Creating the FileUserpic here and passing it on keeps UserpicImpl.constructor from creating
    // a separate Userpic entity, because it reuses any non-null entity.
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("FileUserpic");
    } else {
      entity = _entity;
    }

    UserpicImpl.constructor(entity);
    DirectedAssociationSemantics.setToOne(entity, "file", file);
    return entity;
  }
}
