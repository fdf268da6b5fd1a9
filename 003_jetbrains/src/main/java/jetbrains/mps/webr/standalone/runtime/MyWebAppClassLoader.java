/*
 * Jetty web-app class loader whose getResources, when the context does not give the parent loader
 * priority and the name is not a system path, returns only the resources this loader finds itself
 * and leaves parent-side matches out.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import org.mortbay.jetty.webapp.WebAppClassLoader;
import org.mortbay.jetty.webapp.WebAppContext;

public class MyWebAppClassLoader extends WebAppClassLoader {
  public MyWebAppClassLoader(WebAppContext context) throws IOException {
    super(context);
  }

  public MyWebAppClassLoader(WebAppContext context, ClassLoader parent) throws IOException {
    // The superclass takes the parent loader first and the context second, the reverse of this
    // constructor's parameter order.
    super(parent, context);
  }

  @Override
  public Enumeration<URL> getResources(String name) throws IOException {
    if (!((WebAppContext)getContext()).isParentLoaderPriority() && !isSystemPath(name))
    {
      return findResources(name);
    }
    else
    {
      return super.getResources(name);
    }
  }

}
