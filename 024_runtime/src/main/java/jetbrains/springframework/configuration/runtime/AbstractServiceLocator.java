/*
 * Wraps a Spring classpath XML application context and caches looked-up beans by id. The
 * constructor adds a database companion for each config location, builds the context unrefreshed
 * through the given creator and registers a placeholder resolver before anything loads; init then
 * refreshes it. Lookups share one synchronized id-to-bean map that test beans can pre-fill, and
 * close raises a flag that makes later lookups throw.
 */
package jetbrains.springframework.configuration.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationNotAllowedException;
import org.springframework.beans.factory.BeanCurrentlyInCreationException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.ResourcePatternResolver;

public abstract class AbstractServiceLocator implements IServiceLocator {

  /**
   * Passes init straight through as the context's refresh flag; this class always asks for false.
   */
  public static final MyClassPathXmlApplicationContextCreator DEFAULT_CONTEXT_CREATOR = new MyClassPathXmlApplicationContextCreator() {
    public MyClassPathXmlApplicationContext create(final String[] configs, final boolean init) throws BeansException {
      return new MyClassPathXmlApplicationContext(configs, init);
    }
  };

  private static final Log log = LogFactory.getLog(AbstractServiceLocator.class);
  @NotNull
  protected final ClassPathXmlApplicationContext beanFactory;
  /**
   * Id-to-bean cache, locked on itself; filled by getBean, memorizeBean and setTestBean, emptied
   * by close.
   */
  protected final Map<String, Object> nameToBean = new HashMap<String, Object>();
  protected final PlaceholderResolver resolver;
  protected boolean closed = false;

  protected AbstractServiceLocator(final String[] configs, final boolean registerShutdownHooks, final MyClassPathXmlApplicationContextCreator creator) {
    logAllInitConfigs(configs);
    // create
    beanFactory = creator.create(addDatabaseConfigsLocations(configs), false);
    resolver = doCreatePlaceholderResolver();
    beanFactory.addBeanFactoryPostProcessor(resolver);
    if (log.isInfoEnabled()) {
      log.info("Adding default placeholder resolver: " + resolver.getClass().getSimpleName());
    }
    if (registerShutdownHooks) {
      beanFactory.registerShutdownHook();
    }
  }

  protected void logAllInitConfigs(final String[] configs) {
    if (log.isInfoEnabled()) {
      log.info("----------------------------------------");
      log.info("Init xml spring configuration with configs: ");
      for (final String c : configs) {
        log.info("    " + c);
      }
      log.info("----------------------------------------");
    }
  }

  public PlaceholderResolver getResolver() {
    return resolver;
  }

  public void init() {
    beanFactory.refresh();
  }

  public Object getBean(final String id) {
    checkClosed(id);
    synchronized (nameToBean) {
      Object res = nameToBean.get(id);
      if (res == null) {
        // A null from the map counts as a miss, so the context's result is cached on the first
        // request.
        res = beanFactory.getBean(id);
        nameToBean.put(id, res);
      }
      return res;
    }
  }

  /**
   * Same lookup as getBean but leaves the cache untouched; memorizeBean can store the result
   * later.
   */
  protected Object getBeanDontMemorize(final String id) {
    synchronized (nameToBean) {
      Object res = nameToBean.get(id);
      if (res == null) {
        res = beanFactory.getBean(id);
      }
      return res;
    }
  }

  protected void memorizeBean(final String id, final Object bean) {
    synchronized (nameToBean) {
      // An existing entry, such as a test bean, is kept.
      if (!nameToBean.containsKey(id)) {
        nameToBean.put(id, bean);
      }
    }
  }

  public boolean beanDefined(final String id) {
    checkClosed(id);

    final ClassPathXmlApplicationContext beanFactory = this.beanFactory;
    if (beanFactory == null) return false;

    try {
      // This creates the bean if needed; a bean caught mid-creation counts as defined, and other
      // bean exceptions propagate.
      final Object bean = beanFactory.getBean(id);
      return bean != null;
    } catch (BeanCurrentlyInCreationException ex) {
      return true;
    } catch (NoSuchBeanDefinitionException ex) {
      return false;
    }
  }

  @Deprecated
  public void setTestBean(final String id, final Object testBeanImplementation) {
    checkClosed(id);
    synchronized (nameToBean) {
      // Overwrites any cached entry, so later getBean calls return this object; getOptionalBean
      // reads the context directly and does not see it.
      nameToBean.put(id, testBeanImplementation);
    }
  }

  public Object getOptionalBean(final String id) {
    checkClosed(id);
    return beanFactory.containsBean(id) ? beanFactory.getBean(id) : null;
  }

  public Map getBeansOfType(final Class type) {
    checkClosed(type.toString());
    // Includes beans from ancestor contexts; the type's string form only names it in the
    // closed-factory exception.
    return BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type);
  }

  public Map getLocalBeansOfType(final Class type) {
    return Collections.EMPTY_MAP;
  }

  public ResourcePatternResolver getResourceLoader() {
    return beanFactory;
  }

  public synchronized void close() {
    log.debug("Close xml spring configuration.");

    // The flag goes up before the context closes, so lookups made from destroy callbacks hit
    // checkClosed and throw.
    closed = true;
    // close
    beanFactory.close();
    // clear
    nameToBean.clear();
  }

  public void closeLocal() {
    // nothing
  }

  protected PlaceholderResolver doCreatePlaceholderResolver() {
    return new PlaceholderResolver();
  }

  private static String[] addDatabaseConfigsLocations(final String[] configs) {
    final List<String> res = new ArrayList<String>();
    for (String c : configs) {
      if (c != null) {
        res.add(c);
        if (c.contains("*.")) {
          res.add(c.replace("*.", "*ConfigurationDatabase."));
        } else {
          res.add(c.replace("*Configuration.xml", "*ConfigurationDatabase.xml"));
        }
      }
    }
    return res.toArray(new String[res.size()]);
  }

  protected void checkClosed(final String beanName) {
    if (closed) {
      throw new BeanCreationNotAllowedException(beanName, "Bean creation not allowed while this factory is in destruction (Do not request a bean from a BeanFactory in a destroy method implementation!)");
    }
  }

}
