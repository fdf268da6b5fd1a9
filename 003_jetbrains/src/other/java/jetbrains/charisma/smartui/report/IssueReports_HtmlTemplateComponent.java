/*
 * Renders the current user's issue reports as a list, with one Report child component per report,
 * or a NoReportsHint child when the list is empty. In the non-empty case it also adds one shared
 * EditReportDialog child named "ed". getReports queries the reports once per component and caches
 * them in the "reports" template variable, and both rendering and the component-tree build read
 * that cache. show starts the "calculateReports" ticker and reloads the template while nothing is
 * cached; each tick polls every report child and stops the ticker once none is still busy.
 * Children are found again by a name derived from each report, so rendering, ticking and the edit
 * callback must derive that name the same way.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;

import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Declares no fields of its own: the cached report list lives in the "reports" template variable
 * and the "loaded" flag in the template parameters, both held through the base class.
 */
public class IssueReports_HtmlTemplateComponent extends TemplateComponent  {


  public IssueReports_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueReports_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueReports_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueReports_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "IssueReports", and those without a controller or
   * parent pass null for them to the base class.
   */
  public IssueReports_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "IssueReports", templateParameters);
  }

  public IssueReports_HtmlTemplateComponent() {
    super(null, null, "IssueReports");
  }

  @Override
  protected void initEventHandlers() {
    // Runs on each tick of the "calculateReports" widget and decides whether the ticker keeps
    // going.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("calculateReports").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Before the list is cached there are no report children to poll, so the tick returns
        // early and the ticker keeps running.
        if (((Iterable<Entity>)IssueReports_HtmlTemplateComponent.this.getTemplateVariables().get("reports")) == null) {
          return;
        }
        // Starts true and turns false as soon as one report child says its calculation is
        // unfinished. For example, three children returning true, false and true leave it false,
        // so ticking continues.
        boolean stopTicker = true;
        for (Entity report : Sequence.fromIterable(((Iterable<Entity>)IssueReports_HtmlTemplateComponent.this.getTemplateVariables().get("reports")))) {
          // Looks the child up by the same "r"-based name renderTemplate gave it; a report with no
          // such child is treated as finished.
          Report_HtmlTemplateComponent reportTemplate = ((Report_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueReports_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("r", new Object[]{report})));
          if (reportTemplate != null && !(reportTemplate.calculationTick())) {
            stopTicker = false;
          }
        }
        // Also true when the list is empty or no child was found, so in those cases the ticker
        // stops on the first tick.
        if (stopTicker) {
          TickComponentUtil.<Object>stop(IssueReports_HtmlTemplateComponent.this.getWidget("calculateReports"));
        }
      }
    }));
    // These methodCall_ handlers let client events invoke show, getReports and showDlg by event
    // path.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_show")) {
      @Override
      public void handle() {
        IssueReports_HtmlTemplateComponent.this.show();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getReports")) {
      @Override
      public void handle() {
        IssueReports_HtmlTemplateComponent.this.getReports();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        // The report argument comes from the "__param__report" event parameter, read as an Entity.
        IssueReports_HtmlTemplateComponent.this.showDlg(ControllerOperations.<Entity>getEventParameter("__param__report", Entity.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // show, getReports and showDlg use this executor to decide whether to join the current session
    // or open their own.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Defaults a missing "loaded" parameter to false, so the Boolean cast below never unboxes
    // null.
    if (this.getTemplateParameters().get("loaded") == null) {
      this.getTemplateParameters().put("loaded", false);
    }
    // Only a view marked as loaded restarts the one-second ticker on entry; otherwise show starts
    // it when the list is first requested.
    if ((Boolean)this.getTemplateParameters().get("loaded")) {
      TickComponentUtil.<Object>start(this.getWidget("calculateReports"), Period.seconds(1));
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The wrapper id is built from the labeled input name "reports" and registered as the refresh
    // target, so a refresh of this component replaces the whole outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports")});
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the output, none of the markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reports"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // getReports runs the query and caches the list on its first call, so this check is where
    // rendering triggers loading.
    if (QueryOperations.isEmpty(((IssueReports_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getReports())) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"jt-panel hints\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      // The hint child receives an empty parameter map.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "NoReportsHint";
        // A child of the same name from the previous build is reused so its state survives. Only a
        // missing child is created new, and both paths receive the fresh parameters.
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NoReportsHint_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is created detached and is registered with no
        // parent.
        childTemplateComponent = new NoReportsHint_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("NoReportsHint");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering under the template name is what lets later getChildrenTemplateComponents
        // lookups find this child.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // Closing tags are written in reverse order of the openings, with the indent decreased to
      // match.
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      {
        // The edit dialog child is named "ed" and showDlg looks it up by that name; it is created
        // only in this non-empty branch, once, before any rows.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "ed";
          childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new EditReportDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("ed");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        AbstractWrapper contentWrapper = new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      // Iterates the cached list again; because getReports copied it with toListSequence, this
      // does not repeat the query.
      for (Entity report : ((IssueReports_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getReports()) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("report", report);
        // Every row here is a stored report, so isDraft is always false.
        childTemplateParameters1.put("isDraft", false);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          // The name is built from "r" and the report, giving one child per report. The tick
          // handler and the showDlg callback rebuild this exact name to find it, so all three
          // places must stay in step.
          String childTemplateName = ParameterUtil.getParameterString("r", new Object[]{report});
          childTemplateComponent1 = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new Report_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new Report_HtmlTemplateComponent();
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("r");
        // The report reaches the child twice: as the "report" template parameter and as its call
        // parameter.
        childTemplateComponent1.setCallParam(report);
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
    }
    // Closes the outer div opened above, in both the empty and the non-empty branch.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Mirrors the branching of renderTemplate without writing markup, so the child tree holds the
    // same hint, dialog and per-report children that the HTML refers to. Change the two methods
    // together.
    if (QueryOperations.isEmpty(((IssueReports_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getReports())) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "NoReportsHint";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NoReportsHint_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Detached children here use the map-taking constructor, so they get the default template
        // name.
        childTemplateComponent = new NoReportsHint_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ed";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditReportDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      // Same cached list and same per-report child names as in renderTemplate, so the tree and the
      // rendered rows match one to one.
      for (Entity report : ((IssueReports_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getReports()) {
        Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("report", report);
        childTemplateParameters1.put("isDraft", false);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.getParameterString("r", new Object[]{report});
          childTemplateComponent1 = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new Report_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new Report_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }
  }

  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }





  /**
   * Used to reveal the reports view; it acts only until the list has been cached.
   */
  public void show() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean withinTransaction;
    // If the thread is already in this executor's session the method runs inside it; otherwise
    // prolog opens a new one. withinTransaction is therefore true only when this method owns the
    // transaction and must close it.
    if (tran != null && tran == exec.getSession()) {
      withinTransaction = false;
    } else {
      tran = exec.prolog();
      withinTransaction = true;
    }
    try {
      if (withinTransaction) {
        exec.start();
      }
      // With no cached list, it starts the one-second ticker and queues a reload of this template
      // as the command response; rendering that template calls getReports and fills the cache.
      if (((Iterable<Entity>)this.getTemplateVariables().get("reports")) == null) {
        TickComponentUtil.<Object>start(this.getWidget("calculateReports"), Period.seconds(1));
        Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      }
    } catch (Throwable ex) {
      // An owned transaction passes the failure to the executor and ends the event quietly with
      // DoNothingException. A joined one propagates it, wrapping checked throwables in
      // RuntimeException.
      if (withinTransaction) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (withinTransaction) {
        // epilog closes only the transaction this call opened; a joined session is left to its
        // owner.
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the cached report list, loading it on the first call, under the same join-or-open
   * transaction rule as show.
   */
  public Iterable<Entity> getReports() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean withinTransaction;
    if (tran != null && tran == exec.getSession()) {
      withinTransaction = false;
    } else {
      tran = exec.prolog();
      withinTransaction = true;
    }
    try {
      if (withinTransaction) {
        exec.start();
      }
      if (((Iterable<Entity>)this.getTemplateVariables().get("reports")) == null) {
        // Reads the current resident's to-many "reports" association as IssueReport entities and
        // sorts them by their Long "updated" property, passing false as the final sort flag. The
        // result is copied into a list so later calls and loops reuse it.
        this.getTemplateVariables().put("reports", Sequence.fromIterable(SortOperations.sort("IssueReport", "updated", new StaticTypedIterableDecorator("IssueReport", AssociationSemantics.<Entity>getToMany(CurrentUserResidence.getResident(), "reports")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (Long) PrimitiveAssociationSemantics.get(it, "updated", null);
          }
        }), false)).toListSequence());
      }
      // Later calls return the cached list unchanged, so reports added after the first load are
      // not seen by this instance unless something resets the variable.
      return ((Iterable<Entity>)this.getTemplateVariables().get("reports"));
    } catch (Throwable ex) {
      if (withinTransaction) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (withinTransaction) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the "ed" dialog child for the given report and passes it a callback. It relies on that
   * child being registered, which happens only when the list is not empty.
   */
  public void showDlg(final Entity report) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean withinTransaction;
    if (tran != null && tran == exec.getSession()) {
      withinTransaction = false;
    } else {
      tran = exec.prolog();
      withinTransaction = true;
    }
    try {
      if (withinTransaction) {
        exec.start();
      }
      ((EditReportDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ed")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
        // When the dialog hands back an edited report, the Report child for it is found by its
        // "r"-based name and asked to save and refresh itself.
        public void invoke(Entity editedReport) {
          (
            (Report_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueReports_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("r", new Object[]{editedReport}))
          ).saveAndRefresh();
        }
      }, report);
    } catch (Throwable ex) {
      if (withinTransaction) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (withinTransaction) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the child already built under this name when the builder has one, else a new instance;
   * in both cases the given parameters replace the old ones. Without a current component the
   * instance gets the default "IssueReports" name and no parent.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueReports_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueReports_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
