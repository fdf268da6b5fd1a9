// Stand-in for the language workbench (not the original): model reads and writes run at once, on
// the calling thread.
package jetbrains.mps.smodel;

public class ModelAccess {
  private static final ModelAccess INSTANCE = new ModelAccess();

  public static ModelAccess instance() {
    return INSTANCE;
  }

  public void runReadAction(Runnable action) {
    action.run();
  }

  public void runWriteActionInCommand(Runnable action) {
    action.run();
  }
}
