/*
 * Runs a remote call and, when info logging is on, logs how long it took. The finally block logs
 * the time even when the call throws, and the result or exception passes through unchanged.
 */
package jetbrains.youtrack.jetpass.export;

import com.sun.jersey.api.client.UniformInterfaceException;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientUtil {
  protected static Log log = LogFactory.getLog(ClientUtil.class);

  public static <T> T doCall(_FunctionTypes._return_P0_E0<? extends T> call) throws UniformInterfaceException {
    long start = System.currentTimeMillis();
    try {
      return call.invoke();
    } finally {
      if (log.isInfoEnabled()) {
        log.info("Remote server responded in: " + (System.currentTimeMillis() - start) + "ms.");
      }
    }
  }

}
