/*
 * Jetty web-app class loader that sends resource lookups for a null or empty name to
 * ResourceLoader.findAllResources, and otherwise keeps Jetty's behaviour unchanged.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

import jetbrains.mps.webr.util.ResourceLoader;

import org.eclipse.jetty.webapp.WebAppClassLoader;

public class WebrWebAppClassLoader extends WebAppClassLoader { 

  public WebrWebAppClassLoader(Context context) throws IOException {
    super(context);
  }

  public WebrWebAppClassLoader(ClassLoader parent, Context context) throws IOException {
    super(parent, context);
  }

  @Override
  public Enumeration<URL> findResources(String string) throws IOException {
    // Only a non-null, non-empty name reaches Jetty's lookup; null or "" goes to the else branch.
    if(string != null && string.length()!= 0) {
      return super.findResources(string);
    } else {
      return ResourceLoader.findAllResources(this);
    }
  } 
  
  /**
   * Delegates directly, so classes load exactly as in Jetty's WebAppClassLoader.
   */
  @Override
  public Class<?> loadClass(String string) throws ClassNotFoundException {      
      return super.loadClass(string);      
  }
}
