/*
 * Client side of a loopback management channel: each interface method sends its name, and any
 * arguments, to a server found by scanning local ports from START_PORT to END_PORT. Calls that
 * return a value block and hand back the deserialized reply, or null if none came. The other calls
 * are sent on a fresh background thread and return at once. The port that last connected is kept
 * in cachedPort, so later calls try it first.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagerClient implements IWebServerManager {
  protected static Log log = LogFactory.getLog(ManagerClient.class);

  /**
   * -1 means no port has been tried yet; doMakeRequest then starts from START_PORT.
   */
  private int cachedPort = -1;

  @Override
  public void collectGarbage() {
    makeRequest("collectGarbage", false);
  }

  @Override
  public Set<String> getActiveLoggers() {
    Object result = makeRequest("getActiveLoggers", true);
    return (Set<String>) result;
  }

  @Override
  public MemoryUsage getMemory() {
    Object result = makeRequest("getMemory", true);
    return (MemoryUsage) result;
  }

  @Override
  public void kill() {
    makeRequest("kill", false);
  }

  @Override
  public void reload() {
    makeRequest("reload", false);
  }

  @Override
  public void setDeniedLoggers(Set<String> loggers) {
    makeRequest("setDeniedLoggers", false, loggers);
  }

  @Override
  public void stop() {
    makeRequest("stop", false);
  }

  private Object makeRequest(final String methodName, final boolean returns, final Object... parameters) {
    if (returns) {
      return doMakeRequest(methodName, returns, parameters);
    } else {
      // Fire-and-forget: the caller gets null at once and never learns whether any server received
      // the call.
      new Thread(new Runnable() {
        @Override
        public void run() {
          doMakeRequest(methodName, returns, parameters);
        }
      }).start();
    }
    return null;
  }

  public Object doMakeRequest(String methodName, boolean returns, Object... parameters) {
    if (cachedPort == -1) {
      cachedPort = START_PORT;
    }

    int range = END_PORT - START_PORT + 1;
    for (int i = 0; i < range; i++) {
      // Visits every port of the range once, starting at cachedPort and wrapping around: with a
      // range of 10 and cachedPort at START_PORT + 7, i = 5 gives START_PORT + (7 + 5) % 10 =
      // START_PORT + 2.
      int port = START_PORT + (cachedPort - START_PORT + i) % range;
      Socket socket = null;
      try {
        socket = new Socket((String) null, port);
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        // The output stream is created first because its constructor sends the stream header,
        // while this input constructor blocks until the server's header arrives. The server builds
        // its input stream first, so reversing either side would leave both ends waiting.
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
          @Override
          protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // A server answers with MemoryUsage or java.util/java.lang values; any other class is
            // refused (an IOException, so the next port is tried).
            String pkg = desc.getName().lastIndexOf('.') < 0 ? "" : desc.getName().substring(0, desc.getName().lastIndexOf('.'));
            if (!desc.getName().equals(MemoryUsage.class.getName()) && !pkg.equals("java.util") && !pkg.equals("java.lang")) {
              throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
            }
            return super.resolveClass(desc);
          }
        };
        out.writeUTF(HANDSHAKE_REQUEST);
        out.flush();

        // Recorded before the handshake reply is read, so the next call starts its scan at this
        // port.
        cachedPort = port;

        String handshakeResponse = in.readUTF();
        if (!ObjectUtils.equals(handshakeResponse, HANDSHAKE_RESPONSE)) {
          // Something else answered on this port; the finally block closes the socket and the loop
          // tries the next port.
          continue;
        }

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
            if (log.isErrorEnabled())
              log.error("Can't parse server response", e);
          }
        }
        return null;
      } catch (IOException e) {
      } finally {
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception e) {
            if (log.isErrorEnabled())
              log.error("Can't close socket", e);
          }
        }
      }
    }
    return null;
  }

}
