/*
 * Keeps per-project overrides of notification templates, each linked to one project and keyed by
 * its template id. The static methods find overrides by the project link plus the freemarkerId
 * property. setContentForProject updates an existing override or creates one. The
 * resetContentForProject overloads delete overrides by id, by notification, or for every component
 * type. resetAllTemplatesToGlobal deletes all of a project's overrides except those whose ids are
 * in a locked set. Creation goes through the inherited constructor, so overrides carry the same
 * properties as plain templates.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.main.Notification;

public class ProjectNotificationTemplateImpl extends NotificationTemplateImpl {

  private static String __ENTITY_TYPE__ = "ProjectNotificationTemplate";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, String id, String content, String _entityType_) {
    // The parent sets id, content and lastModified under this subclass's entity type before the
    // project link is added.
    Entity _created_ = super._constructor(id, content, _entityType_);
    DirectedAssociationSemantics.setToOne(_created_, "project", project);
    return _created_;
  }

  //static constructor

  public static Entity constructor(Entity project, String id, String content) {
    return ((ProjectNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, id, content, __ENTITY_TYPE__);
  }

  //static methods
  
  @SuppressWarnings("unchecked")
  public static Iterable<Entity> getForProject(Entity project) {
    // Returns a query over every override linked to the project; a project with none yields an
    // empty result.
    return QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("project", project));
  }

  @SuppressWarnings("unchecked")
  public static void setContentForProject(Entity project, String id, String content) {
    // Only the first match is used, so if a project/id pair was stored twice the other entities
    // stay as they are.
    Entity template = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new And(new LinkEqual("project", project), new PropertyEqual("freemarkerId", id))));
    // With no override yet, a first edit of id X for project P inserts a new entity. Otherwise
    // content and lastModified are rewritten in place through the parent's setContent.
    if(EntityOperations.equals(template, null)) {
      constructor(project, id, content);
    } else {
      ((NotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "NotificationTemplate")).setContent(content, template);   
    }
  }
  
  public static void resetContentForProject(Entity project, Notification notification) {
    // Resolves one template id per component type and deletes the matching override for each.
    for(NotificationComponentType type : NotificationComponentType.values()) {
      resetContentForProject(project, notification, type);  
    }
  }
  
  public static void resetContentForProject(Entity project, Notification notification, NotificationComponentType type) {
    resetContentForProject(project, notification.getTemplateId(type));
  }
  
  @SuppressWarnings("unchecked")
  public static void resetContentForProject(Entity project, String id) {
    Entity template = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new And(new LinkEqual("project", project), new PropertyEqual("freemarkerId", id))));
    // Nothing matching means nothing is removed, so resetting a template the project never changed
    // does nothing.
    if(!EntityOperations.equals(template, null)) {
      EntityOperations.remove(template);
    }
  }
  
  @SuppressWarnings("unchecked")
  public static Iterable<String> resetAllTemplatesToGlobal(Entity project, Set<String> locked) {
    Iterable<Entity> templates = QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("project", project));
    // The initial capacity is the number of overrides, which is the most ids the method can
    // return.
    List<String> result = ListSequence.fromList(new ArrayList<String>(QueryOperations.getSize(templates)));
    for(Entity template : Sequence.fromIterable(templates)) {
      String id = (String) PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null);
      // Ids in locked keep their override; every other override is recorded and deleted. For
      // example, overrides a and b with locked {b} remove a and return [a].
      if(!SetSequence.fromSet(locked).contains(id)) {
        result.add(id);
        EntityOperations.remove(template);  
      }
    }
    return result;
  }
  
}
