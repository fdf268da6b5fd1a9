/*
 * Holds the logic for "DraftWorkItem", a BaseWorkItem subtype built through the same construction
 * path under its own type name. createIssueWorkItem turns a draft into an "IssueWorkItem" with the
 * same issue, author, description and type, then deletes the draft.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DraftWorkItemImpl extends BaseWorkItemImpl {
  private static String __ENTITY_TYPE__ = "DraftWorkItem";

  public DraftWorkItemImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(Entity issue, Entity author, String _entityType_) {
    // Adds nothing beyond the base construction of author and issue.
    Entity entity = super._constructor(issue, author, _entityType_);

    return entity;
  }

  public Entity createIssueWorkItem(Entity entity) {
    // The new item gets the draft's issue and author before the draft is removed.
    Entity issueWorkItem = IssueWorkItemImpl.constructor(((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(entity, "BaseWorkItem")).getIssue(entity), AssociationSemantics.getToOne(entity, "author"));

    // Only description and type are copied beyond issue and author; the draft's other fields are
    // not carried over.
    PrimitiveAssociationSemantics.setBlob(issueWorkItem, "description", PrimitiveAssociationSemantics.getBlobAsString(entity, "description"));
    DirectedAssociationSemantics.setToOne(issueWorkItem, "type", AssociationSemantics.getToOne(entity, "type"));

    // The draft is removed after its values have been read, so the copies above must come first.
    EntityOperations.remove(entity);

    return issueWorkItem;
  }

  public static Entity constructor(Entity issue, Entity author) {
    // Looks up the instance that run() registered under "DraftWorkItem".
    return ((DraftWorkItemImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, author, __ENTITY_TYPE__);
  }
}
