/*
 * Renders one report entity as a div whose content is one of four child templates, chosen by a
 * "state" template variable, and handles the clicks and method-call events that move the report
 * between those states. doBeforeRender settles the state before each render. A missing report
 * gives DELETED and a collapsed one gives COLLAPSED. Any state other than READY or TOO_BIG starts
 * a fresh ReportCalculator and gives CALCULATING. calculationTick then polls that calculator and
 * moves the state to READY or TOO_BIG once it stops calculating, while saveAndRefresh and the
 * collapse handler reset the state to UNDEFINED so the next render decides again. renderTemplate
 * and doBuildComponentTree make the same child choice; the first emits HTML and the second only
 * builds the component tree.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The working state lives in the template variables "state" and "calculator", while the report
 * entity and the isDraft flag arrive as template parameters; the parent is cast to
 * IssueReports_HtmlTemplateComponent in several places, so this component must sit under one.
 */
public class Report_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Creates the component as a named child of parentTemplateComponent, with no action controller
   * of its own.
   */
  public Report_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Report_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root-level form bound to an action controller, with no parent template.
   */
  public Report_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Report_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "Report" with neither parent nor controller; getTemplateComponent
   * falls back to the no-argument form of this when nothing is being built.
   */
  public Report_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Report", templateParameters);
  }

  public Report_HtmlTemplateComponent() {
    super(null, null, "Report");
  }

  @Override
  protected void initEventHandlers() {
    // The edit widget is bound in the ready, collapsed and too-big children, and each binding asks
    // the parent list to open its dialog for this report; no edit handler is bound for the
    // calculating child.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ready").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).showDlg((Entity) Report_HtmlTemplateComponent.this.getTemplateParameters().get("report"));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "collapsed").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).showDlg((Entity) Report_HtmlTemplateComponent.this.getTemplateParameters().get("report"));
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "toobig").getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).showDlg((Entity) Report_HtmlTemplateComponent.this.getTemplateParameters().get("report"));
      }
    }));
    // Collapsing stores the flag on the entity and commits it at once, then resets the state to
    // UNDEFINED so that doBeforeRender reads the new flag on refresh and picks COLLAPSED; unlike
    // expand, no tick is started here.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ready").getWidget("collapse").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set((Entity) Report_HtmlTemplateComponent.this.getTemplateParameters().get("report"), "collapsed", Boolean.valueOf(true), Boolean.class);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        getTemplateVariables().put("state", ReportState.UNDEFINED);
        Widget.addCommandResponseSafe(Report_HtmlTemplateComponent.this, HtmlTemplate.refresh(Report_HtmlTemplateComponent.this));
      }
    }));
    // Expanding clears the flag and commits it before calling saveAndRefresh, so the render that
    // call queues sees collapsed as false and starts a new calculation.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "collapsed").getWidget("expand").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set((Entity) Report_HtmlTemplateComponent.this.getTemplateParameters().get("report"), "collapsed", Boolean.valueOf(false), Boolean.class);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        saveAndRefresh();
        TickComponentUtil.start(((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).getWidget("calculateReports"), Period.seconds(1));
      }
    }));
    // Method-call events, keyed by getEventPath, forward to saveAndRefresh, delete and
    // calculationTick with no extra logic.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_saveAndRefresh")) {
      @Override
      public void handle() {
        saveAndRefresh();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        delete();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_calculationTick")) {
      @Override
      public void handle() {
        calculationTick();
      }
    });
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
    // A report parameter cleared by delete() lands here, and no renderTemplate branch matches
    // DELETED, so the div is left empty.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("report"), null)) {
      getTemplateVariables().put("state", ReportState.DELETED);
    } else {
      if ((ReportState) getTemplateVariables().get("state") != ReportState.READY && (ReportState) getTemplateVariables().get("state") != ReportState.TOO_BIG) {
        Entity r = (Entity) getTemplateParameters().get("report");
        // The stored collapsed flag is cast and unboxed directly, so the entity is expected to
        // hold a value for it.
        if ((Boolean) PrimitiveAssociationSemantics.get(r, "collapsed", Boolean.class, null)) {
          getTemplateVariables().put("state", ReportState.COLLAPSED);
        } else {
          getTemplateVariables().put("state", ReportState.CALCULATING);
          // Each time CALCULATING is chosen, a new ReportCalculator replaces the previous one;
          // calculationTick polls this same instance, and the READY child later receives it.
          getTemplateVariables().put("calculator", new ReportCalculator((Entity) getTemplateParameters().get("report")));
        }
      }
    }
  }

  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("isDraft") == null) {
      getTemplateParameters().put("isDraft", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the labeled input name "report" and registered with
    // setRefreshElementId, so the refresh element and the div's id attribute share it.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("report")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, it has handled the output, and this method stops before
    // writing the div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("report"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("report"))));
    builderContext.append("\"");
    builderContext.append(" class=\"rprt\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only the READY child receives the calculator as well as the report.
    if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.READY) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("calculator"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ready";
        // A child of the same name left from the previous build is reused with only its parameters
        // replaced, so its own state carries across refreshes; a new instance is made only when
        // none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReportReady_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportReady_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref names set here are the same strings initEventHandlers passes to
      // FakeTemplateComponent.getChild to find the edit, collapse and expand widgets, so the two
      // must stay in step.
      childTemplateComponent.setRefName("ready");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.CALCULATING) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "calculating";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReportCalculating_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportCalculating_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("calculating");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.COLLAPSED) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "collapsed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("collapsed");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    } else if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.TOO_BIG) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "toobig";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ReportTooBig_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ReportTooBig_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("toobig");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // Closes the div at the indent it was opened with, whichever branch ran.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.READY) {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      childTemplateParameters.put("calculator", (ReportCalculator) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("calculator"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ready";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The branch order is the reverse of renderTemplate's, but the outcome is the same: reuse
        // the old child with new parameters, or create one.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportReady_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportReady_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.CALCULATING) {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "calculating";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportCalculating_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportCalculating_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.COLLAPSED) {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "collapsed";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportCollapsed_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else if ((ReportState) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("state") == ReportState.TOO_BIG) {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("report", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("report"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "toobig";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ReportTooBig_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ReportTooBig_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Resets the state to UNDEFINED, restarts the parent's "calculateReports" tick with a one-second
   * period and queues a refresh. The next render therefore goes through doBeforeRender again and,
   * for an expanded report, starts a new calculation.
   */
  public void saveAndRefresh() {
    ITransactionExecutor $exec = executor;
    TransientStoreSession $tx = $exec.getThreadSession();
    // A transaction is opened only when the thread has no session or has one other than the
    // executor's; otherwise the work joins the running session, and prolog, start and epilog are
    // all skipped.
    boolean $transaction = ($tx == null || $tx != $exec.getSession());
    if ($transaction) {
      $tx = $exec.prolog();
    }
    try {
      if ($transaction) {
        $exec.start();
      }
      getTemplateVariables().put("state", ReportState.UNDEFINED);
      TickComponentUtil.start(((IssueReports_HtmlTemplateComponent) getParentTemplateComponent()).getWidget("calculateReports"), Period.seconds(1));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      // In its own transaction, a failure is handed to the executor and replaced by
      // DoNothingException. When joined to an outer session, the failure is rethrown, with checked
      // exceptions wrapped in RuntimeException.
      if ($transaction) {
        $exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog is called only for a transaction this call opened itself.
      if ($transaction) {
        $exec.epilog($tx);
      }
    }
  }

  /**
   * Removes the report entity and clears the parameter so the next doBeforeRender yields DELETED.
   * It commits within the current session, then picks which component to refresh.
   */
  public void delete() {
    ITransactionExecutor $exec = executor;
    TransientStoreSession $tx = $exec.getThreadSession();
    boolean $transaction = ($tx == null || $tx != $exec.getSession());
    if ($transaction) {
      $tx = $exec.prolog();
    }
    try {
      if ($transaction) {
        $exec.start();
      }
      EntityOperations.remove((Entity) getTemplateParameters().get("report"));
      getTemplateParameters().put("report", null);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // If the current user has no reports left, the whole parent is refreshed; otherwise only
      // this component is, and it now renders an empty div. Example: deleting a user's only report
      // refreshes the parent, while deleting one of three refreshes just this one.
      if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueReport", AssociationSemantics.getToMany(CurrentUserResidence.getResident(), "reports")))) {
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      } else {
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      }
    } catch (Throwable ex) {
      if ($transaction) {
        $exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if ($transaction) {
        $exec.epilog($tx);
      }
    }
  }

  /**
   * Polls the calculator and returns false while it is still calculating. It returns true once
   * there is nothing left to wait for, and refreshes only when it changes the state. It uses the
   * same own-or-joined transaction handling as saveAndRefresh.
   */
  public boolean calculationTick() {
    ITransactionExecutor $exec = executor;
    TransientStoreSession $tx = $exec.getThreadSession();
    boolean $transaction = ($tx == null || $tx != $exec.getSession());
    if ($transaction) {
      $tx = $exec.prolog();
    }
    try {
      if ($transaction) {
        $exec.start();
      }
      ReportCalculator calc = (ReportCalculator) getTemplateVariables().get("calculator");
      // Examples: a calculator in CALCULATING gives false with no change. A calculator in TOO_BIG
      // with state CALCULATING sets TOO_BIG, refreshes and gives true. A finished calculator in a
      // non-collapsed state sets READY. A COLLAPSED report gives true with no change and no
      // refresh.
      if (calc != null && calc.getState() == ReportCalculatorState.CALCULATING) {
        return false;
      } else if ((ReportState) getTemplateVariables().get("state") != ReportState.COLLAPSED) {
        // With no calculator at all and a non-collapsed state, the state still becomes READY; for
        // a deleted report, doBeforeRender turns it back into DELETED on the refresh.
        if (calc != null && calc.getState() == ReportCalculatorState.TOO_BIG) {
          getTemplateVariables().put("state", ReportState.TOO_BIG);
        } else {
          getTemplateVariables().put("state", ReportState.READY);
        }
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        return true;
      }
      return true;
    } catch (Throwable ex) {
      if ($transaction) {
        $exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if ($transaction) {
        $exec.epilog($tx);
      }
    }
  }

  /**
   * Returns the child of this name from the previous build if there is one, otherwise a new
   * instance, and in every case replaces its parameters with templateParameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Report_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, the new instance carries the default name "Report" rather than
      // templateName.
      templateComponent = new Report_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
