/*
 * Placeholder configurer that also resolves one bare key on demand by wrapping it as ${key} and
 * parsing it with empty extra properties.
 */
package jetbrains.springframework.configuration.runtime;

import java.util.HashSet;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PlaceholderResolver extends PropertyPlaceholderConfigurer {

  private static final Properties EMPTY_PROPS = new Properties();

  public String parseStringValue(final String value) {
    return parseStringValue("${" + value + "}", EMPTY_PROPS, new HashSet<String>());
  }

}
