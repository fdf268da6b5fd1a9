/*
 * Holds the handlers told of user-bundle merges. The list starts empty and is replaced as a whole
 * by setHandlers. getHandlers returns the list itself, so callers share it and can change it.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.ArrayList;
import java.util.List;

/**
 * The handlers told when a user bundle is merged into another (bean "mergeUserBundleHandlers").
 */
public class MergeUserBundleHandlers {
  private List<MergeUserBundleHandler> handlers = new ArrayList<MergeUserBundleHandler>();

  public MergeUserBundleHandlers() {
  }

  public List<MergeUserBundleHandler> getHandlers() {
    return handlers;
  }

  public void setHandlers(List<MergeUserBundleHandler> handlers) {
    this.handlers = handlers;
  }
}
