/*
 * Servlet holder that installs a given map as its inherited _initParams field, using the map as
 * passed; DefaultingServletHandler supplies a fresh copy for each holder.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.util.Map;

import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Servlet holder created with preset init parameters.
 */
public class DefaultingServletHolder extends ServletHolder{
  public DefaultingServletHolder(Map initParams) {
    _initParams = initParams;
  }

  public DefaultingServletHolder(Map initParams, Class servlet) {
    super(servlet);
    _initParams = initParams;
  }
}
