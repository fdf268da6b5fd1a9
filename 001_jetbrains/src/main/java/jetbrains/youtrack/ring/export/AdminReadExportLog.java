/*
 * Sends export error messages to the dedicated HUBEXPORT logger, apart from each class's own
 * logger.
 */
package jetbrains.youtrack.ring.export;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminReadExportLog {
  private static final Log LOG = LogFactory.getLog("HUBEXPORT");

  public static void error(String msg) {
    LOG.error(msg);
  }
}
