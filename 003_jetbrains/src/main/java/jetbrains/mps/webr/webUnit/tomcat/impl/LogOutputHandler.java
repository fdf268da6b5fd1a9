/*
 * Forwards each server output line to commons-logging: standard output lines at info level and
 * error lines at error level; any other type is ignored.
 */
package jetbrains.mps.webr.webUnit.tomcat.impl;

import jetbrains.mps.webr.webUnit.tomcat.TomcatOutputHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogOutputHandler implements TomcatOutputHandler {
  private final static Log log = LogFactory.getLog(LogOutputHandler.class);

  @Override
  public void handleOutput(TomcatOutputHandler.OutputType outputType, String line) {
    switch (outputType) {
      case OUT:
        log.info(line);
        break;
      case ERR:
        log.error(line);
        break;
    }
  }
}
