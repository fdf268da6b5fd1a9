/*
 * Serves a project's own templates to FreeMarker through the TemplateLoader methods and to other
 * callers through loadContent. Every lookup goes through find, and each method runs inside its own
 * _Txn call. The source object FreeMarker hands back is the entity that findTemplateSource
 * returned.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

/**
 * Loads the templates one project overrides, stored as ProjectNotificationTemplate entities of
 * that project and matched by their freemarkerId property.
 */
public class UserDefinedProjectTemplateLoader implements TemplateLoader, ContentLoader {
  private final Entity project;

  public UserDefinedProjectTemplateLoader(Entity project) {
    this.project = project;
  }

  private Entity find(String id) {
    Entity template = QueryOperations.getFirst(QueryOperations.query(ProjectNotificationTemplateImpl.getForProject(project), "ProjectNotificationTemplate", new PropertyEqual("freemarkerId", id)));
    // A removed entity and a missing one both give null, which FreeMarker reads as no template
    // found for this id.
    return (EntityOperations.equals(template, null) || EntityOperations.isRemoved(template) ? null : template);
  }

  public Object findTemplateSource(final String id) throws IOException {
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return find(id);
      }
    });
  }

  public long getLastModified(final Object object) {
    return _Txn.<Long>eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        // The lastModified property lets FreeMarker's cache tell when stored content has changed;
        // the object must be an entity from findTemplateSource, or the cast fails.
        return PrimitiveAssociationSemantics.get(DnqUtils.cast(object, "ProjectNotificationTemplate"), "lastModified", Long.class, null);
      }
    });
  }

  public Reader getReader(final Object object, String charset) throws IOException {
    return _Txn.<StringReader>eval(new _FunctionTypes._return_P0_E0<StringReader>() {
      public StringReader invoke() {
        return new StringReader(PrimitiveAssociationSemantics.getBlobAsString(DnqUtils.cast(object, "ProjectNotificationTemplate"), "content"));
      }
    });
  }

  /**
   * Nothing to release, because the source is an entity, not an open stream.
   */
  public void closeTemplateSource(Object object) throws IOException {
  }

  public String loadContent(final String id, String encoding) {
    return _Txn.<String>eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity template = find(id);
        // Null means no live override exists for the id in this project.
        return (template == null ? null : PrimitiveAssociationSemantics.getBlobAsString(template, "content"));
      }
    });
  }
}
