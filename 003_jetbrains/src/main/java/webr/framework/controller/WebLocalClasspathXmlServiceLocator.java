/*
 * Extends the web locator with a "local" bean scope, backed by WebLocalScope, and a shared cache
 * of beans resolved through the factory. A post-processor registers that scope, so bean
 * definitions can name it. getBean tries the caller's local container first, then the globalBeans
 * cache under a read lock, and finally the Spring factory. It caches the factory result only when
 * that result did not land in the local container. closeLocal tears down the current context's
 * container and, once none remain, closes the whole factory unless the opt-out property is true.
 */
package webr.framework.controller;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContextCreator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.Scope;

public class WebLocalClasspathXmlServiceLocator extends WebClasspathXmlServiceLocator {
    private static final Log log = LogFactory.getLog(WebLocalClasspathXmlServiceLocator.class);

    /**
     * A single scope instance is shared by every locator in the JVM, and WebLocalScope keeps its
     * state in static fields.
     */
    private static final Scope LOCAL = new WebLocalScope();

    public static String DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE_OPTION = "jetbrains.mps.webr.doNotCloseGlobalScopeOnLastLocalScopeClose";
    /**
     * The property is read once, at class initialisation, through Boolean.getBoolean, so it must
     * be set before then, and only the value "true" (any case) enables it.
     */
    private static boolean DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE = Boolean.getBoolean(DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE_OPTION);

    protected final HashMap<String, Object> testBeans = new HashMap<String, Object>();
    /**
     * Caches beans that the factory resolved outside any local container, and it is guarded by the
     * read/write lock pair below.
     */
    protected final HashMap<String, Object> globalBeans = new HashMap<String, Object>();

    private final Lock globalReadLock;
    private final Lock globalWriteLock;

    public WebLocalClasspathXmlServiceLocator(String[] configs) {
        this(configs, WEB_CONTEXT_CREATOR);
    }

    public WebLocalClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks) {
        this(configs, registerShutdownHooks, WEB_CONTEXT_CREATOR);
    }

    public WebLocalClasspathXmlServiceLocator(String[] configs, MyClassPathXmlApplicationContextCreator contextCreator) {
        this(configs, true, contextCreator);
    }

    public WebLocalClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks, MyClassPathXmlApplicationContextCreator contextCreator) {
        super(configs, registerShutdownHooks, contextCreator);

        // The scope is registered under the name "local" when the factory runs its
        // post-processors, which is the name that bean definitions with scope="local" refer to.
        beanFactory.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor() {
            public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
                beanFactory.registerScope("local", LOCAL);

            }
        });

        // Both locks come from one ReentrantReadWriteLock, so lookups in globalBeans can run
        // concurrently while a put holds exclusive access.
        final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
        globalReadLock = rwLock.readLock();
        globalWriteLock = rwLock.writeLock();
    }

    public Object getBean(String name) {
        checkClosed(name);
        BeanContainer container = WebLocalScope.getContainer();
        Object result = container.getBean(name);
        if (result != null) {
            return result;
        }
        try {
            globalReadLock.lock();
            result = globalBeans.get(name);
        } finally {
            globalReadLock.unlock();
        }
        if (result != null) {
            return result;
        }
        // A local-scoped bean created by this call has already been stored by WebLocalScope.get,
        // so the second container lookup finds it and keeps it out of globalBeans. Any other bean,
        // for example a singleton, is cached, so later calls skip the factory.
        result = beanFactory.getBean(name);
        if (container.getBean(name) == null) {
            try {
                globalWriteLock.lock();
                globalBeans.put(name, result);
            } finally {
                globalWriteLock.unlock();
            }
        }
        return result;
    }

    /**
     * Bypasses both the local container and the globalBeans cache, and a name the factory lacks
     * yields null instead of an exception.
     */
    public Object getOptionalBean(String name) {
        checkClosed(name);
        if (beanFactory.containsBean(name)) {
            return beanFactory.getBean(name);
        } else {
            return null;
        }
    }

    /**
     * With includeNonSingletons false and allowEagerInit true, only singleton beans of the type
     * are returned, including those from parent factories.
     */
    public Map getBeansOfType(Class type) {
        checkClosed(type.toString());
        return BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type, false, true);
    }

    /**
     * Returns the non-singleton beans of the type: all matching beans minus the singletons. For
     * example, with singleton a and local-scoped b of the type, the first map is {a, b}, exclude
     * is {a}, and {b} is returned.
     */
    public Map getLocalBeansOfType(Class type) {
        checkClosed(type.toString());
        Map result = BeanFactoryUtils.beansOfTypeIncludingAncestors(beanFactory, type, true, true);
        Map exclude = getBeansOfType(type);
        for (Object key : exclude.keySet()) {
            result.remove(key);
        }
        return result;
    }

    /**
     * Destroys every context's local container before marking the locator closed and closing the
     * factory, so the local beans are torn down while the factory handed to them is still open.
     */
    @Override
    public void close() {
        WebLocalScope.closeAll(beanFactory.getBeanFactory());
        if (log.isInfoEnabled()) {
            log.info("Closing global web appplication's scope.");
        }
        closed = true;
        beanFactory.close();
    }

    /**
     * Does nothing once the factory is inactive, so calls made after close are ignored.
     */
    public void closeLocal() {
        if (this.beanFactory.isActive()) {
            if (log.isInfoEnabled()) {
                log.info("Closing local web appplication's scope.");
            }
            WebLocalScope.close(this.beanFactory.getBeanFactory());
            // isEmpty covers all servlet contexts, not only this one, so the global factory closes
            // only when the last context's container has gone.
            if (WebLocalScope.isEmpty() && !DO_NOT_CLOSE_GLOBAL_ON_LAST_LOCAL_CLOSE) {
                close();
            }
        }
    }
}
