/*
 * Overrides placeholder lookup to consult a ServletConfig before falling back to the base
 * resolver. The config comes from BaseApplication's servlet, or else from the container in
 * WebLocalScope.LOCAL_CONTAINER.
 */
package webr.framework.controller;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jetbrains.springframework.configuration.runtime.PlaceholderResolver;

/**
 * Resolves ${name} from the servlet of the current local scope: its init parameters, then the
 * context's init parameters, then the context's attributes (the standalone launcher passes
 * catalina.base that way); then from the given properties and the system properties.
 */
public class LocalContextPropertyPlaceholderConfigurer extends PlaceholderResolver {

  @Override
  protected String resolvePlaceholder(String placeholder, Properties props) {
    ServletConfig config = getConfig();
    if (config != null) {
      String value = config.getInitParameter(placeholder);
      ServletContext context = config.getServletContext();
      if (value == null) {
        value = context.getInitParameter(placeholder);
      }
      // The attribute is read twice and turned into text with toString, so attributes that are not
      // strings also resolve.
      if (value == null && context.getAttribute(placeholder) != null) {
        value = context.getAttribute(placeholder).toString();
      }
      // An empty string counts as found; only null falls through to the base resolver.
      if (value != null) {
        return value;
      }
    }
    return super.resolvePlaceholder(placeholder, props);
  }

  private static ServletConfig getConfig() {
    if (BaseApplication.getServlet() != null) {
      return BaseApplication.getServlet().getServletConfig();
    }
    // Used when no servlet is set. With no container either, only the base resolver is consulted.
    BeanContainer container = WebLocalScope.LOCAL_CONTAINER.get();
    return container == null ? null : container.getConfig();
  }
}
