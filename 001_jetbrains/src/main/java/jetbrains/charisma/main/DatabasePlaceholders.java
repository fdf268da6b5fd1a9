/*
 * Resolves the database and backup location placeholders through the placeholder configurer shared
 * by the service locator, and also exposes that configurer. The class holds no state, so each call
 * resolves anew.
 */
package jetbrains.charisma.main;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public final class DatabasePlaceholders {

  public String resolveDbLocation() {
    return ServiceLocator.getResolver().parseStringValue("database.location");
  }

  public String resolveBackupLocation() {
    return ServiceLocator.getResolver().parseStringValue("database.backup.location");
  }

  public PropertyPlaceholderConfigurer getResolver() {
    return ServiceLocator.getResolver();
  }
}
