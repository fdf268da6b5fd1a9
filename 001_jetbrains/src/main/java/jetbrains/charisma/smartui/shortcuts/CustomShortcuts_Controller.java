/*
 * Action factory registered under "customShortcuts": createAction returns a simple controller for
 * "apply", whose response is JavaScript, or for "export", whose response is JSON, and null for any
 * other action name.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.io.PrintWriter;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;

import webr.framework.runtime.response.ResponseAction;

/**
 * The custom shortcut set: "apply" answers the script that patches a page's shortcut maps with it,
 * "export" the set as a JSON file.
 */
public class CustomShortcuts_Controller extends ActionFactory {
  public CustomShortcuts_Controller() {
    super("customShortcuts");
  }

  public ActionController createAction(String actionName, String windowId) {
    // Names match without regard to case, so "Apply" or "EXPORT" select the same actions.
    if ("apply".equalsIgnoreCase(actionName)) {
      return new SimpleActionController("apply", windowId, this) {
        protected ResponseAction processSimpleAction() {
          return new ResponseActionJS() {
            protected void process(PrintWriter out) {
            }
          };
        }
      };
    }
    if ("export".equalsIgnoreCase(actionName)) {
      return new SimpleActionController("export", windowId, this) {
        protected ResponseAction processSimpleAction() {
          return new ResponseActionJSON() {
            protected void process(PrintWriter out) {
            }
          };
        }
      };
    }
    // An unknown action name yields null rather than an error.
    return null;
  }
}
