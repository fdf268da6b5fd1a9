/*
 * Application-wide settings and services held by the bean registered as "centralManager": request
 * processors, the type converter, session variable initializers, application name, version and
 * build, the FreeMarker configuration and a few flags. The type converter is used here for
 * id-string conversions and by BaseApplication for session and cookie values.
 * getFreemarkerConfiguration installs a class path template loader lazily on first use after each
 * setFreemarkerConfiguration.
 */
package webr.framework.controller;

import freemarker.template.Configuration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.freemarker.ClasspathTemplateLoader;
import jetbrains.mps.webr.runtime.session.SessionVariableInitializer;

import webr.framework.controller.requestProcessor.RequestProcessor;

public final class CentralManager {

  private Iterable<RequestProcessor> myRequestProcessors;

  private TypeConvertManager myTypeConvertManager;

  /**
   * Maps a session field name to what supplies its first value when the field is read before being
   * set.
   */
  private Map<String, SessionVariableInitializer> mySessionVariableInitializers = new HashMap<String, SessionVariableInitializer>();

  private String myApplicationName;
  private String myAppicationVersion;
  private String myAppicationBuild;

  private Configuration myFreemarkerConfiguration;
  private boolean myFreemarkerConfigurationInited;
  /**
   * Null until setDebugMode runs; isAppDebugMode unboxes it, so the setter must be called first.
   */
  private Boolean myBooleanDebugMode = null;

  private boolean myUsingStaticHtml;


  
  private boolean streamedBuilderContext = false;

  public boolean isStreamedBuilderContext() {
    return streamedBuilderContext;
  }

  public void setStreamedBuilderContext(boolean streamedBuilderContext) {
    this.streamedBuilderContext = streamedBuilderContext;
  }

  public Iterable<RequestProcessor> getRequestProcessors() {
    return myRequestProcessors;
  }

  public void setRequestProcessors(Iterable<RequestProcessor> requestProcessors) {
    myRequestProcessors = requestProcessors;
  }

  public TypeConvertManager getTypeConvertManager() {
    return myTypeConvertManager;
  }

  public void setTypeConvertManager(TypeConvertManager typeConvertManager) {
    this.myTypeConvertManager = typeConvertManager;
  }

  public Map<String, SessionVariableInitializer> getSessionVariableInitializers() {
    return mySessionVariableInitializers;
  }

  public void setSessionVariableInitializers(Map<String, SessionVariableInitializer> sessionVariableInitializers) {
    mySessionVariableInitializers = sessionVariableInitializers;
  }

  public Object getTransactionID() {
    // The HTTP session id of the current request serves as the transaction id; needs a bound
    // request.
    return BaseApplication.getRequest().getSession().getId();
  }

  public String toIdString(Object object) {
    return myTypeConvertManager.toString(object);
  }

  /**
   * Package-private; BaseApplication uses it to restore cookie values.
   */
  Object fromIdString(String valueAsString, String className) {
    return myTypeConvertManager.fromString(valueAsString, className);
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  public void setApplicationName(String applicationName) {
    myApplicationName = applicationName;
  }

  public String getAppicationVersion() {
    return myAppicationVersion;
  }

  public void setAppicationVersion(String appicationVersion) {
    myAppicationVersion = appicationVersion;
  }

  public String getAppicationBuild() {
    return myAppicationBuild;
  }

  public void setAppicationBuild(String appicationBuild) {
    myAppicationBuild = appicationBuild;
  }

  public void setFreemarkerConfiguration(Configuration freemarkerConfiguration) {
    myFreemarkerConfiguration = freemarkerConfiguration;
    myFreemarkerConfigurationInited = false;
  }

  public Configuration getFreemarkerConfiguration() throws IOException {
    if (!myFreemarkerConfigurationInited) {
      // The loader uses the servlet's class loader, so a servlet must be bound to the thread on
      // the first call after a new configuration is set.
      myFreemarkerConfiguration.setTemplateLoader(new ClasspathTemplateLoader(BaseApplication.getServlet().getClass().getClassLoader()));
      myFreemarkerConfigurationInited = true;
    }
    return myFreemarkerConfiguration;
  }

  public void setDebugMode(String debugMode) {
    // Debug mode is on unless the text is "false" in any case: null or "no" turn it on, "FALSE"
    // turns it off.
    myBooleanDebugMode = (debugMode == null || !debugMode.equalsIgnoreCase("false"));
  }

  public boolean isAppDebugMode() {
    return myBooleanDebugMode;  
  }

  public void setUsingStaticHtml(boolean usingStaticHtml) {
    myUsingStaticHtml = usingStaticHtml;
  }

  public boolean isUsingStaticHtml() {
    return myUsingStaticHtml;
  }

}
