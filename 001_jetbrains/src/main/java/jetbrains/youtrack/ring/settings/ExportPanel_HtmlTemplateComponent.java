/*
 * Shows an export control panel, but only while the "enabled" flag of the "settings" entity is
 * true. In that case it renders a hidden ticker element with interval 500, then an "exportStatus"
 * child that gets the settings and the controller, and an "epp" child that gets only the settings.
 * Three event handlers act through the "controller" and "settings" template parameters. A click on
 * "clearRingData" inside the exportStatus child queues one cleanup job per profile. Each ticker
 * tick reports progress, or stops the ticker once exporting ends. toggleExport starts or stops the
 * export. Both renderTemplate and doBuildComponentTree reuse a previous child of the same name
 * before creating a new one.
 */
package jetbrains.youtrack.ring.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.migration.RefactoringCleanUpAllRingData;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ExportPanel_HtmlTemplateComponent extends TemplateComponent {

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
   * Uses the fixed template name "ExportPanel" with no controller or parent; the no-argument form
   * below does the same without parameters.
   */
  public ExportPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ExportPanel", templateParameters);
  }

  public ExportPanel_HtmlTemplateComponent() {
    super(null, null, "ExportPanel");
  }

  /**
   * The first handler is bound to a widget of the "exportStatus" child, looked up by that child
   * name. The child's name and its "clearRingData" widget must therefore keep matching what
   * renderTemplate registers.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "exportStatus").getWidget("clearRingData").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Returning here sends no response at all, so the button is left enabled when the
        // controller refuses cleaning.
        if (!(((RingSettingsController) getTemplateParameters().get("controller")).canCleanData())) {
          return;
        }

        UserActionJobContainer container = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
        // Jobs are looked up by the entity at the settings' "profile" link, the same key passed to
        // getOrCreateUserActionJob below. While a job is registered under that key, a click only
        // shows the "Cleaning." message and does not queue another job.
        Map<String, UserActionJob> jobs = container.getJobsForParams(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("settings")), "profile"));
        if (MapSequence.fromMap(jobs).isNotEmpty()) {
          Widget.addCommandResponseSafe(ExportPanel_HtmlTemplateComponent.this, BaseHtmlTemplate.showSystemMessage(ExportPanel_HtmlTemplateComponent.this, "Cleaning."));
        } else {
          String jobName = "Clean all JPData";
          // The runnable runs RefactoringCleanUpAllRingData.apply as a user action job named
          // "Clean all JPData"; the name is passed again when registering.
          UserActionJob job = new UserActionJob(new Runnable() {
            public void run() {
              RefactoringCleanUpAllRingData.apply();
            }
          }, jobName);
          // The finish handler reads the controller from the template parameters only when the job
          // completes, and then calls onDataClean on it.
          job.registerJobFinishedHandler(new JobHandler() {
            public void handle(Job job) {
              ((RingSettingsController)getTemplateParameters().get("controller")).onDataClean();
            }
          });
          job = container.getOrCreateUserActionJob(job, jobName, AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("settings")), "profile"));
        }
        // Runs after both branches, so the button is disabled whether a new job was queued or one
        // was already running. The JavaScript finds the button by the widget id of "clearRingData"
        // in the "exportStatus" child and sets its disabled attribute to true.
        ExportPanel_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.<Widget>getWidget(TemplateComponent.<TemplateComponent>getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "exportStatus"), "clearRingData"))));
            builderContext.append("\", [])).attr(\"disabled\", true);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, ExportPanel_HtmlTemplateComponent.this)));
      }
    }
))
    ;
    // Fires on each tick of the hidden ticker rendered by renderTemplate.
    addEventHandler(new TemplateEventHandler(getWidget("exportProgressTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // If the export has been disabled in the settings, the ticker is stopped and the
        // controller hears nothing. The Boolean is unboxed, so a null "enabled" value would throw
        // a NullPointerException here.
        if (!((Boolean) PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("settings")), "enabled", Boolean.class, null))) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("exportProgressTicker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("exportProgressTicker")).getWidgetId()));
          return;
        }
        // When the controller no longer reports exporting, the ticker is stopped and
        // onExportFinished runs once. Otherwise onExportUpdate is called on every tick.
        if (!(((RingSettingsController) getTemplateParameters().get("controller")).isExporting())) {
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("exportProgressTicker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("exportProgressTicker")).getWidgetId()));
          ((RingSettingsController) getTemplateParameters().get("controller")).onExportFinished();
        } else {
          ((RingSettingsController) getTemplateParameters().get("controller")).onExportUpdate();
        }
      }
    }
));
    // The "methodCall_toggleExport" event path simply delegates to the public toggleExport.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExport")) {
      public void handle() {
        ExportPanel_HtmlTemplateComponent.this.toggleExport();
      }
    });
  }

  protected void initTemplateProperties() {
    this.showWarnings = true;
    this.showInfos = true;

  }

  /**
   * When "enabled" is false, nothing is emitted and neither child is created or registered in this
   * pass.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((boolean) (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings")), "enabled", Boolean.class, null))) {
      builderContext.appendIndent();
      {
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("exportProgressTicker"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("exportProgressTicker"))));
        builderContext.append("\"");
        builderContext.append(" interval=\"");
        // The interval is converted to text through the "typeConvertManager" bean. toggleExport
        // starts the ticker with the same value 500, so the two numbers should be changed
        // together.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(500))));
        builderContext.append("\"");
        // The span is kept hidden; it only carries the ticker's reference name, id and interval.
        builderContext.append(" class=\"hidden\"");
        builderContext.append("></span>");
      }
      builderContext.appendNewLine();
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The exportStatus child gets the same settings entity and controller objects this panel
        // holds.
        childTemplateParameters.put("settings", (Entity) (((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings")))));
        childTemplateParameters.put("controller", (RingSettingsController) (((RingSettingsController) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")))));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "exportStatus";
          // A child named "exportStatus" from the previous build is reused and only given fresh
          // parameters. A new ExportStatus component is created only when none exists.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ExportStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built standalone with no controller, parent
          // or name, and is not attached anywhere.
          childTemplateComponent = new ExportStatus_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name and the registration below are what let initEventHandlers and the
        // JavaScript find "clearRingData" through this child.
        childTemplateComponent.setRefName("exportStatus");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      {
        // The "epp" child is an ExportLog component and, unlike exportStatus, gets no controller.
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("settings", (Entity) (((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings")))));
        final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = "epp";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new ExportLog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new ExportLog_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("epp");
        final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
    }
  }

  /**
   * Builds the same two children with the same parameters and the same "enabled" check as
   * renderTemplate, but emits no markup and then recurses with buildComponentTree. Unlike
   * renderTemplate, it sets no ref names, and standalone children are built with the one-argument
   * constructors. Keep both methods aligned when the children change.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((boolean) (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings")), "enabled", Boolean.class, null))) {
      TemplateComponent childTemplateComponent;
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("settings", (Entity) (((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings")))));
        childTemplateParameters.put("controller", (RingSettingsController) (((RingSettingsController) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("controller")))));
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "exportStatus";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ExportStatus_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ExportStatus_HtmlTemplateComponent(childTemplateParameters);
        }
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      TemplateComponent childTemplateComponent1;
      {
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("settings", (Entity) (((Entity) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("settings")))));
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          String childTemplateName = "epp";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new ExportLog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new ExportLog_HtmlTemplateComponent(childTemplateParameters1);
        }
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
  }

  /**
   * Each step first asks the controller whether it is allowed and returns silently if not.
   * Stopping calls stopExport on the persistent "RingSettings" class instance, then onExportStop;
   * the ticker is left running here. Starting calls startExport with a null first argument.
   */
  public void toggleExport() {
    if (((RingSettingsController) getTemplateParameters().get("controller")).isExporting()) {
      if (!(((RingSettingsController) getTemplateParameters().get("controller")).canStopExport())) {
        return;
      }
      ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("settings")), "RingSettings")).stopExport(((Entity) getTemplateParameters().get("settings")));
      ((RingSettingsController) getTemplateParameters().get("controller")).onExportStop();
    } else {
      if (!(((RingSettingsController) getTemplateParameters().get("controller")).canStartExport())) {
        return;
      }
      // An exception from startExport skips both the ticker start and onExportStart, and its
      // message is shown as an error on this panel.
      try {
        ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("settings")), "RingSettings")).startExport(null, ((Entity) getTemplateParameters().get("settings")));
        // Starts the ticker with 500, the same interval written into the span's markup.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("exportProgressTicker")), HtmlTickComponent.start(getWidget(ParameterUtil.getParameterString("exportProgressTicker")).getWidgetId(), 500));
        ((RingSettingsController) getTemplateParameters().get("controller")).onExportStart();
      } catch (Exception e) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, e.getMessage()));
      }
    }
  }
}
