/*
 * Keeps the notification configuration provider's set of projects in step with stored per-project
 * notification templates. init registers entity listeners: a deleted project is dropped from the
 * provider, and a newly added project template adds its project. A removed project template logs
 * its discarded content and drops the project once no templates remain for it. addProjects fills
 * the provider in one pass with every project that currently has at least one template. The
 * provider is looked up by bean name on each use rather than held in a field.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ProjectTemplatesUtil {
  public ProjectTemplatesUtil() {
  }

  /**
   * Registers the listeners with the global events multiplexer; until this runs, nothing in this
   * class reacts to project or template changes.
   */
  public void init() {
    EventsMultiplexer.getInstance().addListener("Project", new EntityAdapter<Entity>() {
      // A deleted project is dropped from the provider as a whole, whatever templates it had.
      public void removedAsync(Entity p) {
        NotificationFreemarkerConfigurationProvider provider = (NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean(
            "notificationConfigurationProvider");
        provider.removeProject(p);
      }
    });
    EventsMultiplexer.getInstance().addListener("ProjectNotificationTemplate", new EntityAdapter<Entity>() {
      public void addedAsync(Entity projectTemplate) {
        NotificationFreemarkerConfigurationProvider provider = (NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean(
            "notificationConfigurationProvider");
        // The added template's project link is what gets registered, so the project becomes known
        // on its first template, and later templates repeat the call for the same project.
        provider.addProject((Entity) AssociationSemantics.getToOne(projectTemplate, "project"));
      }

      public void removedAsync(Entity projectTemplate) {
        final Entity p = (Entity) AssociationSemantics.getToOne(projectTemplate, "project");
        // When the template vanished because its project is being deleted, only a note is logged;
        // the project listener above takes care of the provider.
        if (EntityOperations.isRemoved(p)) {
          UserDefinedTemplateManager.TEMPLATE_LOG.info("Project " + PrimitiveAssociationSemantics.get(p, "name",
              String.class, IssueFolderImpl.getNullName()) + " is being deleted, hence all custom templates for it will be deleted");
        } else {
          // Otherwise the template was removed on its own, so its id and content are logged before
          // checking whether it was the project's last one.
          ProjectTemplatesUtil.log((String) PrimitiveAssociationSemantics.get(projectTemplate, "freemarkerId",
              String.class, null), PrimitiveAssociationSemantics.getBlobAsString(projectTemplate, "content"), p);
          Iterable<Entity> templates = (Iterable<Entity>) QueryOperations.query(null, "ProjectNotificationTemplate", new LinkEqual("project", p));
          // The project is dropped only when no template links to it any more, so a project that
          // had two templates keeps its entry after one of them is removed.
          if (QueryOperations.isEmpty(templates)) {
            // we have to remove the project now
            NotificationFreemarkerConfigurationProvider provider = (NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean(
                "notificationConfigurationProvider");
            provider.removeProject(p);
          }
        }
      }
    });
  }

  public void addProjects() {
    Iterable<Entity> projects = (Iterable<Entity>) QueryOperations.queryGetAll("Project");
    for (Entity p : Sequence.fromIterable(projects)) {
      Iterable<Entity> templates = (Iterable<Entity>) QueryOperations.query(null, "ProjectNotificationTemplate",
          new LinkEqual("project", p));
      // Projects without templates are skipped, so the provider ends up holding only projects that
      // have custom templates.
      if (!QueryOperations.isEmpty(templates)) {
        NotificationFreemarkerConfigurationProvider provider = (NotificationFreemarkerConfigurationProvider) ServiceLocator.getBean(
            "notificationConfigurationProvider");
        provider.addProject(p);
      }
    }
  }

  /**
   * Static so the listener above can call it; the project name falls back to the issue folder null
   * name when the property is unset.
   */
  public static void log(String freemarkerId, String content, Entity p) {
    UserDefinedTemplateManager.TEMPLATE_LOG.info("--------------------Reset to default-------------------------------");
    UserDefinedTemplateManager.TEMPLATE_LOG.info("Notification template " + freemarkerId + ", deleted user defined content" +
        " for project " + PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName()) + ":");
    UserDefinedTemplateManager.TEMPLATE_LOG.info("-------------------------------------------------------------------");
    UserDefinedTemplateManager.TEMPLATE_LOG.info(content);
  }

}
