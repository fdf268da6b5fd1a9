/*
 * Renders a settings panel that lists every TeamcityServer entity in a table with its URL, login,
 * and Edit and Remove links. Above the table it shows an "Add TeamCity Server" link, and after it
 * embeds a child dialog component registered under the name "ets". The add and edit click handlers
 * find that child by name and open it; when the dialog calls back, they refresh the parent
 * component so the list is rebuilt. `renderTemplate` and `doBuildComponentTree` both reuse the
 * "ets" child left from the previous pass when the builder context still holds one, so the dialog
 * keeps its state across re-renders. Row striping depends on the "odd" template variable, which
 * `initTemplateVariables` sets to true and each `isOdd` call flips.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityServers_HtmlTemplateComponent extends TemplateComponent {
  public TeamcityServers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityServers_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The standalone constructors use the fixed template name "TeamcityServers" and pass no parent
   * or action controller.
   */
  public TeamcityServers_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityServers", templateParameters);
  }

  public TeamcityServers_HtmlTemplateComponent() {
    super(null, null, "TeamcityServers");
  }

  @Override
  protected void initEventHandlers() {
    // The Add link opens the dialog with null instead of a server entity. After the dialog's
    // callback, the whole parent component is refreshed so any change appears in the list.
    addEventHandler(new TemplateEventHandler(getWidget("addServer").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditTeamcityServerDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityServers_HtmlTemplateComponent.this).get("ets")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ts) {
            Widget.addCommandResponseSafe(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        });
      }
    }));
    // The Edit link passes the clicked row's server, read back as event parameter 0. The rendered
    // link carries that server in its p0 attribute, converted to text by typeConvertManager.
    addEventHandler(new TemplateEventHandler(getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditTeamcityServerDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityServers_HtmlTemplateComponent.this).get("ets")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity ts) {
            Widget.addCommandResponseSafe(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(TeamcityServers_HtmlTemplateComponent.this.getParentTemplateComponent()));
          }
        });
      }
    }));
    // `isOdd` is also reachable as a method-call event. Invoking it flips the striping flag and
    // discards the result.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        TeamcityServers_HtmlTemplateComponent.this.isOdd();
      }
    });
    // `delete` receives its target from the "__param__ts" event parameter, converted to an Entity.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        TeamcityServers_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__ts", Entity.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // `isOdd` and `delete` use this executor. They open their own transaction only when the thread
    // has no session, or has one other than the executor's.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The flag starts at true, so the first `isOdd` call while rendering flips it to false. The
    // first row gets no "odd" class, the second flips it back to true and gets the class, and so
    // on alternately.
    getTemplateVariables().put("odd", true);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id defaults to the labeled input name for "servers" unless an "id" parameter is
    // supplied. It is also set as the refresh element, so a refresh replaces this whole div. When
    // `tryRenderHidden` handles the output, nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("servers"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("servers"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addServer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addServer"))));
    builderContext.append("\"");
    // The `javascript:void(0)` href stops the link from navigating; clicks are routed through the
    // cn ref path to the "addServer" handler.
    builderContext.append(" href=\"javascript:void(0)\">Add TeamCity Server</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The table is written only when at least one server exists; with none, the panel holds just
    // the Add link and the dialog. The emptiness test and the loop below each run their own GetAll
    // query.
    if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "TeamcityServer", new QueryTree.GetAll())))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col span=\"2\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>TeamCity Server URL</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Login</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each server becomes one row: URL, login, and a cell with Edit and Remove links that carry
      // the server entity.
      for (Entity server : new TreeKeepingEntityIterable(null,"TeamcityServer", new QueryTree.GetAll())) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // Each call flips the shared flag, so consecutive rows alternate between having and not
        // having the "odd" class.
        if (((TeamcityServers_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // URL and login values are HTML-escaped before being written into the cell.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(server, "url", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(server, "login", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the server as text, produced by typeConvertManager; the edit handler converts
        // parameter 0 back to an Entity.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(server)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The server is passed to `checkId` as an extra argument, so every row's Edit link gets an
        // id distinct from other rows.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), server)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Edit</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The Remove link carries the server in p0 the same way as the Edit link.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(server)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), server)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Remove</a>");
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }

    //***ets
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      // Reusing the child from the previous render keeps the dialog's state. A new one is created
      // only when the context holds none under "ets".
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, the dialog is created standalone and given the empty
      // parameters explicitly.
      childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // "ets" is the key the add and edit handlers use to find this dialog among the children.
    childTemplateComponent.setRefName("ets");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }

    final TemplateComponent childTemplateComponentFinal = childTemplateComponent;
    new AbstractWrapper(childTemplateComponentFinal) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's markup goes inside the servers div, after the table and before the closing tag.
    TemplateComponent.buildTemplateComponent(childTemplateComponentFinal, builderContext);
    //***ets

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  /**
   * Sets up the "ets" child the same way as `renderTemplate`, reusing the previous instance or
   * creating one, but writes no markup, so the component tree holds the dialog even when nothing
   * is rendered. Here the child is added to the parent only when a current component exists.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    //***ets
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "ets";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the dialog is built from the parameter map alone and is not
      // attached to any parent.
      childTemplateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    //***ets
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }


  /**
   * Returns the flipped striping flag. It joins the thread's session when that session is the
   * executor's own. Otherwise it opens one with `prolog` and `start` and closes it with `epilog`
   * in the finally block. A failure inside its own transaction goes to `handleException` and is
   * replaced by `DoNothingException`; otherwise it is rethrown, with checked exceptions wrapped in
   * `RuntimeException`.
   */
  public Boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // `initTemplateVariables` must have run first, because a missing "odd" value could not be
      // unboxed for the negation.
      getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));
      return (Boolean) getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Removes a server entity inside the same join-or-open transaction pattern as `isOdd`, then
   * refreshes the parent component.
   */
  public void delete(final Entity ts) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Checks that the current user holds the ADMIN_APP permission before anything is removed,
      // passing the message used when the check fails.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident());
        }
      }, "Access rights violation.");
      EntityOperations.remove(ts);
      // The intermediate commit persists the removal before the refresh is queued, so the
      // re-rendered list is built without the deleted server.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the child named `templateName` left from the previous render, or creates one under the
   * current component, or a standalone one with the default name when there is no current
   * component. The given parameters are set in every case, including on a reused child.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new TeamcityServers_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new TeamcityServers_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
