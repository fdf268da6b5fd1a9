// Stand-in for the language workbench (not the original): progress of a long task; the stand-in
// shows none.
package jetbrains.mps.progress;

public class ProgressMonitor {
  public void start(String taskName, int work) {
  }

  public ProgressMonitor subTask(int work) {
    return new ProgressMonitor();
  }

  public void done() {
  }
}
