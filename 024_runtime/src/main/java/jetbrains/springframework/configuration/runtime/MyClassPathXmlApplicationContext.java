/*
 * Spring classpath XML context customized for this runtime: it skips XML validation, picks its
 * resource pattern resolver by probing the classpath, and on close clears the static
 * ServiceLocator. The constructors only pass their arguments to the matching superclass
 * constructors.
 */
package jetbrains.springframework.configuration.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.ResourcePatternResolver;

public class MyClassPathXmlApplicationContext extends ClassPathXmlApplicationContext {

  private static final Log log = LogFactory.getLog(MyClassPathXmlApplicationContext.class);

  public MyClassPathXmlApplicationContext(final String[] configs) throws BeansException {
    super(configs);
  }

  public MyClassPathXmlApplicationContext(final String[] configs, final ApplicationContext applicationContext) throws BeansException {
    super(configs, applicationContext);
  }

  /**
   * Runs during every close of this context, including one started by a shutdown hook.
   */
  protected void onClose() {
    // disable ServiceLocator.getBean
    ServiceLocator.deinit();
  }

  public MyClassPathXmlApplicationContext(final String[] configLocations, final boolean refresh) throws BeansException {
    super(configLocations, refresh);
  }

  public MyClassPathXmlApplicationContext(final String[] configLocations, final boolean refresh, final ApplicationContext parent) throws BeansException {
    super(configLocations, refresh, parent);
  }

  protected void initBeanDefinitionReader(XmlBeanDefinitionReader beanDefinitionReader) {
    super.initBeanDefinitionReader(beanDefinitionReader);
    // Bean XML is read without DTD or XSD validation, so documents are not checked against their
    // declared grammar.
    beanDefinitionReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
  }

  protected ResourcePatternResolver getResourcePatternResolver() {
    // Spring asks for this resolver while the context is being constructed. Both VFS classes must
    // load and instantiate; any Throwable, such as NoClassDefFoundError, selects
    // MyPathMatchingResourcePatternResolver bound to this context.
    try {
      Class.forName("org.jboss.virtual.VirtualFileVisitor");
      final Class resolverClass = Class.forName("org.jboss.spring.vfs.VFSResourcePatternResolver");
      final ResourcePatternResolver resolver = (ResourcePatternResolver) resolverClass.newInstance();
      log.info("Run under jboss 5.x");
      log.info("Use jboss speific resource pattern resolver.");
      return resolver;
    } catch (Throwable e) {
      log.info("Use patched resource pattern resolver.");
      return new MyPathMatchingResourcePatternResolver(this);
    }
  }

}
