/*
 * Concrete classpath XML locator whose constructors only fill in defaults before calling the base
 * constructor: a shutdown hook unless told otherwise, and ServiceLocator's default creator when
 * none is given.
 */
package jetbrains.springframework.configuration.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClasspathXmlServiceLocator extends AbstractServiceLocator {

  private static final Log log = LogFactory.getLog(ClasspathXmlServiceLocator.class);

  public ClasspathXmlServiceLocator(final String[] configs) {
    // The shutdown hook closes the context when the JVM exits.
    this(configs, true);
  }

  public ClasspathXmlServiceLocator(final String[] configs, final boolean addShutdownHook) {
    this(configs, addShutdownHook, ServiceLocator.DEFAULT_CONTEXT_CREATOR);
  }

  public ClasspathXmlServiceLocator(final String[] configs, final MyClassPathXmlApplicationContextCreator creator) {
    this(configs, true, creator);
  }

  public ClasspathXmlServiceLocator(final String[] configs, final boolean addShutdownHook, final MyClassPathXmlApplicationContextCreator creator) {
    super(configs, addShutdownHook, creator);
  }

}
