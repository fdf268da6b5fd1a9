/*
 * Routes each log4j event to a file appender chosen by the "domain" init parameter of the servlet
 * config that the event carries in its MDC, so each domain logs to its own file. An appender is
 * built the first time an event arrives for its domain, then cached in the appenders map until
 * close() is called. The file path starts from a base property taken from servlet init parameters,
 * servlet context attributes or system properties, and the configured file name is appended to it.
 * Events with no servlet config in their MDC are dropped.
 */
package webr.framework.controller;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jetbrains.exodus.core.dataStructures.hash.HashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

public class MultiplexingRollingFileAppender extends AppenderSkeleton {
  private static final String INIT_PARAM_KEY = "domain";

  /**
   * Cache keyed by the domain init parameter; only createAppender adds to it and close empties it.
   */
  protected final Map<String, WriterAppender> appenders = new HashMap<String, WriterAppender>();
  private String myParameter; // File or directory parameter used as file parent
  private String myFile; // File name to append
  private String myMaxFileSize;
  private int myMaxBackupIndex;
  private boolean myBufferedIO = false;
  private int myBufferSize = 32 * 1024;
  private boolean useRolling = true; // rolling or file appender

  @Override
  protected void append(LoggingEvent event) {
    Object servletInfo = event.getMDC(WebLocalScope.MDC_SERVLET_CONTEXT_KEY);
    // Events logged outside a servlet scope carry no config, so they are discarded rather than
    // written anywhere.
    if (servletInfo != null) {
      ServletConfig config = (ServletConfig) servletInfo;
      WriterAppender appender = appenders.get(config.getInitParameter(INIT_PARAM_KEY));
      if (appender == null) {
        appender = createAppender(config);
      }
      appender.append(event);
    }
  }

  /**
   * Init parameters are copied first and context attributes second, so a context attribute
   * overrides an init parameter of the same name. The base key is the configured parameter if
   * defined, else catalina.base, else user.home. For example, with the parameter unset,
   * catalina.base set and file "/logs/app.log", the path becomes "${catalina.base}/logs/app.log"
   * before substitution. An IOException from the constructors is rethrown unchecked.
   */
  private WriterAppender createAppender(ServletConfig servletConfig) throws IllegalArgumentException {
    Properties configProps = new Properties();
    Enumeration e = servletConfig.getInitParameterNames();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      configProps.put(name, servletConfig.getInitParameter(name));
    }

    ServletContext ctx = servletConfig.getServletContext();
    e = ctx.getAttributeNames();
    while (e.hasMoreElements()) {
      String name = (String) e.nextElement();
      configProps.put(name, ctx.getAttribute(name));
    }
    FileAppender rollingAppender;
    try {
      String key;
      if (isPropertyDefined(getParameter(), configProps)) {
        key = getParameter();
      } else if (isPropertyDefined("catalina.base", configProps)) {
        key = "catalina.base";
      } else {
        key = "user.home";
      }
      String fname = OptionConverter.substVars("${" + key + "}" + getFile(), configProps);
      if (getRolling()) {
        RollingFileAppender roller = new RollingFileAppender(this.layout, fname);
        roller.setMaxFileSize(getMaxFileSize());
        roller.setMaxBackupIndex(getMaxBackupIndex());
        rollingAppender = roller;
      } else {
        rollingAppender = new FileAppender(this.layout, fname);
      }
    } catch (IOException ioe) {
      throw new RuntimeException("Can't create rolling appender", ioe);
    }

    // The buffer size is applied only when buffered IO is on.
    rollingAppender.setBufferedIO(myBufferedIO);
    if (myBufferedIO) {
      rollingAppender.setBufferSize(myBufferSize);
    }

    // The threshold and layout come from this appender. activateOptions applies the buffering
    // settings to the open file, so it has to follow the setters.
    rollingAppender.setThreshold(this.threshold);
    rollingAppender.activateOptions();

    appenders.put(servletConfig.getInitParameter(INIT_PARAM_KEY), rollingAppender);
    return rollingAppender;
  }

  private boolean isPropertyDefined(String key, Properties props) {
    // A key counts as defined when props or the system properties hold a non-null value for it; a
    // null key is never defined.
    return key != null && (props.getProperty(key) != null || System.getProperty(key) != null);
  }

  @Override
  public boolean requiresLayout() {
    return true;
  }

  @Override
  public void close() {
    // After close, the next event for a domain creates a fresh appender.
    for (WriterAppender a : appenders.values()) {
      a.close();
    }
    appenders.clear();
  }

  protected String getParameter() {
    return myParameter;
  }

  /**
   * Should be a name of system or servlet parameter
   */
  public void setParameter(String parameter) {
    this.myParameter = parameter;
  }

  protected String getFile() {
    return myFile;
  }

  /**
   * Name of the file, relative to ${${parameter}}
   */
  public void setFile(String file) {
    this.myFile = file;
  }

  protected String getMaxFileSize() {
    return myMaxFileSize;
  }

  public void setMaxFileSize(String maxFileSize) {
    this.myMaxFileSize = maxFileSize;
  }

  protected int getMaxBackupIndex() {
    return myMaxBackupIndex;
  }

  public void setMaxBackupIndex(int maxBackupIndex) {
    this.myMaxBackupIndex = maxBackupIndex;
  }

  public boolean getBufferedIO() {
    return myBufferedIO;
  }

  public void setBufferedIO(boolean bufferedIO) {
    this.myBufferedIO = bufferedIO;
  }

  public int getBufferSize() {
    return myBufferSize;
  }

  public void setBufferSize(int bufferSize) {
    this.myBufferSize = bufferSize;
  }

  public boolean getRolling() {
    return useRolling;
  }

  public void setRolling(boolean rolling) {
    this.useRolling = rolling;
  }
}
