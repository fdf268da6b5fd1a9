/*
 * Renders an issue's subcontent block: a div with class "subcontent" that holds a
 * vertical-properties child and a by-properties child. It may also hold a watchers list and a
 * voters list, each shown only when an access check on the issue from the "issue" template
 * parameter allows it. renderTemplate writes the HTML and builds each child in place, while
 * doBuildComponentTree builds the same children without writing output, so both must keep the same
 * child names, parameters and conditions. Children are looked up in the builder context's old tree
 * by name ("vp", "bp", "iwl", "ivl"); a match is reused with new parameters instead of being
 * constructed again. refreshWatchersList, run through the registered event handler, depends on the
 * "iwl" child having been registered by one of these passes.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueSubcontent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor delegates to TemplateComponent; those without an action controller pass null
   * for it, and those without a parent pass null for the parent.
   */
  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, templateName, parameters);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> parameters) {
    super(templateActionController, null, templateName, parameters);
  }

  public IssueSubcontent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(templateActionController, parentTemplateComponent, templateName, parameters);
  }

  /**
   * Without a parent, the template name is fixed to "IssueSubcontent", the same name
   * getTemplateComponent relies on for detached instances.
   */
  public IssueSubcontent_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "IssueSubcontent", parameters);
  }

  public IssueSubcontent_HtmlTemplateComponent() {
    super(null, null, "IssueSubcontent");
  }

  /**
   * Registers a single handler under this component's event path "methodCall_refreshWatchersList";
   * the anonymous handler reaches refreshWatchersList through the enclosing instance.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshWatchersList")) {
      public void handle() {
        IssueSubcontent_HtmlTemplateComponent.this.refreshWatchersList();
      }
    });
  }

  /**
   * The executor set here is the one refreshWatchersList reads from this.executor to decide
   * whether it must open its own transaction.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering, so this hook is left empty.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> data, TBuilderContext builderContext) {
    // The element id is computed from the "id" parameter together with the full labeled input name
    // of "subContent", and is stored as the refresh element id so a later refresh can target this
    // element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports the block as handled, none of the visible markup or child
    // components are produced in this pass.
    if(this.tryRenderHidden(data, builderContext, id)) {
      ;
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("subContent"));
      builderContext.append("\"");
      // Template parameter attributes go inside the open tag, after the cn attribute and before id
      // and class.
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // checkId receives the same labeled name used for the refresh id, and its result is
      // HTML-escaped before it is written into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("subContent"))));
      builderContext.append("\"");
      builderContext.append(" class=\"subcontent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each child gets its own fresh parameter map holding only the issue entity taken from this
      // component's template parameters.
      StringHashMap vpParameters = new StringHashMap();
      vpParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent vp = null;
      // With a current component, the old child named "vp" is reused and its parameters replaced,
      // otherwise a new one is attached to the current component; with no current component, a
      // detached instance is made and given the parameters.
      if(currentTemplateComponent != null) {
        vp = builderContext.getOldChildTemplateComponent("vp");
        if(vp == null) {
          vp = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, "vp", vpParameters);
        } else {
          vp.setTemplateParameters(vpParameters);
        }
      } else {
        vp = new VerticalProperties_HtmlTemplateComponent();
        vp.setTemplateParameters(vpParameters);
      }

      // The ref name is set and the child is registered under its template name before building,
      // so later lookups by name find it.
      vp.setRefName("vp");
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if(parentComponent != null) {
        parentComponent.addChildTemplateComponent(vp.getTemplateName(),vp);
      }

      // buildTemplateComponent renders the child into the same builder context, so its markup
      // lands inside the open div at the raised indent.
      TemplateComponent.buildTemplateComponent(vp, builderContext);
      StringHashMap bpParameters = new StringHashMap();
      bpParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent bp = null;
      if(currentTemplateComponent1 != null) {
        bp = builderContext.getOldChildTemplateComponent("bp");
        if(bp == null) {
          bp = new ByProperties_HtmlTemplateComponent(currentTemplateComponent1, "bp", bpParameters);
        } else {
          bp.setTemplateParameters(bpParameters);
        }
      } else {
        bp = new ByProperties_HtmlTemplateComponent();
        bp.setTemplateParameters(bpParameters);
      }

      bp.setRefName("bp");
      TemplateComponent parentComponent1 = builderContext.getCurrentTemplateComponent();
      if(parentComponent1 != null) {
        parentComponent1.addChildTemplateComponent(bp.getTemplateName(),bp);
      }

      TemplateComponent.buildTemplateComponent(bp, builderContext);
      // The issue entity is wrapped as its persistent "Issue" class instance and asked whether
      // VIEW_WATCHERS is accessible on that issue; when it is not, no "iwl" child is built or
      // registered in this pass.
      if(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builderContext.appendIndent();
        StringHashMap iwlParameters = new StringHashMap();
        iwlParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        // The watchers list always receives "expanded" as false from this block.
        iwlParameters.put("expanded", Boolean.valueOf(false));
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent iwl = null;
        if(currentTemplateComponent2 != null) {
          iwl = builderContext.getOldChildTemplateComponent("iwl");
          if(iwl == null) {
            iwl = new IssueWatchersList_HtmlTemplateComponent(currentTemplateComponent2, "iwl", iwlParameters);
          } else {
            iwl.setTemplateParameters(iwlParameters);
          }
        } else {
          iwl = new IssueWatchersList_HtmlTemplateComponent();
          iwl.setTemplateParameters(iwlParameters);
        }

        iwl.setRefName("iwl");
        TemplateComponent parentComponent2 = builderContext.getCurrentTemplateComponent();
        if(parentComponent2 != null) {
          parentComponent2.addChildTemplateComponent(iwl.getTemplateName(),iwl);
        }

        TemplateComponent.buildTemplateComponent(iwl, builderContext);
        builderContext.appendNewLine();
      }

      // The VIEW_VOTERS check is independent of the watchers check, so either list, both or
      // neither can appear; the voters child follows the same reuse-or-create steps under the name
      // "ivl".
      if(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_VOTERS, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
        builderContext.appendIndent();
        StringHashMap ivlParameters = new StringHashMap();
        ivlParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        ivlParameters.put("expanded", Boolean.valueOf(false));
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent ivl = null;
        if(currentTemplateComponent3 != null) {
          ivl = builderContext.getOldChildTemplateComponent("ivl");
          if(ivl == null) {
            ivl = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent3, "ivl", ivlParameters);
          } else {
            ivl.setTemplateParameters(ivlParameters);
          }
        } else {
          ivl = new IssueVotersList_HtmlTemplateComponent();
          ivl.setTemplateParameters(ivlParameters);
        }

        ivl.setRefName("ivl");
        TemplateComponent parentComponent3 = builderContext.getCurrentTemplateComponent();
        if(parentComponent3 != null) {
          parentComponent3.addChildTemplateComponent(ivl.getTemplateName(),ivl);
        }

        TemplateComponent.buildTemplateComponent(ivl, builderContext);
        builderContext.appendNewLine();
      }

      // The indent is lowered before the closing tag so that it lines up with the opening div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same children as renderTemplate, with the same names, parameters and access checks,
   * but calls buildComponentTree and writes no HTML. With a current component it registers each
   * child on that component directly; without one it uses the constructor that takes the parameter
   * map. Unlike renderTemplate, this pass does not call setRefName.
   */
  protected void doBuildComponentTree(Map<String, Object> data, TBuilderContext builderContext) {
    StringHashMap vpParameters = new StringHashMap();
    vpParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent vp = null;
    if(currentTemplateComponent != null) {
      vp = builderContext.getOldChildTemplateComponent("vp");
      if(vp != null) {
        vp.setTemplateParameters(vpParameters);
      } else {
        vp = new VerticalProperties_HtmlTemplateComponent(currentTemplateComponent, "vp", vpParameters);
      }

      currentTemplateComponent.addChildTemplateComponent(vp.getTemplateName(),vp);
    } else {
      vp = new VerticalProperties_HtmlTemplateComponent(vpParameters);
    }

    TemplateComponent.buildComponentTree(vp, builderContext);
    StringHashMap bpParameters = new StringHashMap();
    bpParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent bp = null;
    if(currentTemplateComponent1 != null) {
      bp = builderContext.getOldChildTemplateComponent("bp");
      if(bp != null) {
        bp.setTemplateParameters(bpParameters);
      } else {
        bp = new ByProperties_HtmlTemplateComponent(currentTemplateComponent1, "bp", bpParameters);
      }

      currentTemplateComponent1.addChildTemplateComponent(bp.getTemplateName(),bp);
    } else {
      bp = new ByProperties_HtmlTemplateComponent(bpParameters);
    }

    TemplateComponent.buildComponentTree(bp, builderContext);
    // This condition must match the one in renderTemplate, otherwise the tree built here and the
    // rendered markup would disagree about whether "iwl" exists.
    if(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_WATCHERS, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      StringHashMap iwlParameters = new StringHashMap();
      iwlParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      iwlParameters.put("expanded", Boolean.valueOf(false));
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent iwl = null;
      if(currentTemplateComponent2 != null) {
        iwl = builderContext.getOldChildTemplateComponent("iwl");
        if(iwl != null) {
          iwl.setTemplateParameters(iwlParameters);
        } else {
          iwl = new IssueWatchersList_HtmlTemplateComponent(currentTemplateComponent2, "iwl", iwlParameters);
        }

        currentTemplateComponent2.addChildTemplateComponent(iwl.getTemplateName(),iwl);
      } else {
        iwl = new IssueWatchersList_HtmlTemplateComponent(iwlParameters);
      }

      TemplateComponent.buildComponentTree(iwl, builderContext);
    }

    if(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.VIEW_VOTERS, (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      StringHashMap ivlParameters = new StringHashMap();
      ivlParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      ivlParameters.put("expanded", Boolean.valueOf(false));
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent ivl = null;
      if(currentTemplateComponent3 != null) {
        ivl = builderContext.getOldChildTemplateComponent("ivl");
        if(ivl != null) {
          ivl.setTemplateParameters(ivlParameters);
        } else {
          ivl = new IssueVotersList_HtmlTemplateComponent(currentTemplateComponent3, "ivl", ivlParameters);
        }

        currentTemplateComponent3.addChildTemplateComponent(ivl.getTemplateName(),ivl);
      } else {
        ivl = new IssueVotersList_HtmlTemplateComponent(ivlParameters);
      }

      TemplateComponent.buildComponentTree(ivl, builderContext);
    }

  }

  /**
   * This component binds no values back from a request, so there is nothing to populate.
   */
  protected void doPopulateBindings(Map<String, Object> data, PopulateParameters populateParameters) {
  }

  /**
   * When the executor's own session is already the thread's session, the work runs inside it.
   * Otherwise prolog opens a session, start begins it, and epilog in the finally block closes it.
   * For example, a call made with no thread session goes through prolog, start, the refresh, and
   * then epilog.
   */
  public void refreshWatchersList() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    if(transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      useTransactionExecutor = false;
    } else {
      transactionSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }

    try {
      if(useTransactionExecutor) {
        transactionExecutor.start();
      }

      // Looks up the "iwl" child among this component's children, asks HtmlTemplate.refresh for
      // its refresh response, and queues that response for the child through
      // Widget.addCommandResponseSafe.
      Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl"), HtmlTemplate.refresh((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl")));
    } catch (Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and
      // DoNothingException is thrown instead of the original. Otherwise runtime exceptions are
      // rethrown unchanged and any other Throwable is wrapped in a RuntimeException.
      if(useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Epilog runs only when prolog was called here, and it receives the session that prolog
      // returned.
      if(useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }

    }

  }

  /**
   * Static factory that reuses the old child named templateName or creates a new one attached to
   * the current component. Without a current component it creates a detached "IssueSubcontent"
   * instance. The parameters are set on the result in every case, so a reused instance always
   * carries the new map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParams) {
    TemplateComponent tc = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent != null) {
      tc = builderContext.getOldChildTemplateComponent(templateName);
      if(tc == null) {
        tc = new IssueSubcontent_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      tc = new IssueSubcontent_HtmlTemplateComponent();
    }

    tc.setTemplateParameters(templateParams);
    return tc;
  }
}
