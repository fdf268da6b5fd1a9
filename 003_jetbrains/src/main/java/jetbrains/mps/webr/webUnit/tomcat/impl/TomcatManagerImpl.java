/*
 * Runs a local server as a child process and manages archives in its webapps folder. startTomcat
 * runs the catalina script with run and passes each output line to the handlers until the startup
 * message appears. It then hands the remaining output to background reader threads. stopTomcat
 * runs the script with stop and waits for it to finish. The held process reference is the only
 * started state, and double-checked locking on this instance stops concurrent calls from launching
 * or stopping twice.
 */
package jetbrains.mps.webr.webUnit.tomcat.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.webUnit.tomcat.TomcatManager;
import jetbrains.mps.webr.webUnit.tomcat.TomcatOutputHandler;
import jetbrains.mps.webr.webUnit.tomcat.TomcatPathProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatManagerImpl implements TomcatManager {

  private static final Log log = LogFactory.getLog(TomcatManagerImpl.class);

  private TomcatPathProvider myTomcatPathProvider;
  /**
   * May be null, in which case output lines are discarded.
   */
  private List<TomcatOutputHandler> myTomcatOutputHandlers;
  private Process myTomcatProcess;

  public void setTomcatPathProvider(TomcatPathProvider tomcatPathProvider) {
    myTomcatPathProvider = tomcatPathProvider;
  }

  public void setTomcatOutputHandlers(List<TomcatOutputHandler> tomcatOutputHandlers) {
    myTomcatOutputHandlers = tomcatOutputHandlers;
  }

  public void addTomcatOutputHandler(TomcatOutputHandler handler) {
    if (myTomcatOutputHandlers == null) {
      myTomcatOutputHandlers = new ArrayList<TomcatOutputHandler>(1);
    }
    myTomcatOutputHandlers.add(handler);
  }


  public void removeTomcatOutput(TomcatOutputHandler handler) {
    if (myTomcatOutputHandlers != null) {
      myTomcatOutputHandlers.remove(handler);
    }
  }

  /**
   * True from a launch until a stop run finishes; this does not check that the process is still
   * alive.
   */
  public boolean isTomcatStarted() {
    return myTomcatProcess != null;
  }

  public void startTomcat() {
    if (!isTomcatStarted()) {
      synchronized (this) {
        if (!isTomcatStarted()) {
          try {
            // Failures while launching or reading are only logged, so callers get no exception.
            myTomcatProcess = catalina("run");

            BufferedReader in = new BufferedReader(new InputStreamReader(myTomcatProcess.getInputStream()));
            BufferedReader err = new BufferedReader(new InputStreamReader(myTomcatProcess.getErrorStream()));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(myTomcatProcess.getOutputStream()));

            String line;
            while ((line = in.readLine()) != null) {
              out.println("dir");
              fireHandleOutput(TomcatOutputHandler.OutputType.OUT, line);
              // Startup counts as finished at the first line containing this text. The caller
              // blocks until then, or until the stream ends, in which case no reader threads are
              // started.
              if (line.contains("Server startup in")) {
                new ReaderThread(TomcatOutputHandler.OutputType.OUT, in).start();
                new ReaderThread(TomcatOutputHandler.OutputType.ERR, err).start();
                break;
              }
            }
          } catch (Exception e) {
            log.error("Tomcat startup failure", e);
          }
        }
      }
    }
  }

  public void stopTomcat() {
    if (isTomcatStarted()) {
      synchronized (this) {
        if (isTomcatStarted()) {
          try {
            // Launches a separate stop run and waits for it to exit; the reference is cleared only
            // if that succeeds.
            Process stop = catalina("stop");

            stop.waitFor();

            myTomcatProcess = null;
          } catch (Exception e) {
            log.error("Tomcat stop failure", e);
          }
        }
      }
    }
  }

  public void deloyWebArchive(File webArchive) throws IOException {
    // Removes any earlier copy first (for shop.war, both webapps/shop and webapps/shop.war) before
    // copying the new archive.
    undeloyWebArchive(webArchive);

    FileUtils.copyFileToDirectory(webArchive, getDeployFolder());
  }

  public void undeloyWebArchive(File webArchive) throws IOException {
    File deployFolder = getDeployFolder();

    File explodeDirectory = new File(deployFolder, FilenameUtils.getBaseName(webArchive.getName()));
    if (explodeDirectory.exists()) {
      FileUtils.deleteDirectory(explodeDirectory);
    }

    File oldWebArchive = new File(deployFolder, webArchive.getName());
    if (oldWebArchive.exists()) {
      oldWebArchive.delete();
    }
  }


  /**
   * Iterates over a copy, so adding or removing handlers during dispatch, including from the
   * reader threads, does not disturb the loop.
   */
  protected void fireHandleOutput(TomcatOutputHandler.OutputType outputType, String line) {
    if (myTomcatOutputHandlers != null) {
      for (TomcatOutputHandler h : new ArrayList<TomcatOutputHandler>(myTomcatOutputHandlers)) {
        h.handleOutput(outputType, line);
      }
    }
  }

  protected File getDeployFolder() {
    return new File(myTomcatPathProvider.getTomcatHome(), "webapps");
  }

  protected Process catalina(String argument) throws IOException {
    ProcessBuilder builder = new ProcessBuilder(myTomcatPathProvider.getTomcatExecutable().getAbsolutePath(), argument);
    builder.environment().put("CATALINA_HOME", myTomcatPathProvider.getTomcatHome().getAbsolutePath());
    builder.environment().put("BASEDIR", myTomcatPathProvider.getTomcatHome().getAbsolutePath());
    builder.environment().put("JRE_HOME", myTomcatPathProvider.getJavaHome().getAbsolutePath());
    // Merges error output into standard output, so the error reader gets no lines and all output
    // reaches handlers tagged OUT.
    builder.redirectErrorStream(true);

    return builder.start();
  }

  /**
   * Reads one stream until it ends, usually when the process exits, and passes each line on with a
   * fixed type; a read error is logged and ends the thread.
   */
  private class ReaderThread extends Thread {
    private BufferedReader myReader;
    private TomcatOutputHandler.OutputType myOutputType;

    public ReaderThread(TomcatOutputHandler.OutputType prefix, BufferedReader reader) {
      myReader = reader;
      myOutputType = prefix;
    }

    @Override
    public void run() {
      String line;
      try {
        while ((line = myReader.readLine()) != null) {
          fireHandleOutput(myOutputType, line);
        }
      } catch (IOException e) {
        log.error("Reader thread problem", e);
      }
    }
  }

}
