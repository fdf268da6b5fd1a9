/*
 * Contract the static ServiceLocator delegates to: bean lookup and test overrides, type queries, a
 * resource loader and placeholder resolver, and a lifecycle where init follows construction and
 * close ends use.
 */
package jetbrains.springframework.configuration.runtime;

import java.util.Map;

import org.springframework.core.io.support.ResourcePatternResolver;

public interface IServiceLocator {

  PlaceholderResolver getResolver();

  Object getBean(final String id);

  boolean beanDefined(final String id);

  @Deprecated
  void setTestBean(final String id, final Object testBeanImplementation);

  Object getOptionalBean(final String id);

  Map getBeansOfType(final Class type);

  Map getLocalBeansOfType(final Class type);

  ResourcePatternResolver getResourceLoader();

  void init();

  void close();

  void closeLocal();

}
