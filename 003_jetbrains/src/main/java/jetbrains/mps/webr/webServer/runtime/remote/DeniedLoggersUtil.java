/*
 * Passes a set of logger names from one process to another through a temporary file. save writes
 * one name per line and returns the file's absolute path. loadAndDelete reads that path back into
 * a set and then removes the file, so each file is meant to be read once.
 */
package jetbrains.mps.webr.webServer.runtime.remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class DeniedLoggersUtil {
  private DeniedLoggersUtil() {
  }

  public static String save(Iterable<String> deniedLoggers) throws IOException {
    // A null suffix gives the default temporary-file suffix; the file stays on disk until
    // loadAndDelete removes it.
    File file = File.createTempFile("mpsJettyDeniedLoggers", null);

    PrintWriter out = new PrintWriter(new FileWriter(file));
    for (String logger : Sequence.fromIterable(deniedLoggers)) {
      out.println(logger);
    }
    out.close();

    return file.getAbsolutePath();
  }

  public static Set<String> loadAndDelete(String fileName) throws IOException {
    File file = new File(fileName);
    BufferedReader in = new BufferedReader(new FileReader(file));

    Set<String> deniedLoggers = new HashSet<String>();
    // Reads until end of file; duplicate lines collapse into one set entry.
    for (String deniedLogger; (deniedLogger = in.readLine()) != null; ) {
      deniedLoggers.add(deniedLogger);
    }
    in.close();
    file.delete();

    return deniedLoggers;
  }
}
