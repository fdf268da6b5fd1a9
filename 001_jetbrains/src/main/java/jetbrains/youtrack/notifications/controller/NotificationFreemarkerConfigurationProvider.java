/*
 * Chooses the FreeMarker configuration for a project. It keeps one configuration per registered
 * project and uses the default configuration for a null project or one that has not been
 * registered. Projects are added and removed explicitly, and the map is safe for concurrent
 * access. The default must be set before lookups; otherwise they throw IllegalStateException.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.template.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationFreemarkerConfigurationProvider {
  /**
   * Keyed by project entity. Lookups rely on the entity's equals and hashCode.
   */
  private final Map<Entity, Configuration> projectConfigurations = new ConcurrentHashMap<Entity, freemarker.template.Configuration>();
  private Configuration myDefaultConfiguration;

  public NotificationFreemarkerConfigurationProvider() {
    super();
  }

  @NotNull
  public Configuration getConfiguration(@Nullable Entity project) {
    // A null project goes straight to the default configuration.
    if (EntityOperations.equals(project, null)) {
      Configuration defaultConfiguration = getDefaultConfiguration();
      if (defaultConfiguration == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/youtrack/notifications/controller/NotificationFreemarkerConfigurationProvider", "getConfiguration"));
      }
      return defaultConfiguration;
    }
    Configuration configuration = projectConfigurations.get(project);
    // A project that was never added also falls back to the default, not to an error.
    if (configuration == null) {
      Configuration defaultConfiguration = getDefaultConfiguration();
      if (defaultConfiguration == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/youtrack/notifications/controller/NotificationFreemarkerConfigurationProvider", "getConfiguration"));
      }
      return defaultConfiguration;
    }
    if (configuration == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/youtrack/notifications/controller/NotificationFreemarkerConfigurationProvider", "getConfiguration"));
    }
    return configuration;
  }

  public boolean hasConfiguration(Entity project) {
    return projectConfigurations.get(project) != null;
  }

  /**
   * Builds a new configuration each time, replacing any earlier one for the same project.
   */
  public void addProject(Entity project) {
    projectConfigurations.put(project, new ProjectBasedNotificationFreemarkerConfiguration(project));
  }

  public void removeProject(Entity project) {
    projectConfigurations.remove(project);
  }

  public Configuration getDefaultConfiguration() {
    return myDefaultConfiguration;
  }

  public void setDefaultConfiguration(Configuration value) {
    this.myDefaultConfiguration = value;
  }
}
