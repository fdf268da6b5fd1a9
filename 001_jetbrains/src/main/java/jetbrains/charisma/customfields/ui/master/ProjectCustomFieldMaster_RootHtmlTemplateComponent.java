/*
 * Runs a multi-step wizard page that starts from a project, a prototype or both, and ends by
 * obtaining a project custom field and opening the project's Fields tab. The root component
 * renders a panel with three children: a step list, the step content (Steps_HtmlTemplateComponent)
 * and the navigation buttons (MasterButtons_HtmlTemplateComponent). The server keeps a 1-based
 * currentStep, while the client keeps the wanted step in page state under stepParamName. A
 * rendered script sends that value to goToStep on load and on history changes. goToStep asks the
 * Steps child to save the current step before switching and refreshing. Finish saves the last
 * step, fetches the custom field from the shared info object, flushes the transient session and
 * redirects.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterButtons_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.StepsList_HtmlTemplateComponent;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ProjectCustomFieldMaster_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * 1-based number of the step the server treats as active. onEnter sets it to 1 and only goToStep
   * changes it, and only after the Steps child accepts the move. The back and forward handlers
   * derive their client-side targets from it.
   */
  private int currentStep;
  private boolean shouldResetCanBeEmptyProperty;
  /**
   * Key under which the client page state and history listener hold the requested step.
   * initTemplateProperties sets it to "step". Every generated script (render, back, forward,
   * refused move) uses this same key, so client and server read the same value.
   */
  private String stepParamName;
  /**
   * Shared wizard state, created in onEnter from the prototype and project parameters and handed
   * to the Steps child as its info parameter. goToStep, forward and finish read prototype, bundle
   * and custom field data from it.
   */
  private ProjectCustomFieldMasterInfo info;

  /**
   * The constructors only pass arguments on to TemplateComponent. Variants without a template name
   * use "ProjectCustomFieldMaster", and those without an action controller pass null for it, which
   * makes initTemplateParameters fall back to the superclass.
   */
  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldMaster", templateParameters);
  }

  public ProjectCustomFieldMaster_RootHtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldMaster");
  }

  /**
   * Registers four handlers: the click events of the back, forward and finish widgets of the
   * buttons child, which is looked up by its name, and the goToStep method call fired by the
   * rendered script.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Back does not touch server state. It only stores currentStep - 1 in client page state
        // under stepParamName (on step 3 it stores "2"), which is the value the rendered update
        // script reads and sends to goToStep.
        ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
            builderContext.append(JsStringUtil.stringLiteral(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.stepParamName));
            builderContext.append("\", \"");
            builderContext.append(JsStringUtil.stringLiteral(Integer.toString(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.currentStep - 1)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ProjectCustomFieldMaster_RootHtmlTemplateComponent.this)));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("forward").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same as back, but stores currentStep + 1 and also emits a call that closes the error
        // popup.
        ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
            builderContext.append(JsStringUtil.stringLiteral(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.stepParamName));
            builderContext.append("\", \"");
            builderContext.append(JsStringUtil.stringLiteral(Integer.toString(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.currentStep + 1)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("Webr.ErrorMessage.closePopup();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ProjectCustomFieldMaster_RootHtmlTemplateComponent.this)));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("finish").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Finish proceeds only when the Steps child accepts the current step's results, saved with
        // true as the second argument, just as forward does. If the save is refused, no response
        // is added here.
        if (((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this).get("sp")).saveStepResults(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.currentStep, true)) {
          try {
            // The project custom field is fetched before the flush, so the flush runs only when
            // this call returns without a ProjectWasRemovedException or MasterException.
            ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.info.getProjectCustomField();
            DnqUtils.getCurrentTransientSession().flush();

          } catch (ProjectWasRemovedException e) {
            // A removed project ends the wizard: the message is shown and the user is sent to the
            // Projects page.
            Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, e.getMessage()));
            Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[0])));
            return;
          } catch (MasterException e) {
            // A MasterException only shows its message and returns, so no flush and no redirect
            // happen.
            Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, e.getMessage()));
            return;
          }
          // On success, redirects to the EditProject page of the info's project, addressed by its
          // shortName, with a fragment that selects the Fields tab.
          Widget.addCommandResponseSafe(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[]{new QueryParameter("shortName", PrimitiveAssociationSemantics.get(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.info.getProject(), "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}) + "#project-tab=Fields"));
        }
      }
    }));
    // Server side of the Webr.Event.callMethod call in the rendered script. It reads __param__step
    // as a string, which goToStep then parses and validates.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_goToStep")) {
      public void handle() {
        ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.goToStep((String) ControllerOperations.getEventParameter("__param__step", String.class));
      }
    });
  }

  /**
   * Defaults set before use; stepParamName must be the same key the scripts write and read.
   */
  protected void initTemplateProperties() {
    this.shouldResetCanBeEmptyProperty = false;
    this.stepParamName = "step";
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Supplies the surrounding layout with a localized page title.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldMaster.Attach_custom_field_1", new Object[]{builderContext}));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is decided by isAccesible on the component currently being built.
    return ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAccesible();
  }

  /**
   * At least one of the project and prototype parameters is expected. When both are null, a
   * redirect to Projects is queued as a command response, and the method still continues. Each
   * entry restarts at step 1 with a fresh info object, so no earlier step state carries over.
   */
  protected void onEnter() {
    if (EntityOperations.equals(((Entity) this.getTemplateParameters().get("project")), null) && EntityOperations.equals(((Entity) this.getTemplateParameters().get("prototype")), null)) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[0])));
    }
    this.currentStep = 1;
    this.info = new ProjectCustomFieldMasterInfo(((Entity) this.getTemplateParameters().get("prototype")), ((Entity) this.getTemplateParameters().get("project")));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the id parameter, defaulting to the full labeled input name of
    // pcfm. It is also registered as the refresh target, and tryRenderHidden may end rendering
    // before any markup is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pcfm")});
    this.setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component's reference path for pcfm.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pcfm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pcfm")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel master\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldMaster.Attach_custom_field", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The step list starts with one name, the first step for the given project, active at index 0.
    // goToStep replaces both values when the info has prototype info.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("stepNames", Sequence.singleton(MasterStepsNames.getFirstStep(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")))));
    childTemplateParameters.put("activeStep", 0);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "stepsList";
      // A child from the previous build is reused with a new parameter map; otherwise a new child
      // is created. Because the map is replaced, values that goToStep wrote into the child's
      // parameters go back to these initial ones on a full render.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new StepsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new StepsList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("stepsList");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registering the child under its template name is what lets the handlers and goToStep find
      // it later through getChildrenTemplateComponents.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script goes into the __JAVASCRIPT_CONTENT__ block rather than inline. It defines update,
    // which reads the step from page state and calls goToStep on the server; update runs once
    // right away and again on each history change for stepParamName.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var update = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var step = Webr.util.PageStateStore.getInstance().get(\"");
    builderContext.append(JsStringUtil.stringLiteral(((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).stepParamName));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A missing or empty stored step becomes 1, so a fresh page asks for step 1, which goToStep
    // ignores right after onEnter.
    builderContext.append("if (!(step)) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("step = 1;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_goToStep")));
    builderContext.append("\", {__param__step: step});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("update();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"");
    builderContext.append(JsStringUtil.stringLiteral(((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).stepParamName));
    builderContext.append("\", historyChanged: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("update();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // The Steps child gets the server's currentStep and the shared info. startWithProjectStep is
    // true only when the project parameter is null.
    childTemplateParameters1.put("stepNumber", this.currentStep);
    childTemplateParameters1.put("info", ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).info);
    childTemplateParameters1.put("startWithProjectStep", EntityOperations.equals(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")), null));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "sp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new Steps_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new Steps_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("sp");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    // The initial button flags fit step 1: no back, forward shown, no finish. The finish label is
    // localized here, and goToStep later changes the buttons through reset.
    childTemplateParameters2.put("showBack", false);
    childTemplateParameters2.put("showForward", true);
    childTemplateParameters2.put("showFinish", false);
    childTemplateParameters2.put("finishButtonName", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldMaster.Attach", new Object[]{builderContext}));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "mb";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("mb");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children with the same parameters as renderTemplate but writes no
   * output, so the component tree holds them under the names stepsList, sp and mb that the
   * handlers look up. Keep both methods in step when a child or parameter changes. Without a
   * current component, children are made with the parameter-map constructor instead of the
   * four-argument one used while rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("stepNames", Sequence.singleton(MasterStepsNames.getFirstStep(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")))));
    childTemplateParameters.put("activeStep", 0);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "stepsList";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new StepsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new StepsList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("stepNumber", this.currentStep);
    childTemplateParameters1.put("info", ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).info);
    childTemplateParameters1.put("startWithProjectStep", EntityOperations.equals(((Entity) ((ProjectCustomFieldMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")), null));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "sp";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new Steps_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new Steps_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap();
    childTemplateParameters2.put("showBack", false);
    childTemplateParameters2.put("showForward", true);
    childTemplateParameters2.put("showFinish", false);
    childTemplateParameters2.put("finishButtonName", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldMaster.Attach", new Object[]{builderContext}));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "mb";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new MasterButtons_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
  }

  /**
   * Validates the requested step and has the Steps child save the current step. If the save is
   * accepted, it switches steps, updates the children's parameters and queues refreshes; otherwise
   * it resets the client's stored step.
   */
  public void goToStep(String step) {
    // The InfoUtil removal check on info runs before the request is parsed.
    InfoUtil.checkRemoved(info, this);

    int num;
    try {
      // An unparsable value such as "abc" falls back to step 1.
      num = Integer.parseInt(step);
    } catch (NumberFormatException exception) {
      num = 1;
    }
    // Only one step ahead, or any number of steps back, is allowed; anything else becomes 1. With
    // currentStep 2: "3" stays 3 (forward), "1" stays 1 (back), and "4" or "0" become 1 (back to
    // the start).
    if (num > currentStep + 1 || num < 1) {
      num = 1;
    }
    // A request for the active step does nothing, for example the initial update call with step 1
    // right after onEnter.
    if (num == currentStep) {
      return;
    }

    boolean shouldProceed;
    // Moving ahead saves through forward with true; moving back, including a jump from 3 to 1,
    // saves through back with false.
    if (num > currentStep) {
      shouldProceed = forward();
    } else {
      shouldProceed = back();
    }

    // When the save is refused, the client page state is set back to the unchanged currentStep so
    // the stored step again matches the server. A refused move from 2 to 3 writes "2" back.
    if (!shouldProceed) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
          builderContext.append(JsStringUtil.stringLiteral(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.stepParamName));
          builderContext.append("\", \"");
          builderContext.append(JsStringUtil.stringLiteral(Integer.toString(ProjectCustomFieldMaster_RootHtmlTemplateComponent.this.currentStep)));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      return;
    }

    // From here the move is accepted. The Steps child gets the new number, and the buttons are
    // reset with three flags: step is not 1, the Steps child can go forward, and step is at least
    // 2. At step 1 the first and last flags are false, as in the initial button parameters.
    currentStep = num;
    ((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).getTemplateParameters().put("stepNumber", currentStep);
    ((MasterButtons_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mb")).reset(currentStep != 1, ((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).canGoForward(), currentStep >= 2);

    // Full step names are set only when prototype info exists. They are taken from
    // MasterStepsNames for the project and prototypeInfo.getType().getProjectStep4(), with index
    // num - 1 active; step 3 highlights index 2.
    PrototypeInfo prototypeInfo = this.info.getPrototypeInfo();
    if (prototypeInfo != null) {
      ((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList")).getTemplateParameters().put("stepNames", MasterStepsNames.getStepsNames(((Entity) this.getTemplateParameters().get("project")), prototypeInfo.getType().getProjectStep4()));
      ((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList")).getTemplateParameters().put("activeStep", num - 1);
    }

    // Refresh responses are queued for the step list and the step content so the client redraws
    // them with the parameters set above.
    Widget.addCommandResponseSafe(((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList")), HtmlTemplate.refresh(((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList"))));
    Widget.addCommandResponseSafe(((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")), HtmlTemplate.refresh(((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp"))));
  }

  public boolean isAccesible() {
    // True for users with ADMIN_APP or CREATE_PROJECT permission. Otherwise it is true only when a
    // project parameter exists and the project allows UPDATE. Without a project, only the two
    // permissions can grant access.
    return (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident()) || !EntityOperations.equals(((Entity) this.getTemplateParameters().get("project")), null) && ((ProjectImpl) DnqUtils.getPersistentClassInstance(((Entity) this.getTemplateParameters().get("project")), "Project")).isAccessible(Operation.UPDATE, ((Entity) this.getTemplateParameters().get("project"))));
  }

  public boolean back() {
    // Saves the current step with false as the second argument, where forward and finish pass
    // true. The result decides whether goToStep may move.
    return ((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).saveStepResults(currentStep, false);
  }

  public boolean forward() {
    // The flush happens only after a successful save and only when leaving step 2. The bundle is
    // requested first, when bundle info exists. A refused save returns false without any flush.
    if (((Steps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).saveStepResults(currentStep, true)) {
      if (this.currentStep == 2) {
        BundleInfo bundleInfo = this.info.getBundleInfo();
        if (bundleInfo != null) {
          bundleInfo.getBundle();
        }
        DnqUtils.getCurrentTransientSession().flush();

      }
      return true;
    }
    return false;
  }

  /**
   * For action-driven requests, project and prototype arrive as strings in the action parameters
   * and are converted to entities by the typeConvertManager bean. Without an action controller,
   * the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("project", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("project")), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("prototype", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("prototype")), Entity.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
