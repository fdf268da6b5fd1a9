/*
 * Builds an embedded Jetty server from an XML configuration and registers WebApp contexts on it.
 * Apps added before start become plain server handlers. Apps added while the server runs go into a
 * ContextHandlerCollection, which enableDynamicHandlers must install before start, and each is
 * started as it is added. The constructor's port overrides the first connector's port; when it is
 * not positive, the port is read back from that connector instead, so getLocalBrowserURL shows the
 * configured port. One static log is created lazily and shared by all instances.
 */
package jetbrains.mps.webr.standalone.runtime;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.xml.XmlConfiguration;

public class WebServer {
  public static Log log;

  /**
   * Form content limit applied to every added context: 5*1000*1000 = 5,000,000.
   */
  public static int MAX_FORM_SIZE = 5*1000*1000;

  private Server server;
  private HandlerCollection handlerCollection;
  private int port;

  public WebServer(int port, String configFileName) throws Exception {
    this.port = port;
    createHttpServer(configFileName);
  }

  public WebServer(int port) throws Exception {
    this(port, null);
  }

  public Server getServer() {
    return server;
  }

  public void addApp(WebApp app){
    createLogIfNotExists();

    WebAppContext context = app.getWac();
    context.setMaxFormContentSize(MAX_FORM_SIZE);

    // On a running server the context goes into the dynamic collection, which is started first if
    // needed; the context is then started itself, and any start failure surfaces as
    // IllegalStateException.
    if (server.isStarted()) {
      HandlerCollection handlerCollection = this.handlerCollection;
      if (handlerCollection == null) {
        throw new IllegalStateException("Can't add dynamic handler. Call enableDynamicHandlers() before starting server.");
      }
      if (!handlerCollection.isStarted()) {
        try {
          handlerCollection.start();
        } catch (Exception ex) {
          throw new IllegalStateException("Can't start handler collection.", ex);
        }
      }
      // The context is given the server before it joins the collection and starts.
      context.setServer(server);
      handlerCollection.addHandler(context);
      if (!context.isStarted()) {
        try {
          context.start();
        } catch (Exception ex) {
          throw new IllegalStateException("Can't start context.", ex);
        }
      }
    }
    else {
      server.addHandler(context);
    }
    log.info("Configuration complete for app at " + app.getContextPath());
  }

  public void removeApp(WebApp app) {
    WebAppContext context = app.getWac();
    // Removing from both the collection and the server covers either way addApp may have
    // registered the context.
    if (server.isStarted() && handlerCollection != null) {
      handlerCollection.removeHandler(context);
    }
    server.removeHandler(context);
  }

  public void start() throws Exception {
    createLogIfNotExists();
    try {
      server.start();
      log.info("Start complete");
    }
    catch(Exception e) {
      log.error("Can't start server", e);
      server.stop();
      throw e;
    }
  }

  public void stop() {
    try {
      server.stop();
    } catch (Exception e) {
      log.error("Can't stop server", e);
    }
  }

  public void enableDynamicHandlers() {
    // This must run before start, because addApp on a running server throws IllegalStateException
    // when no collection exists.
    handlerCollection = new ContextHandlerCollection();
    server.addHandler(handlerCollection);
  }

  public String getLocalBrowserURL(WebApp app) {
    return "http://localhost:"+port+"/"+app.getContextPath();
  }

  public void createLogIfNotExists(){
    if(log==null) {
      log = LogFactory.getLog(this.getClass());
    }
  }

  private void createHttpServer(String configFileName) throws Exception {
    XmlConfiguration c;
    // A null or empty name falls back to the standalone.xml resource beside this class;
    // configFileName is then reused only to name the source in the error below.
    if(StringUtils.isEmpty(configFileName)) {
      c = new XmlConfiguration(this.getClass().getResourceAsStream("standalone.xml"));
      configFileName = "standalone-server xml resource";
    }
    else {
      c = new XmlConfiguration((new File(configFileName)).toURI().toURL());
    }
    server = (Server) c.configure();
    // A configuration without any connector is rejected, since the port logic below needs
    // connector 0.
    if (server.getConnectors().length <= 0) {
      throw new IllegalArgumentException("No connectors configured in " + configFileName);
    }
    // Example: port 0 with a connector configured on 8080 leaves the connector alone and sets port
    // to 8080, while port 9090 moves connector 0 to 9090.
    if (port > 0) {
      server.getConnectors()[0].setPort(port);
    }
    else {
      port = server.getConnectors()[0].getPort();
    }
  }

}
