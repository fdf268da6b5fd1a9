/*
 * Renders one HTML table row for the build configuration mapping entity passed in template
 * parameter "m", and handles the clicks on that row's links. renderTemplate writes these cells in
 * order: a project-name link, the server URL, TeamCity project and build-type links, a nested
 * "msg" StateOrProgress child, a last-build cell, and the Run/Reset/Delete links. The edit, run
 * and reset handlers call checkRunningState first, and it throws while the mapping is running, so
 * the rest of the action runs only for an idle mapping. After each action the parent component is
 * queued for refresh. delete and checkRunningState share one transaction pattern: they join the
 * executor's session if it is already bound to the thread, and otherwise open and close their own.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for a single mapping row; it expects template parameter "m" to hold the
 * mapping entity and reads "odd" as a Boolean.
 */
public class TeamcityBuildTypeMapping_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor forwards to TemplateComponent; a null controller or parent means that link is
   * absent.
   */
  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // The constructors that take no name use the template name "TeamcityBuildTypeMapping".
    super(null, null, "TeamcityBuildTypeMapping", templateParameters);
  }

  public TeamcityBuildTypeMapping_HtmlTemplateComponent() {
    super(null, null, "TeamcityBuildTypeMapping");
  }

  /**
   * Registers the click handlers for the three widgets and the two remote method calls; each
   * handler acts on the entity sent with the event.
   */
  protected void initEventHandlers() {
    // Edit opens the sibling "EditBuildTypeMappingDialog", found among the parent list component's
    // children, on the entity from event parameter 0. The cast requires the parent to be a
    // TeamcityBuildTypeMappingList component.
    addEventHandler(new TemplateEventHandler(getWidget("editMapping").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Runs before the dialog is shown, so a running mapping throws and the dialog never opens.
        checkRunningState((Entity)getTemplateParameters().get("m"), "edit");
        ((EditBuildTypeMappingDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents((TeamcityBuildTypeMappingList_HtmlTemplateComponent)getParentTemplateComponent()).get("EditBuildTypeMappingDialog")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          // Called by the dialog with the edited entity; bc is not used, and the whole parent list
          // is refreshed instead.
          public void invoke(Entity bc) {
            Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
          }
        });
      }
    }));
    // Run starts processing asynchronously on the mapping's persistent class, then refreshes the
    // parent without waiting for the processing to finish.
    addEventHandler(new TemplateEventHandler(getWidget("manualStart").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkRunningState((Entity)getTemplateParameters().get("m"), "run");
        ((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "TeamcityBuildConfMapping")).processAsync(HtmlComponentUtil.getParameter(0, Entity.class));
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }));
    // Reset clears the mapping's known build state through its persistent class.
    addEventHandler(new TemplateEventHandler(getWidget("resetKnownBuild").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        checkRunningState((Entity)getTemplateParameters().get("m"), "reset");
        ((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "TeamcityBuildConfMapping")).reset(HtmlComponentUtil.getParameter(0, Entity.class));
        // Commits the reset inside the current session before the parent refresh is queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }));
    // Remote call path for delete; the entity arrives as event parameter "__param__m".
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        TeamcityBuildTypeMapping_HtmlTemplateComponent.this.delete(ControllerOperations.<Entity>getEventParameter("__param__m", Entity.class));
      }
    });
    // Remote call path for checkRunningState, with the entity in "__param__m" and the action word
    // in "__param__action".
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkRunningState")) {
      @Override
      public void handle() {
        TeamcityBuildTypeMapping_HtmlTemplateComponent.this.checkRunningState(ControllerOperations.<Entity>getEventParameter("__param__m", Entity.class), ControllerOperations.<String>getEventParameter("__param__action", String.class));
      }
    });
  }

  /**
   * delete and checkRunningState read this executor to decide whether to join or open a
   * transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Defaults "odd" to false, because renderTemplate unboxes it as a Boolean and a null value there
   * would throw.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("odd") == null) {
      getTemplateParameters().put("odd", false);
    }
  }

  /**
   * Writes the row's markup into builderContext. The indent calls only shape the whitespace, and
   * each increaseIndent has a matching decreaseIndent before the closing tag.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the mapping, so a later refresh can find and replace this row; if
    // tryRenderHidden handles the row, nothing else is written.
    String id = ParameterUtil.getParameterString("m", new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<tr id=\"");
    // The tr id is produced by checkId from the mapping and HTML-escaped, and it matches the
    // refresh element id set above.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("m", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\" class=\"");
    // Adds the "odd" class only when the flag is true; with false the attribute is left as
    // class="".
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("odd")) {
      builderContext.append("odd");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Each action link carries cn, the widget's ref path, and p0, the mapping converted to a
    // string by typeConvertManager, which is what the click handlers read back as parameter 0.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMapping"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMapping"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Shows the linked project's name, or "<undefined>" when no value is available.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, "<undefined>")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    // Server URL cell, with null as the default when the value is missing.
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "url", String.class, null)));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The project link is built by the server's persistent class from the stored TeamCity project
    // id; the server entity is also passed as an argument.
    builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getProjectHref((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityProjectId", String.class, null), AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityProjectName", String.class, null)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(":");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // The build-type link is built the same way from teamcityBuildTypeId, and the stored
    // build-type name is its text.
    builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getBuildTypeHref((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityBuildTypeId", String.class, null), AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityBuildTypeName", String.class, null)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("m", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "msg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new StateOrProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, a standalone child is created and given the parameters
        // afterwards.
        childTemplateComponent = new StateOrProgress_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("msg");
      // Registers the child under its template name before building it, so it can later be looked
      // up among this component's children.
      if ((TemplateComponent)builderContext.getCurrentTemplateComponent() != null) {
        TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      
      // Builds the child's markup inline, which places its output between the build-type cell and
      // the last-build cell.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<td class=\"align-center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A stored last build id of -1 shows "Unknown"; any other id links to that build, with the
    // stored build number as the link text. For example, id 42 with number "17" gives a link to
    // build 42 that reads "17".
    if (((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildId", Long.class, null)) == -1) {
      builderContext.appendIndent();
      builderContext.append("Unknown");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"), "TeamcityServer")).getBuildHref((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildId", Long.class, null), AssociationSemantics.<Entity>getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "server"))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "teamcityLastBuildNumber", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Run link; its click goes to the manualStart handler.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("manualStart"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("manualStart"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Run</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Reset link; its click goes to the resetKnownBuild handler.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetKnownBuild"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetKnownBuild"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Reset</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Delete link, addressed by the ref path "deleteMapping".
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteMapping"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteMapping"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the component tree without producing markup, creating or reusing the same "msg" child
   * as renderTemplate so the tree and the rendered output agree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("m", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "msg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new StateOrProgress_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Adds the child to this component in both the reuse and create branches before the
        // subtree is built.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child is created through the constructor that takes the
        // parameter map.
        childTemplateComponent = new StateOrProgress_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Removes the entity m after a running-state check. If the thread has no session, or one that is
   * not the executor's, it opens its own transaction with prolog and start; otherwise it runs
   * inside the caller's.
   */
  private void delete(final Entity m) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A running mapping throws here, before EntityOperations.remove is reached.
      checkRunningState((Entity)getTemplateParameters().get("m"), "delete");
      EntityOperations.remove(m);
      // Commits the removal before the parent refresh, so the re-rendered list is built after the
      // commit.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Only a transaction this method opened is closed here; a joined session is left to its
      // owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Throws when the row's mapping, read from template parameter "m", is running, so a caller's
   * action stops whether the error is rethrown or replaced by DoNothingException. It uses the same
   * join-or-open transaction logic as delete.
   */
  public void checkRunningState(final Entity m, final String action) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("m"), "TeamcityBuildConfMapping")).isRunning((Entity)getTemplateParameters().get("m"))) {
        // The message embeds the action word; for example, "reset" gives "Can't reset running
        // mapping.". The mapping is attached to the user error only when it is not null.
        throw EntityOperations.equals((Entity)getTemplateParameters().get("m"), null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't " + action + " running mapping.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't " + action + " running mapping.", (TransientEntity)(Entity)getTemplateParameters().get("m")));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory used by parent templates. It reuses the component kept from the previous build under
   * templateName when one exists, otherwise it creates a new one, and in both cases it replaces
   * the parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, a root-level instance is created under the default template
      // name.
      templateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
