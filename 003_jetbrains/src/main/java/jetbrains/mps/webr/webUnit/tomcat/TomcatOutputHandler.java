/*
 * Receives each line the server prints, tagged as standard or error output.
 */
package jetbrains.mps.webr.webUnit.tomcat;

public interface TomcatOutputHandler {

  public void handleOutput(OutputType outputType, String line);

  public static enum OutputType {
    OUT,
    ERR
  }

}
