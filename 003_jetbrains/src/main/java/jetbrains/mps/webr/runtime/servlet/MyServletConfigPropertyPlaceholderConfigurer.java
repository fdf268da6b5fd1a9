/*
 * Resolves Spring ${...} placeholders by checking the servlet's init parameters first, then the
 * regular property lookup. The servlet config is taken from the application context only when that
 * context is a WebApplicationClassPathXmlApplicationContext. With any other context the field
 * stays null, and only the superclass lookup applies. parseStringValue lets other code resolve a
 * single placeholder name on demand through the same order.
 */
package jetbrains.mps.webr.runtime.servlet;

import jetbrains.exodus.core.dataStructures.hash.HashSet;

import java.util.Properties;

import javax.servlet.ServletConfig;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MyServletConfigPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer implements ApplicationContextAware, ServletConfigPropertyPlaceholderResolver {
    /**
     * Passed as the property set for on-demand lookups, so those rely on init parameters and
     * whatever the superclass adds.
     */
    private static final Properties EMPTY_PROPS = new Properties();

    private ServletConfig servletConfig;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        if (applicationContext instanceof WebApplicationClassPathXmlApplicationContext) {
            WebApplicationClassPathXmlApplicationContext webApplicationContext = (WebApplicationClassPathXmlApplicationContext) applicationContext;
            servletConfig = webApplicationContext.getConfig();
        }
    }

    public String parseStringValue(String value) {
        // Wraps the bare name so the parser treats it as a placeholder; for example, "db.url"
        // becomes "${db.url}" and is resolved through resolvePlaceholder. The fresh set starts the
        // record of visited names for this one parse.
        return parseStringValue("${" + value + "}", EMPTY_PROPS, new HashSet<String>());
    }

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        String value = null;
        // Read into a local so that one value is used for both the null check and the lookup.
        final ServletConfig config = servletConfig;
        if (config != null) {
            value = config.getInitParameter(placeholder);
        }
        // The superclass is consulted only when no init parameter exists, so an init parameter set
        // to an empty string still wins.
        if (value == null) {
            value = super.resolvePlaceholder(placeholder, props);
        }
        return value;
    }
}
