/*
 * Adds nothing to Spring's PathMatchingResourcePatternResolver; the constructor only passes the
 * given resource loader to the superclass, which resolves location patterns through it.
 */
package jetbrains.springframework.configuration.runtime;

import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * The resource pattern resolver used outside JBoss: Spring's path matching resolver over the
 * context's resource loader.
 */
public class MyPathMatchingResourcePatternResolver extends PathMatchingResourcePatternResolver {
  public MyPathMatchingResourcePatternResolver(ResourceLoader resourceLoader) {
    super(resourceLoader);
  }
}
