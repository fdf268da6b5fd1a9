/*
 * Wraps a Jetty WebAppContext for one web application location and context path, and keeps the
 * init parameters it was built with. The full constructor configures the context in one pass. It
 * uses a bundled web-default.xml as the defaults descriptor when that resource exists, and adds a
 * DefaultingServletHandler only when init parameters are given. It also installs a
 * MyWebAppClassLoader over the given parent or the default one, and turns off WAR extraction.
 * WebServer reads the context through getWac to register it.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.mortbay.jetty.webapp.WebAppContext;

public class WebApp {
  private String webAppPath;
  private WebAppContext wac = null;
  private String contextPath;
  private Map<String, String> paramsMap;

  public WebApp(String webAppPath) throws IOException {
    // The shorter constructors fill in, in turn, an empty context path, null init parameters and a
    // null parent loader.
    this(webAppPath, "");
  }

  public WebApp(String webAppPath, String contextPath) throws IOException {
    this(webAppPath, contextPath, null);
  }

  public WebApp(String webAppPath, String contextPath, Map<String, String> initParams) throws IOException {
    this(webAppPath, contextPath, initParams, null);
  }

  public WebApp(String webAppPath, String contextPath, Map<String, String> initParams, ClassLoader parent) throws IOException {
    this.paramsMap = initParams;
    this.webAppPath = webAppPath;
    this.contextPath = contextPath;
    this.wac = new WebAppContext(this.webAppPath, this.contextPath);
    URL webDefault = WebApp.class.getClassLoader().getResource("jetbrains/mps/webr/standalone/runtime/web-default.xml");
    if (webDefault != null) {
      wac.setDefaultsDescriptor(webDefault.toString());
    }
    if (initParams != null) {
      wac.setServletHandler(new DefaultingServletHandler(initParams));
    }
    wac.setClassLoader(parent != null ? new MyWebAppClassLoader(wac, parent) : new MyWebAppClassLoader(wac));
    wac.setExtractWAR(false);
  }

  public String getWebAppPath() {
    return webAppPath;
  }

  public WebAppContext getWac() {
    return wac;
  }

  public String getInitParam(String key) {
    // Without init parameters every key reads as null.
    return paramsMap == null ? null : paramsMap.get(key); 
  }

  public String getContextPath() {
    return contextPath;
  }

  public ClassLoader getClassLoader(){
    return wac.getClassLoader(); 
  }

  /**
   * Converts the code source URL of mainClass to a file and returns its absolute path, which is
   * the jar or class directory the class was loaded from; a URL that is not a valid URI throws
   * URISyntaxException.
   */
  public static String getJarPath(Class mainClass) throws URISyntaxException {
    URL location = mainClass.getProtectionDomain().getCodeSource().getLocation();
    File jar = new File(location.toURI());
    return jar.getAbsolutePath();
  }
}
