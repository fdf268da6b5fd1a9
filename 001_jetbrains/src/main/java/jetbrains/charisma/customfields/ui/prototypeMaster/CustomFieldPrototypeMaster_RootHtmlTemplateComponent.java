/*
 * Runs a multi-step wizard page that creates or modifies a custom field prototype, and only users
 * with the ADMIN_APP or CREATE_PROJECT permission may open it. onEnter wraps the "prototype"
 * entity in a CustomFieldPrototypeMasterInfo and takes the title and the first step from its
 * strategy. The page has three child components: the step list "stepsList", the step body "ps" and
 * the buttons "mb". The back and forward handlers save the current step through "ps" and write a
 * new step number into client page state. A header script reads that state on load and on history
 * changes and calls goToStep, which checks the move, refreshes the children and only then updates
 * currentStep. Finish saves, may ask the user to confirm a strategy warning in the browser, then
 * applies the changes and redirects.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Map;

import jetbrains.charisma.customfields.ui.commonMaster.MasterButtons_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.StepsList_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CustomFieldPrototypeMaster_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Used only by finish to log failed apply attempts.
   */
  protected static Log log = LogFactory.getLog(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.class);
  /**
   * Built in onEnter from the "prototype" parameter. It supplies the strategy and prototype type,
   * is handed to "ps" as "info", and its apply() commits the result in finish.
   */
  private CustomFieldPrototypeMasterInfo info;
  /**
   * Taken from the strategy's action title in onEnter; it is rendered HTML-escaped as the panel
   * title and passed to the layout.
   */
  private String title;
  /**
   * First step of the wizard as given by the strategy. Rejected moves fall back to it, the step
   * list starts at it, and the list's "activeStep" is an offset from it.
   */
  private int startStep;
  /**
   * Key under which the client keeps the current step, both in PageStateStore and in the history
   * listener; it is set to "step" in initTemplateProperties.
   */
  private String stepParamName;
  /**
   * Step the server believes is shown. The back and forward handlers compute the new number as
   * this value minus or plus one, and only goToStep changes it, as its last action.
   */
  private int currentStep;

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form with no parent and no controller; the template name is fixed as
   * "CustomFieldPrototypeMaster".
   */
  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldPrototypeMaster", templateParameters);
  }

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent() {
    super(null, null, "CustomFieldPrototypeMaster");
  }

  /**
   * Registers five handlers: three for clicks on the "back", "forward" and "finish" widgets of
   * child "mb", and two for method calls ("goToStep", "finish") that the generated JavaScript
   * sends back. The "mb" and "ps" children must exist in the component tree when these fire.
   */
  protected void initEventHandlers() {
    // Back saves with false as the second argument and ignores the returned value, so a failed
    // save never stops the move back, unlike forward and finish, which pass true and check the
    // result.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("back").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps"))).saveStepResults(currentStep, false);
        // Only writes the step number on the client. The server's currentStep stays as it is until
        // the script calls goToStep. For example, on step 3 this stores "2".
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
            // stringLiteral escapes the value so it fits inside the double-quoted JavaScript
            // literal being built.
            builderContext.append(JsStringUtil.stringLiteral(stepParamName));
            builderContext.append("\", \"");
            builderContext.append(JsStringUtil.stringLiteral(Integer.toString((currentStep - 1))));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this)));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("forward").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The step is left only when the save with true succeeds; otherwise no response is added
        // and the page stays where it is.
        boolean success = (((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps"))).saveStepResults(currentStep, true);
        if (success) {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.util.PageStateStore.getInstance().put(\"");
              builderContext.append(JsStringUtil.stringLiteral(stepParamName));
              builderContext.append("\", \"");
              // On step 2 this stores "3". Whether step 3 is really reachable is decided later by
              // canMoveToStep in goToStep, which falls back to startStep when it is not.
              builderContext.append(JsStringUtil.stringLiteral(Integer.toString((currentStep + 1))));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this)));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "mb").getWidget("finish").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Finish first saves the current step the same way forward does; nothing else happens if
        // that save fails.
        boolean success = (((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this).get("ps"))).saveStepResults(currentStep, true);
        if (success) {
          // A non-empty warning from the strategy turns finishing into a two-step round trip
          // through a browser confirm; a null or empty warning finishes at once.
          final String message = info.getStrategy().getLastWarning();
          if (message != null && message.length() > 0) {
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("if (window.confirm(\"");
                builderContext.append(JsStringUtil.stringLiteral(message));
                builderContext.append("\")) {");
                builderContext.appendNewLine();
                {
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("Webr.Event.callMethod(\"");
                  // If the user confirms, the client calls the "methodCall_finish" event, which is
                  // handled below by calling finish(); if the user cancels, nothing is applied.
                  builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_finish")));
                  builderContext.append("\", {});");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                }
                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this)));
          } else {
            // No warning to confirm, so apply and redirect within this same request.
            finish();
          }
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToStep")) {
      public void handle() {
        // The script sends the step from page state as __param__newStepNumber. It is read as an
        // Integer and unboxed into goToStep's int parameter, so a missing value would raise a
        // NullPointerException.
        CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this.goToStep((Integer) ControllerOperations.getEventParameter("__param__newStepNumber", Integer.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_finish")) {
      public void handle() {
        CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this.finish();
      }
    });
  }

  protected void initTemplateProperties() {
    // Must be set before rendering, because both the back/forward handlers and the header script
    // use this key; if they differed, the client would never see the step changes.
    stepParamName = "step";
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Reads the title from the component being built rather than from this, casting it to this
    // class.
    templateParameters.put("title", (((CustomFieldPrototypeMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).title);
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Access is granted when the current user, resolved as a UserImpl, has either ADMIN_APP or
    // CREATE_PROJECT; the user is looked up again for the second check.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) || (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident()));
  }

  protected void onEnter() {
    // Needs the "prototype" parameter, which initTemplateParameters fills from the URL action or
    // the caller supplies. info must be built first because the next three lines read its
    // strategy.
    info = new CustomFieldPrototypeMasterInfo((Entity) getTemplateParameters().get("prototype"));
    title = info.getStrategy().getActionTitle();
    startStep = info.getStrategy().getStartStep();
    currentStep = startStep;
  }

  /**
   * Writes the panel markup and builds the three children in order: step list, step body, buttons.
   * The outer div's id comes from the labeled input name of "cfm" and is registered as the refresh
   * element, and tryRenderHidden may end rendering before any markup is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cfm")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cfm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cfm")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel master\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    {
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      // The title comes from the strategy and is escaped, so markup characters in it show as text.
      builderContext.append(HtmlStringUtil.html(title));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-north\">");
      builderContext.appendNewLine();
      {
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Rendering component: stepsList
        {
          Map<String, Object> templateParameters = new StringHashMap();
          // The list first shows names from startStep to step 2; goToStep replaces them through
          // updateAccessibleStepNames once the field type is known. activeStep is zero-based: with
          // startStep 1 and currentStep 1 it is 0.
          MapSequence.fromMap(templateParameters).put("stepNames", PrototypeMasterStepNames.getStepNames(startStep, 2));
          MapSequence.fromMap(templateParameters).put("activeStep", (currentStep - startStep));
          // Rendering tag component
          {
            StepsList_HtmlTemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = "stepsList";
              // A child of the same name from the previous build is reused with the new
              // parameters, otherwise a new one is created. Either way it is registered as a
              // child, which is how goToStep later finds "stepsList" by name.
              childTemplateComponent = ((StepsList_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName));
              if (childTemplateComponent == null) {
                childTemplateComponent = new StepsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(templateParameters);
              }
            } else {
              // Without a current component the child is built detached and not registered, so
              // later lookups by name would not find it.
              childTemplateComponent = new StepsList_HtmlTemplateComponent(null, null, null, templateParameters);
            }
            childTemplateComponent.setRefName("stepsList");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
      }
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      {
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        {
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          // Add script block into header
          {
            // The script goes into the shared JavaScript content block rather than inline inside
            // this div.
            builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
            builderContext.appendIndent();
            // update() reads the stored step, uses startStep when nothing usable is stored, and
            // asks the server to go there. The server decides the actual step.
            builderContext.append("var update = function () {");
            builderContext.appendNewLine();
            {
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("var step = Webr.util.PageStateStore.getInstance().get(\"");
              builderContext.append(JsStringUtil.stringLiteral(((CustomFieldPrototypeMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).stepParamName));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("if (!(step)) {");
              builderContext.appendNewLine();
              {
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("step = ");
                builderContext.append(String.valueOf(startStep));
                builderContext.append(";");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
              }
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_goToStep")));
              builderContext.append("\", {__param__newStepNumber: step});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
            }
            builderContext.appendIndent();
            builderContext.append("};");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Runs once on load, while the server's currentStep still equals startStep. With
            // startStep 1 and a stored "3", canMoveToStep(1, 3) fails the one-step-forward rule,
            // so the wizard reopens at step 1.
            builderContext.append("update();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Re-runs update whenever history changes for the step key, so steps written by the
            // back and forward handlers, as well as browser navigation over that key, reach the
            // server through goToStep.
            builderContext.append("Webr.util.HistoryDispatcher.getInstance().addListener({key: \"");
            builderContext.append(JsStringUtil.stringLiteral(((CustomFieldPrototypeMaster_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).stepParamName));
            builderContext.append("\", historyChanged: function () {");
            builderContext.appendNewLine();
            {
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("update();");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
            }
            builderContext.appendIndent();
            builderContext.append("}});");
            builderContext.appendNewLine();
            builderContext.endContentBlock();
          }
          // Rendering component: ps
          {
            Map<String, Object> templateParameters = new StringHashMap();
            // "ps" gets the shared info object and the step to show; goToStep later replaces
            // "stepNumber" in place before refreshing it.
            MapSequence.fromMap(templateParameters).put("info", info);
            MapSequence.fromMap(templateParameters).put("stepNumber", currentStep);
            // Rendering tag component
            {
              PrototypeSteps_HtmlTemplateComponent childTemplateComponent;
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                String childTemplateName = "ps";
                childTemplateComponent = ((PrototypeSteps_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName));
                if (childTemplateComponent == null) {
                  childTemplateComponent = new PrototypeSteps_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(templateParameters);
                }
              } else {
                childTemplateComponent = new PrototypeSteps_HtmlTemplateComponent(null, null, null, templateParameters);
              }
              childTemplateComponent.setRefName("ps");
              TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent1 != null) {
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }
          builderContext.decreaseIndent();
        }
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
      }
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-south\">");
      builderContext.appendNewLine();
      {
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Rendering component: mb
        {
          Map<String, Object> templateParameters = new StringHashMap();
          // The buttons start with back hidden and forward shown whatever the step is. The
          // update() call on load reaches goToStep, which sets all three through reset().
          MapSequence.fromMap(templateParameters).put("showBack", false);
          MapSequence.fromMap(templateParameters).put("showForward", true);
          // Finish visibility and label both come from the strategy for the current step.
          MapSequence.fromMap(templateParameters).put("showFinish", info.getStrategy().isFinishEnable(currentStep));
          MapSequence.fromMap(templateParameters).put("finishButtonName", info.getStrategy().getActionName());
          // Rendering tag component
          {
            MasterButtons_HtmlTemplateComponent childTemplateComponent;
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent != null) {
              String childTemplateName = "mb";
              childTemplateComponent = ((MasterButtons_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName));
              if (childTemplateComponent == null) {
                childTemplateComponent = new MasterButtons_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(templateParameters);
              }
            } else {
              childTemplateComponent = new MasterButtons_HtmlTemplateComponent(null, null, null, templateParameters);
            }
            childTemplateComponent.setRefName("mb");
            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }
        }
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
      }
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same three children with the same parameters as renderTemplate but writes no
   * markup, so the event handlers can find "stepsList", "ps" and "mb" by name. Any change to a
   * child's parameters must be made in both methods, or a handler may see a component whose
   * parameters differ from what was rendered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Rendering component: stepsList
    {
      Map<String, Object> templateParameters = new StringHashMap();
      MapSequence.fromMap(templateParameters).put("stepNames", PrototypeMasterStepNames.getStepNames(startStep, 2));
      MapSequence.fromMap(templateParameters).put("activeStep", (currentStep - startStep));
      // Rendering tag component
      {
        StepsList_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "stepsList";
          childTemplateComponent = ((StepsList_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName));
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new StepsList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
          }
          // Unlike renderTemplate, this path sets no ref name and calls currentTemplateComponent
          // without the second null check, since it is already known not to be null.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new StepsList_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Rendering component: ps
    {
      Map<String, Object> templateParameters = new StringHashMap();
      MapSequence.fromMap(templateParameters).put("info", info);
      MapSequence.fromMap(templateParameters).put("stepNumber", currentStep);
      // Rendering tag component
      {
        PrototypeSteps_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "ps";
          childTemplateComponent = ((PrototypeSteps_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName));
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new PrototypeSteps_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new PrototypeSteps_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Rendering component: mb
    {
      Map<String, Object> templateParameters = new StringHashMap();
      MapSequence.fromMap(templateParameters).put("showBack", false);
      MapSequence.fromMap(templateParameters).put("showForward", true);
      MapSequence.fromMap(templateParameters).put("showFinish", info.getStrategy().isFinishEnable(currentStep));
      MapSequence.fromMap(templateParameters).put("finishButtonName", info.getStrategy().getActionName());
      // Rendering tag component
      {
        MasterButtons_HtmlTemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "mb";
          childTemplateComponent = ((MasterButtons_HtmlTemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName));
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(templateParameters);
          } else {
            childTemplateComponent = new MasterButtons_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, templateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MasterButtons_HtmlTemplateComponent(templateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Checks the move against the current step, updates the step list (names and active offset) and
   * "ps", and queues refreshes of both. It then resets the buttons for the new step and only at
   * the end stores it. The order matters: canMoveToStep compares against the old currentStep. For
   * example, going from 2 to 3 with a type that has a step 3 passes, and activeStep becomes 3
   * minus startStep.
   */
  private void goToStep(int newStepNumber) {
    final CustomFieldType currentType = info.getPrototypeInfo().getType();
    if (!(canMoveToStep(currentStep, newStepNumber, currentType))) {
      // An invalid target, such as a jump two steps ahead or a step the type lacks, sends the
      // wizard back to its first step rather than keeping the current one.
      newStepNumber = startStep;
    }

    final ModificationStrategy strategy = info.getStrategy();
    // The accessible names must be in place before the refresh below so the refreshed list shows
    // them.
    updateAccessibleStepNames(currentType);
    (((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList"))).getTemplateParameters().put("activeStep", newStepNumber - startStep);
    // The refresh is queued as a command response for this request; the parameters were changed in
    // place on the child's existing map just before.
    Widget.addCommandResponseSafe((((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList"))), HtmlTemplate.refresh(((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList"))));

    (((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps"))).getTemplateParameters().put("stepNumber", newStepNumber);
    Widget.addCommandResponseSafe((((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps"))), HtmlTemplate.refresh(((PrototypeSteps_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps"))));

    // Forward is enabled only if the next step is reachable. For example, on step 2 with a type
    // that has no step 3, canMoveToStep(2, 3) is false and forward is disabled.
    boolean forwardEnabled = isForwardEnabled(newStepNumber, currentType);
    (((MasterButtons_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mb"))).reset(newStepNumber != startStep, forwardEnabled, strategy.isFinishEnable(newStepNumber));

    currentStep = newStepNumber;
  }

  private boolean isForwardEnabled(int step, CustomFieldType type) {
    return canMoveToStep(step, step + 1, type);
  }

  /**
   * Steps below 1 are refused, and moving forward by more than one step is refused while moving
   * back any distance is allowed. Steps 3 and 4 need a type that has that particular prototype
   * step, and any other step is allowed only below 5. Examples: (2, 4) fails on distance; (4, 1)
   * passes; (4, 5) fails because 5 is not below 5. Step 4 checks only getPrototypeStep4.
   */
  public boolean canMoveToStep(int currStep, int step, CustomFieldType type) {
    if (step < 1) {
      return false;
    }
    if (step - currStep > 1) {
      return false;
    }
    if ((step == 3 || step == 4)) {
      boolean disabled3 = (step == 3 && (type == null || type.getPrototypeStep3() == null));
      boolean disabled4 = (step == 4 && (type == null || type.getPrototypeStep4() == null));
      return !(disabled3) && !(disabled4);
    } else {
      return step < 5;
    }
  }

  /**
   * The last listed step is 2 when there is no type or it has no step 3, 3 when it has step 3 but
   * no step 4, and 4 when it has both. The list always runs from startStep to that step.
   */
  private void updateAccessibleStepNames(CustomFieldType type) {
    int endStep = 2;
    if (type != null) {
      if (type.getPrototypeStep3() == null) {
        endStep = 2;
      } else if (type.getPrototypeStep4() == null) {
        endStep = 3;
      } else {
        endStep = 4;
      }
    }
    (((StepsList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("stepsList"))).getTemplateParameters().put("stepNames", PrototypeMasterStepNames.getStepNames(startStep, endStep));
  }

  /**
   * Applies the collected changes and queues a redirect to the "CustomFieldsConfiguration" page,
   * which is reached only if apply() returned. MasterException and LogicException are logged and
   * shown to the user as an error message, and the page stays open. Any other RuntimeException is
   * logged and rethrown. The finally block acts only when one of the two caught exceptions was
   * recorded.
   */
  private void finish() {
    Throwable applyException = null;
    try {
      info.apply();
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "", new QueryParameter[0])));
    } catch (MasterException ex) {
      applyException = ex;
    } catch (LogicException ex) {
      applyException = ex;
    } catch (RuntimeException ex) {
      if (log.isErrorEnabled()) {
        log.error("Cannot modify/create custom field prototype", ex);
      }
      throw ex;
    } finally {
      if (applyException != null) {
        if (log.isErrorEnabled()) {
          log.error("Cannot modify/create custom field prototype", applyException);
        }
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, applyException.getLocalizedMessage()));
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // The action controller is present when the page is opened from a URL. Its "prototype"
    // parameter string is turned into an Entity by the "typeConvertManager" bean and becomes the
    // only template parameter; otherwise the default parameters are used.
    TemplateActionController action = templateActionController;
    // For urls -> parameters processing
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("prototype", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("prototype"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
