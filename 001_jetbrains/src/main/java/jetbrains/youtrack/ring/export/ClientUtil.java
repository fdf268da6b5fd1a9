/*
 * Times a remote call and logs the elapsed milliseconds at info level.
 */
package jetbrains.youtrack.ring.export;

import com.sun.jersey.api.client.UniformInterfaceException;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientUtil {
  protected static Log log = LogFactory.getLog(ClientUtil.class);

  public static <T> T doCall(final _FunctionTypes._return_P0_E0<? extends T> call) throws UniformInterfaceException {
    long ts = System.currentTimeMillis();
    try {
      return call.invoke();
    } finally {
      if (log.isInfoEnabled()) {
        log.info("Remote server responded in: " + (System.currentTimeMillis() - ts) + "ms.");
      }
    }
  }
}
