/*
 * Calls a manager server on the local machine through plain socket messages. Each public operation
 * hands a method name, and any arguments, to makeRequest, which either waits for the answer or
 * fires the request on a new thread and returns null. doMakeRequestUnsafe scans the port range,
 * exchanges the handshake strings, writes the method name and serialized arguments, and reads back
 * one object whose classes are vetted by isExpectedResponseClass. The port last used is kept in
 * cachedPort so later calls try it first.
 */
package jetbrains.mps.webr.webServer.runtime.client;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagerClient implements IWebServerManager {
  public static final String GET_MEMORY_METHOD = "getMemory";
  public static final String COLLECT_GARBAGE = "collectGarbage";
  public static final String GET_ACTIVE_LOGGERS = "getActiveLoggers";
  public static final String SET_DENIED_LOGGERS = "setDeniedLoggers";
  public static final String STOP = "stop";
  public static final String KILL = "kill";
  public static final String RELOAD = "reload";
  public static final String RELOAD_SMART = "smartReload";
  public static final String PING = "ping";
  public static final String PONG = "pong";
  protected static Log log = LogFactory.getLog(ManagerClient.class);
  //===================== TRANSIENT ================
  private int cachedPort = -1;

  public void collectGarbage() {
    makeRequest(COLLECT_GARBAGE, false);
  }

  @SuppressWarnings("unchecked")
  public Set<String> getActiveLoggers() {
    Object result = makeRequest(GET_ACTIVE_LOGGERS, true);
    return (Set<String>) result;
  }

  /**
   * Probes with a getMemory request and reports only whether some port completed the handshake;
   * the memory value is discarded and errors are not logged.
   */
  public boolean ping() {
    try {
      doMakeRequestUnsafe(GET_MEMORY_METHOD, true);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public MemoryUsage getMemory() {
    Object result = makeRequest(GET_MEMORY_METHOD, true);
    return (MemoryUsage) result;
  }

  public void kill() {
    makeRequest(KILL, false);
  }

  public void reload() {
    makeRequest(RELOAD, false);
  }

  public void reload(Map<String, String> packageName2OutputPath) {
    makeRequest(RELOAD_SMART, false, packageName2OutputPath);
  }

  public void setDeniedLoggers(Set<String> hashSet) {
    makeRequest(SET_DENIED_LOGGERS, false, hashSet);
  }

  /**
   * Passes returns as true, so stop blocks until the server answers, while kill and the reloads
   * return at once.
   */
  public void stop() {
    makeRequest(STOP, true);
  }

  /**
   * With returns false, the request runs on a new thread, its outcome and errors are dropped, and
   * null comes back immediately.
   */
  private Object makeRequest(final String methodName, final boolean returns, final Object... parameters) {
    if (returns) {
      return doMakeRequest(methodName, returns, parameters);
    } else {
      new Thread(new Runnable() {
        public void run() {
          doMakeRequest(methodName, returns, parameters);
        }
      }).start();
      return null;
    }
  }

  public Object doMakeRequest(String methodName, boolean returns, Object... parameters) {
    try {
      return doMakeRequestUnsafe(methodName, returns, parameters);
    } catch (Exception e) {
      return null;
    }
  }

  public Object doMakeRequestUnsafe(String methodName, boolean returns, Object... parameters) {
    if (cachedPort == -1) {
      cachedPort = START_PORT;
    }
    int range = END_PORT - START_PORT + 1;
    IOException lastError = null;
    // scan the port range starting from the last port that answered
    for (int k = 0; k < range; k++) {
      // Rotates from cachedPort: with cachedPort 2019 and range 21, k = 0, 1, 2 give ports 2019,
      // 2020, 2000.
      int port = START_PORT + (cachedPort - START_PORT + k) % range;
      Socket socket = null;
      try {
        // A null host makes Socket connect to the loopback address.
        socket = new Socket((String) null, port);
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        // A rejected class name raises InvalidClassException, which is an IOException, so that
        // port counts as failed and the scan moves on.
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!isExpectedResponseClass(desc.getName())) {
              throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
            }
            return super.resolveClass(desc);
          }
        };
        out.writeUTF(IWebServerManager.HANDSHAKE_REQUEST);
        out.flush();
        // Stored before the reply is checked; a wrong handshake reply falls through to the next
        // port without recording an error.
        cachedPort = port;

        String handshakeResponse = in.readUTF();
        if (equalsNullSafe(handshakeResponse, IWebServerManager.HANDSHAKE_RESPONSE)) {
          out.writeUTF(methodName);
          if (parameters != null) {
            for (Object parameter : parameters) {
              out.writeObject(parameter);
            }
          }
          out.flush();
          if (returns) {
            try {
              return in.readObject();
            } catch (ClassNotFoundException e) {
              if (log.isErrorEnabled()) {
                log.error("Can't parse server response", e);
              }
            }
          }
          return null;
        }
      } catch (IOException e) {
        lastError = e;
      } finally {
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception ex) {
            if (log.isErrorEnabled()) {
              log.error("Can't close socket", ex);
            }
          }
        }
      }
    }
    // Reached only when no port completed the handshake; the cause is the last IOException seen,
    // or null if every reply was a wrong handshake.
    throw new IllegalStateException("Server is not running.", lastError);
  }

  /**
   * Strips array brackets and the L...; wrapper, then accepts a one-letter primitive code,
   * MemoryUsage, or a class directly in java.lang or java.util; for example, [Ljava.util.HashSet;
   * passes but java.util.concurrent.ConcurrentHashMap does not.
   */
  private static boolean isExpectedResponseClass(String className) {
    String name = className;
    while (name.startsWith("[")) {
      name = name.substring(1);
    }
    if (name.startsWith("L") && name.endsWith(";")) {
      name = name.substring(1, name.length() - 1);
    } else if (name.length() == 1) {
      return true;
    }
    if (name.equals(MemoryUsage.class.getName())) {
      return true;
    }
    int dot = name.lastIndexOf('.');
    String pkg = dot < 0 ? "" : name.substring(0, dot);
    return pkg.equals("java.lang") || pkg.equals("java.util");
  }

  private static boolean equalsNullSafe(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

}
