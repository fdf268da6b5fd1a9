/*
 * Builds action controllers that answer a request by creating a fresh instance of the configured
 * OpenSearchTemplate subclass and returning it as an XML render response. The template class must
 * be set before any action is processed, because each Action reads it from its enclosing factory
 * at processing time.
 */
package jetbrains.mps.webr.openSearch.runtime;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;

import webr.framework.runtime.response.ResponseAction;

public class OpenSearchActionFactory extends ActionFactory {
  /**
   * Stays null until set; processing then fails with a RuntimeException.
   */
  private Class<? extends OpenSearchTemplate> myTemplateClass;

  public OpenSearchActionFactory(String controllerName) {
    super(controllerName);
  }

  public ActionController createAction(String actionName, String windowId) {
    return new Action(actionName, windowId);
  }

  public Class<? extends OpenSearchTemplate> getTemplateClass() {
    return myTemplateClass;
  }

  public void setTemplateClass(Class<? extends OpenSearchTemplate> value) {
    myTemplateClass = value;
  }

  private class Action extends SimpleActionController {
    public Action(String actionName, String windowId) {
      super(actionName, windowId, OpenSearchActionFactory.this);
    }

    protected ResponseAction processSimpleAction() {
      try {
        // Needs an accessible no-argument constructor, and the parameters map is passed as null.
        OpenSearchTemplate rssTemplate = getTemplateClass().newInstance();
        // TODO: add some request information to the parameters map
        return ResponseFactory.getInstance().getXmlRenderResponseAction(rssTemplate, null);
      } catch (Exception e) {
        // Wraps reflective and other checked failures so that processSimpleAction needs no throws
        // clause.
        throw new RuntimeException(e);
      }
    }
  }
}
