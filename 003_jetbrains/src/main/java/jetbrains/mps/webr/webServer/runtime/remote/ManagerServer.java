/*
 * Server side of the loopback management channel: create binds the first free local port from
 * START_PORT upward and serves it on a daemon thread until delete is called. Connections are
 * handled in turn on that thread. After the handshake, a method name is read and dispatched to the
 * matching interface method, and any result is written back as a serialized object. Logger queries
 * and updates go through a MyFilter built from the denied-loggers file, while stop, kill and
 * reload are passed to the WebServerProcess on separate threads.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagerServer implements IWebServerManager {
  /**
   * Method names accepted on the wire; they must match the strings ManagerClient sends.
   */
  static final String GET_MEMORY_METHOD = "getMemory";
  static final String COLLECT_GARBAGE = "collectGarbage";
  static final String GET_ACTIVE_LOGGERS = "getActiveLoggers";
  static final String SET_DENIED_LOGGERS = "setDeniedLoggers";
  static final String STOP = "stop";
  static final String KILL = "kill";
  static final String RELOAD = "reload";
  protected static Log log = LogFactory.getLog(ManagerServer.class);

  /**
   * Stays null if the filter could not be created; the logger methods then return an empty set or
   * do nothing.
   */
  private MyFilter filter;
  private WebServerProcess webServerProcess;
  /**
   * Set by dispose; the accept loop checks it after each connection or timeout and then closes its
   * socket.
   */
  private boolean stopped;

  public ManagerServer(WebServerProcess webServerProcess, String deniedLoggersFile) {
    this.webServerProcess = webServerProcess;

    try {
      this.filter = MyFilter.createLogFilter(deniedLoggersFile);
    } catch (Throwable ex) {
      if (log.isErrorEnabled())
        log.error("Can't install custom log filter", ex);
    }
  }

  @Override
  public MemoryUsage getMemory() {
    return new MemoryUsage();
  }

  @Override
  public void collectGarbage() {
    System.gc();
  }

  @Override
  public Set<String> getActiveLoggers() {
    Set<String> activeLoggers = Collections.emptySet();
    if (filter != null) {
      activeLoggers = filter.getActiveLoggers();
    }
    return activeLoggers;
  }

  @Override
  public void setDeniedLoggers(Set<String> loggers) {
    if (filter != null) {
      filter.setDeniedLoggers(loggers);
    }
  }

  @Override
  public void reload() {
    Runnable r = new Runnable() {
      public void run() {
        webServerProcess.reload();
      }
    };
    // Runs on its own thread so the request handler returns and the connection closes without
    // waiting for the reload.
    new Thread(r, "Reloader").start();
  }

  @Override
  public void stop() {
    Runnable r = new Runnable() {
      public void run() {
        webServerProcess.stop();
      }
    };
    new Thread(r, "Killer").start();
  }

  @Override
  public void kill() {
    Runnable r = new Runnable() {
      public void run() {
        webServerProcess.kill();
      }
    };
    new Thread(r, "Killer").start();
  }

  private boolean init() {
    // Tries ports in order and keeps the first one that binds; returns false when every port in
    // the scan is taken.
    for (int port = START_PORT; port < END_PORT; port++) {
      if (start(port)) {
        return true;
      }
    }
    return false;
  }

  private boolean start(int port) {
    try {
      // Binds only the loopback address; a backlog of 0 leaves the queue length to the platform
      // default.
      final ServerSocket serverSocket = new ServerSocket(port, 0, InetAddress.getByName(null));
      // accept gives up every 200 ms with SocketTimeoutException, so the loop rechecks stopped at
      // least that often instead of blocking forever.
      serverSocket.setSoTimeout(200);
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            while (!stopped) {
              try {
                // Connections are served one at a time on this thread, so a slow client delays the
                // next one.
                Socket socket = serverSocket.accept();
                try {
                  parseRequest(socket);
                } catch (IOException e) {
                  if (log.isErrorEnabled())
                    log.error("Failed to process server management request", e);
                } catch (ClassNotFoundException e) {
                  if (log.isErrorEnabled())
                    log.error("Method execution failed", e);
                } finally {
                  socket.close();
                }
              } catch (SocketTimeoutException e) {
              }
            }
          } catch (IOException e) {
            if (log.isErrorEnabled())
              log.error("Failed to accept server management connection", e);
          }
          try {
            serverSocket.close();
          } catch (IOException e) {
            if (log.isErrorEnabled())
              log.error("Can't close manager server socket", e);
          }
        }
      });
      // A daemon thread, so the listener never keeps the JVM alive on its own.
      thread.setDaemon(true);
      thread.start();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private void parseRequest(Socket socket) throws IOException, ClassNotFoundException {
    // The input stream is opened before the output stream to match the client, which sends its
    // stream header before opening its own input.
    ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The only object a client sends is the set of denied logger names: java.util and
        // java.lang classes. Any other class is refused before it is loaded.
        String pkg = desc.getName().lastIndexOf('.') < 0 ? "" : desc.getName().substring(0, desc.getName().lastIndexOf('.'));
        if (!pkg.equals("java.util") && !pkg.equals("java.lang")) {
          throw new InvalidClassException(desc.getName(), "Unexpected class in manager request");
        }
        return super.resolveClass(desc);
      }
    };
    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());

    try {
      String handshakeRequest = in.readUTF();
      if (!ObjectUtils.equals(handshakeRequest, ManagerServer.HANDSHAKE_REQUEST)) {
        // A peer that does not send the handshake gets no reply; the caller then closes the
        // socket.
        return;
      }
      out.writeUTF(ManagerServer.HANDSHAKE_RESPONSE);
      out.flush();
    } catch (IOException e) {
      return;
    }

    String method = in.readUTF();
    // A name that matches none of the branches is ignored and nothing is written back.
    if (ObjectUtils.equals(method, GET_MEMORY_METHOD)) {
      MemoryUsage memory = getMemory();
      out.writeObject(memory);
    } else if (ObjectUtils.equals(method, COLLECT_GARBAGE)) {
      collectGarbage();
    } else if (ObjectUtils.equals(method, GET_ACTIVE_LOGGERS)) {
      Set<String> activeLoggers = getActiveLoggers();
      out.writeObject(activeLoggers);
    } else if (ObjectUtils.equals(method, SET_DENIED_LOGGERS)) {
      // Only java.util and java.lang classes pass resolveClass, so a set of strings deserializes
      // here.
      Set<String> deniedLoggers = (Set<String>) in.readObject();
      setDeniedLoggers(deniedLoggers);
    } else if (ObjectUtils.equals(method, STOP)) {
      stop();
    } else if (ObjectUtils.equals(method, KILL)) {
      kill();
    } else if (ObjectUtils.equals(method, RELOAD)) {
      reload();
    }
  }

  private void dispose() {
    stopped = true;
  }

  public static ManagerServer create(WebServerProcess webServerProcess, String deniedLoggersFile) {
    ManagerServer handler = new ManagerServer(webServerProcess, deniedLoggersFile);
    // When no port binds, create returns null, and delete accepts that null.
    if (!handler.init()) {
      handler.dispose();
      handler = null;
      if (log.isErrorEnabled())
        log.error("Can't create WebServerManager");
    }
    return handler;
  }

  public static void delete(ManagerServer handler) {
    if (handler != null) {
      handler.dispose();
    }
  }
}
