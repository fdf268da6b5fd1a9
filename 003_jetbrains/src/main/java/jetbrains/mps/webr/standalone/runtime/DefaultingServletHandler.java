/*
 * Jetty servlet handler that gives every servlet holder it creates its own HashMap copy of one
 * shared set of init parameters, by way of DefaultingServletHolder.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.util.HashMap;
import java.util.Map;

import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Servlet handler whose new holders start with a copy of the given init parameters.
 */
public class DefaultingServletHandler extends ServletHandler {
  protected Map _initParams;

  @SuppressWarnings("unchecked")
  public DefaultingServletHandler(Map initParams) {
    _initParams = initParams;
  }

  @Override
  @SuppressWarnings("unchecked")
  public ServletHolder newServletHolder() {
    // Copying per holder keeps one servlet's parameter changes out of the shared map and out of
    // other holders; a null map would make the HashMap constructor throw NullPointerException.
    return new DefaultingServletHolder(new HashMap (_initParams));
  }

  @Override
  @SuppressWarnings("unchecked")
  public ServletHolder newServletHolder(Class servlet) {
    return new DefaultingServletHolder(new HashMap (_initParams), servlet);
  }
}
