/*
 * Spring-backed service locator for the web tier. Each constructor passes the config locations,
 * the shutdown-hook flag and a context creator on to AbstractServiceLocator, then logs the Tomcat
 * base directory when one is set. WEB_CONTEXT_CREATOR is the default creator and builds
 * WebApplicationClassPathXmlApplicationContext instances. Placeholders are resolved through
 * LocalContextPropertyPlaceholderConfigurer.
 */
package webr.framework.controller;

import jetbrains.mps.webr.runtime.servlet.WebApplicationClassPathXmlApplicationContext;
import jetbrains.springframework.configuration.runtime.AbstractServiceLocator;
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContext;
import jetbrains.springframework.configuration.runtime.MyClassPathXmlApplicationContextCreator;
import jetbrains.springframework.configuration.runtime.PlaceholderResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;

public class WebClasspathXmlServiceLocator extends AbstractServiceLocator {

    private static final Log log = LogFactory.getLog(WebClasspathXmlServiceLocator.class);

    /**
     * The default creator is used by every constructor that does not take a creator argument, and
     * the register flag is passed through unchanged.
     */
    protected static final MyClassPathXmlApplicationContextCreator WEB_CONTEXT_CREATOR = new MyClassPathXmlApplicationContextCreator() {
        public MyClassPathXmlApplicationContext create(String[] configLocations, boolean register) throws BeansException {
            return new WebApplicationClassPathXmlApplicationContext(configLocations, register);
        }
    };

    public WebClasspathXmlServiceLocator(String[] configs) {
        this(configs, WEB_CONTEXT_CREATOR);
    }

    public WebClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks) {
        this(configs, registerShutdownHooks, WEB_CONTEXT_CREATOR);
    }

    /**
     * When no flag is given, registerShutdownHooks defaults to true.
     */
    public WebClasspathXmlServiceLocator(String[] configs, MyClassPathXmlApplicationContextCreator contextCreator) {
        this(configs, true, contextCreator);
    }

    public WebClasspathXmlServiceLocator(String[] configs, boolean registerShutdownHooks, MyClassPathXmlApplicationContextCreator contextCreator) {
        super(configs, registerShutdownHooks, contextCreator);
        checkTomcat();
    }

    /**
     * Supplies LocalContextPropertyPlaceholderConfigurer as the placeholder resolver, and the
     * result must never be null.
     */
    @NotNull
    protected PlaceholderResolver doCreatePlaceholderResolver() {
        return new LocalContextPropertyPlaceholderConfigurer();
    }

    /**
     * Detection rests only on the catalina.base system property, and when it is absent nothing is
     * logged.
     */
    private static void checkTomcat() {
        if (System.getProperty("catalina.base") != null) {
            log.info("Running under Tomcat [" + System.getProperty("catalina.base") + "]");
        }
    }
}
