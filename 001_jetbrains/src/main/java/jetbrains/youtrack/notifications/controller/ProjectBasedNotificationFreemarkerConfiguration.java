/*
 * FreeMarker configuration for one project's notification templates, which consults the project's
 * user-defined templates and the shared notificationTemplateLoader bean through a cascade loader.
 * The second constructor, used for test notifications, also puts one template given as text first.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.cache.StringTemplateLoader;
import freemarker.cache.TemplateLoader;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.model.EntityExtendedBeansWrapper;

public class ProjectBasedNotificationFreemarkerConfiguration extends FreemarkerConfiguration {
  public ProjectBasedNotificationFreemarkerConfiguration(Entity project) {
    // The project's shortName only labels the configuration in logs.
    super("Project notification configuration for project " + ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
    CascadeTemplateLoader loader = new CascadeTemplateLoader();
    // The project's own loader is placed ahead of the shared loader in the list given to the
    // cascade.
    List<TemplateLoader> loaders = ListSequence.fromListAndArray(new ArrayList<TemplateLoader>(), new UserDefinedProjectTemplateLoader(project), (CascadeTemplateLoader) ServiceLocator.getBean("notificationTemplateLoader"));
    loader.setLoaders(loaders);
    setTemplateLoader(loader);
    // Set before loadSharedData, which casts the wrapper to EntityExtendedBeansWrapper.
    setObjectWrapper((EntityExtendedBeansWrapper) ServiceLocator.getBean("freemarkerObjectWrapper"));
    setDefaultEncoding("utf-8");
    // Template ids are looked up exactly as given, with no locale-suffixed variants tried.
    setLocalizedLookup(false);
    // A delay of zero makes FreeMarker check for changed template sources on every getTemplate
    // call.
    setTemplateUpdateDelay(0);
    setTemplateExceptionHandler(new NotificationExceptionHandler());
    loadSharedData();
  }

  public ProjectBasedNotificationFreemarkerConfiguration(Entity project, String id, String content) {
    super("Test notifications");
    CascadeTemplateLoader loader = new CascadeTemplateLoader();
    StringTemplateLoader customLoader = new StringTemplateLoader();
    customLoader.putTemplate(id, content);
    // With a null project the user-defined project loader is skipped. In both cases the in-memory
    // template under the given id comes first.
    List<TemplateLoader> loaders = EntityOperations.equals(project, null) ? ListSequence.fromListAndArray(new ArrayList<TemplateLoader>(), new TemplateLoader[]{customLoader, (CascadeTemplateLoader) ServiceLocator.getBean("notificationTemplateLoader")}) : ListSequence.fromListAndArray(new ArrayList<TemplateLoader>(), customLoader, new UserDefinedProjectTemplateLoader(project), (CascadeTemplateLoader) ServiceLocator.getBean("notificationTemplateLoader"));
    loader.setLoaders(loaders);
    setTemplateLoader(loader);
    setObjectWrapper((EntityExtendedBeansWrapper) ServiceLocator.getBean("freemarkerObjectWrapper"));
    setDefaultEncoding("utf-8");
    setLocalizedLookup(false);
    setTemplateUpdateDelay(0);
    setTemplateExceptionHandler(new NotificationExceptionHandler());
    loadSharedData();
  }
}
