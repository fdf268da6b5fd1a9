/*
 * Renders a JetPass export panel, but only when the settings entity's "enabled" flag is true. The
 * panel holds a hidden ticker span and two child components: "exportStatus", which gets the
 * settings and controller, and "epp", an export log that gets the settings' profile. The
 * "settings" and "controller" template parameters are shared state that every handler reads.
 * toggleExport starts or stops the export, and starting it also starts the ticker. Each tick asks
 * exportStatus whether it is still exporting and reports to the controller. A click on the child's
 * clearJetpassData button starts a background cleanup job for the profile, or reports that one
 * already exists.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.jetpass.migration.RefactoringCleanUpAllJetPassData;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ExportPanel_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Both flags are set to true by initTemplateProperties.
   */
  private boolean showWarnings;
  private boolean showInfos;

  public ExportPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ExportPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ExportPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ExportPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root forms have no parent and no action controller, and the template name is fixed to
   * "ExportPanel"; the factory's no-argument create uses the form below.
   */
  public ExportPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ExportPanel", templateParameters);
  }

  public ExportPanel_HtmlTemplateComponent() {
    super(null, null, "ExportPanel");
  }

  /**
   * Registers three handlers: a click inside the exportStatus child, the ticker's tick, and a
   * method-call event that runs toggleExport.
   */
  protected void initEventHandlers() {
    // The handler is keyed by the click event name of the clearJetpassData widget inside the
    // exportStatus child, so clicks on that child's button are handled here by the panel.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "exportStatus").getWidget("clearJetpassData").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        // The job container is looked up by bean name on each click.
        final UserActionJobContainer container = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer"));
        // Jobs are keyed by the settings' profile entity. A non-empty map means a job for this
        // profile already exists, so the user only sees a "Cleaning." message and no second job is
        // created.
        Map<String, UserActionJob> jobs = container.getJobsForParams(AssociationSemantics.getToOne((Entity) ExportPanel_HtmlTemplateComponent.this.getTemplateParameters().get("settings"), "profile"));
        if (MapSequence.fromMap(jobs).isNotEmpty()) {
          Widget.addCommandResponseSafe(ExportPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showSystemMessage(ExportPanel_HtmlTemplateComponent.this, "Cleaning."));
        } else {
          // The job runs the full JetPass data cleanup. It is registered under the same profile
          // key that is checked above, so a second click finds it and does not start another.
          UserActionJob job = container.getOrCreateJob(new Runnable() {

            public void run() {
              RefactoringCleanUpAllJetPassData.apply();
            }
          }, "Clean all JPData", AssociationSemantics.getToOne((Entity) ExportPanel_HtmlTemplateComponent.this.getTemplateParameters().get("settings"), "profile"));
          // Runs after the job finishes. Inside a transaction it removes the profile entity and
          // sets epp's exportLog parameter to null, so the log no longer refers to the removed
          // entity. It then commits, and only after the transaction returns does it tell the
          // controller through onDataClean.
          job.registerJobFinishedHandler(new JobHandler() {

            public void handle(Job job) {
              _Txn.run(new _FunctionTypes._void_P0_E0() {

                @Override
                public void invoke() {
                  EntityOperations.remove(AssociationSemantics.getToOne((Entity) ExportPanel_HtmlTemplateComponent.this.getTemplateParameters().get("settings"), "profile"));
                  ((ExportLog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ExportPanel_HtmlTemplateComponent.this).get("epp")).getTemplateParameters().put("exportLog", null);
                  // The intermediate commit persists the removal within this transaction, before
                  // control returns to onDataClean.
                  DnqUtils.getCurrentTransientSession().intermediateCommit();
                }

              });
              ((JetpassSettingsController) ExportPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).onDataClean();
            }

          });
        }
        // This step runs in both branches. It sends the browser a script that disables the
        // clearJetpassData button, so the same page cannot send further clicks while cleaning is
        // under way.
        ExportPanel_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // Emits $(cr.findGlobal("<id>", [])).attr("disabled", true); and escapes the widget id
            // as a JavaScript string literal so that quotes in it cannot break the script.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "exportStatus"), "clearJetpassData"))));
            builderContext.append("\", [])).attr(\"disabled\", true);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }, false, ExportPanel_HtmlTemplateComponent.this)));
      }

    }));
    // The ticker fires every 500 ms, as set by the interval attribute and by
    // HtmlTickComponent.start in toggleExport, and keeps polling until the export ends.
    addEventHandler(new TemplateEventHandler(getWidget("exportProgressTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        // While exportStatus still reports exporting, each tick only calls onExportUpdate. The
        // first tick that sees it idle stops the ticker and calls onExportFinished once, so the
        // finish is reported a single time per run.
        if (!(((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ExportPanel_HtmlTemplateComponent.this).get("exportStatus")).isExporting())) {
          // The stop command is sent for the ticker widget by its widget id; the response is
          // attached to that widget.
          Widget.addCommandResponseSafe(ExportPanel_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("exportProgressTicker")), HtmlTickComponent.stop(ExportPanel_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("exportProgressTicker")).getWidgetId()));
          ((JetpassSettingsController) ExportPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).onExportFinished();

        } else {
          ((JetpassSettingsController) ExportPanel_HtmlTemplateComponent.this.getTemplateParameters().get("controller")).onExportUpdate();
        }

      }

    }));
    // Exposes toggleExport as the "methodCall_toggleExport" event, so the page can call it by
    // event path.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExport")) {

      @Override
      public void handle() {
        ExportPanel_HtmlTemplateComponent.this.toggleExport();
      }

    });
  }

  protected void initTemplateProperties() {
    this.showWarnings = true;
    this.showInfos = true;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // When the flag is false, nothing is emitted: no ticker and no children.
    if (PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      // The span is hidden and is the exportProgressTicker widget. Its cn attribute carries the
      // component reference path, and its interval of 500 is turned into text by the
      // typeConvertManager bean.
      builderContext.append("<");
      builderContext.append("span");
      // CR
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("exportProgressTicker"));
      builderContext.append("\"");

      // Id
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("exportProgressTicker"))));
      builderContext.append("\"");

      builderContext.append(" interval=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(500)));
      builderContext.append("\"");
      // Custom attributes
      builderContext.append(" class=\"hidden\"");
      builderContext.append("></");
      builderContext.append("span");
      builderContext.append(">");
      builderContext.appendNewLine();
      // exportStatus receives the same settings entity and controller as the panel, so its export
      // state and callbacks refer to the same objects.
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("settings", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"));
      childTemplateParameters.put("controller", (JetpassSettingsController) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (null != currentTemplateComponent) {
        final String childTemplateName = "exportStatus";
        // If the builder still holds the previous child under this name, that same instance is
        // kept and only its parameters are replaced; otherwise a new child is created under the
        // panel.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null == childTemplateComponent) {
          childTemplateComponent = new ExportStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child is standalone, with no parent, and its parameters
        // are set afterwards.
        childTemplateComponent = new ExportStatus_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The child is registered under its template name, which is "exportStatus" for children
      // created with a parent here. The click, tick and toggleExport code look it up by that key.
      childTemplateComponent.setRefName("exportStatus");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (null != currentTemplateComponent1) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child renders into the same builder right after the ticker span, so its markup follows
      // the span in the output.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      final Map<String, Object> childTemplateParameters1 = new StringHashMap();
      // The export log is handed the profile entity. The cleanup finish handler later sets this
      // parameter to null after the profile is removed.
      childTemplateParameters1.put("exportLog", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "profile"));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (null != currentTemplateComponent2) {
        final String childTemplateName = "epp";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null == childTemplateComponent1) {
          childTemplateComponent1 = new ExportLog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new ExportLog_HtmlTemplateComponent();
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("epp");
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (null != currentTemplateComponent3) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Builds the same two children, with the same names and parameters, without emitting any markup,
   * so the component tree matches what renderTemplate creates. The same enabled check applies.
   * Unlike renderTemplate, the no-parent case here uses the parameter constructor, and no ref name
   * is set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "enabled", Boolean.class, null)) {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("settings", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"));
      childTemplateParameters.put("controller", (JetpassSettingsController) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (null != currentTemplateComponent) {
        final String childTemplateName = "exportStatus";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null != childTemplateComponent) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ExportStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ExportStatus_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      final Map<String, Object> childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("exportLog", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings"), "profile"));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (null != currentTemplateComponent1) {
        final String childTemplateName = "epp";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (null != childTemplateComponent1) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new ExportLog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new ExportLog_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Uses exportStatus's isExporting as the on/off state. Stopping calls stopExport and then
   * onExportStop and leaves the ticker running. Starting goes through the try block below.
   */
  public void toggleExport() {
    if (((ExportStatus_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("exportStatus")).isExporting()) {
      ((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("settings"), "JetpassSettings")).stopExport((Entity) getTemplateParameters().get("settings"));
      ((JetpassSettingsController) getTemplateParameters().get("controller")).onExportStop();
    } else {
      // If startExport throws, the ticker is not started and onExportStart is not called. The
      // exception message is shown instead as an error message.
      try {
        ((JetpassSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("settings"), "JetpassSettings")).startExport(null, (Entity) getTemplateParameters().get("settings"));
        // Starts the client ticker with a 500 ms interval, the same as the rendered interval
        // attribute, so the tick handler begins polling.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("exportProgressTicker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("exportProgressTicker")).getWidgetId(), 500));
        ((JetpassSettingsController) getTemplateParameters().get("controller")).onExportStart();
      } catch (Exception e) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, e.getMessage()));
      }
    }
  }

}
