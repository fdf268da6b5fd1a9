/*
 * Action factory whose actions render an OpenSearch template as XML. Each Action, when processed,
 * creates a new instance of the configured template class through its no-argument constructor and
 * passes it to ResponseFactory, which returns an XML render response.
 */
package jetbrains.mps.webr.openSearch.runtime;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;

import webr.framework.runtime.response.ResponseAction;

public class OpenSearchActionFactory extends ActionFactory {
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
        // Any failure is wrapped in a RuntimeException, including a template class that was never
        // set or one without an accessible no-argument constructor.
        OpenSearchTemplate rssTemplate = OpenSearchActionFactory.this.getTemplateClass().newInstance();
        return ResponseFactory.getInstance().getXmlRenderResponseAction(rssTemplate, null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
}
