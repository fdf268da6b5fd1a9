/*
 * Renders one issue work item as a div whose content is either a view child ("vwi") or an edit
 * child ("ecwi"), chosen by the editMode flag. onEnter resets the flag to false. toggleEditMode
 * flips it and is called from three places: the click event of the "editWorkItem" widget inside
 * the view child's "wic" child, and the onSubmit and onCancel callbacks handed to the edit child.
 * Each toggle queues a refresh of this component and a JavaScript call to
 * commonController.workItemsRefreshed(). renderTemplate writes the HTML and builds the chosen
 * child. doBuildComponentTree builds the same child without output, so both must pick the same
 * child for a given editMode.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueWorkItem_HtmlTemplateComponent extends TemplateComponent {

  /**
   * When true the edit child is shown and the div gets the extra "ttrack-item-edit" class; when
   * false the view child is shown.
   */
  private boolean editMode;

  public IssueWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Defaults the template name to "IssueWorkItem" and the controller and parent to null.
   */
  public IssueWorkItem_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "IssueWorkItem", templateParameters);
  }

  public IssueWorkItem_HtmlTemplateComponent() {
    super(null, null, "IssueWorkItem");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is found through the child path "vwi" then "wic", so that view child and its
    // widget must exist when handlers are set up; the click fires toggleEditMode on this instance.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "vwi"), "wic").getWidget("editWorkItem").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueWorkItem_HtmlTemplateComponent.this.toggleEditMode();
      }
    })
    );
  }

  @Override
  protected void onEnter() {
    // Each entry starts in view mode, whatever the flag held before.
    editMode = false;
  }

  @Override
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The id comes from this component's labeled input name "item" plus the "workItem" parameter.
    // Registering it as the refresh element id lets HtmlTemplate.refresh in toggleEditMode
    // re-render this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("item"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem")});
    setRefreshElementId(id);
    // When the hidden rendering succeeds, nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("item"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The "p0" attribute carries the work item converted to a string by the typeConvertManager
    // bean, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same arguments used to compute the id above, so the id attribute matches
    // the refresh target.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("item"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem")})));
    builderContext.append("\"");
    builderContext.append(" class=\"ttrack-item-content ");
    // The class list always ends with "ttrack-item-content " plus the edit class only in edit
    // mode.
    if (editMode) {
      builderContext.append("ttrack-item-edit");
    } 
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (editMode) {
      // Parameters are rebuilt on every render. The same toggler goes to both onSubmit and
      // onCancel, so either action returns the item to view mode.
      final Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
      childTemplateParameters.put("onSubmit", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
      childTemplateParameters.put("onCancel", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ecwi";
        // An existing child with this name is reused with fresh parameters, keeping its state
        // across refreshes; otherwise a new edit child is created under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created with no controller, parent or name.
        childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ecwi");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its own template name so a later render can find it again
        // as an old child.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } else {
      final Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
      // onDelete is passed through unchanged from this component's own parameters; the view child
      // receives no toggler.
      childTemplateParameters.put("onDelete", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDelete"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "vwi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("vwi");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    } 
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // Must choose the child the same way renderTemplate does, or the built tree would not match
    // the rendered HTML.
    if (editMode) {
      final Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
      childTemplateParameters.put("onSubmit", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
      childTemplateParameters.put("onCancel", ((IssueWorkItem_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getToggler());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ecwi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, the child is added to the current component inside the null
        // check.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the parameters-only constructor is used, so the template name
        // defaults to the child's own.
        childTemplateComponent = new EditOrCreateWorkItem_HtmlTemplateComponent(childTemplateParameters);
      }
      // Builds the child's component tree without emitting HTML.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      final Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("item", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("workItem"));
      childTemplateParameters.put("onDelete", (_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDelete"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "vwi";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ViewWorkItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } 
  }

  public void toggleEditMode() {
    editMode = !editMode;
    // The refresh re-renders this component's element; in the new edit mode the other child is
    // rendered.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // Queues a JavaScript eval response that calls commonController.workItemsRefreshed() after the
    // toggle.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("commonController.workItemsRefreshed();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this))
    );
  }

  /**
   * Each call returns a new closure bound to this instance, so whichever child gets it toggles
   * this component's edit mode.
   */
  private _FunctionTypes._void_P0_E0 getToggler() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueWorkItem_HtmlTemplateComponent.this.toggleEditMode();
      }
    };
  }
}
