/*
 * Renders an admin list of TeamCity build-configuration mappings as HTML, with one child row
 * component per mapping entity and one edit dialog child, and wires click, timer and method-call
 * events to them. Two passes share child naming: doBuildComponentTree rebuilds the child component
 * tree without output, and renderTemplate emits markup while reusing or creating the same
 * children. Children are keyed by ParameterUtil.getParameterString("m", {m}) for rows and by
 * "EditBuildTypeMappingDialog" for the dialog, and the event handlers find them again through
 * those keys. create and isOdd run inside the per-request transaction executor unless the thread
 * already holds its session.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class TeamcityBuildTypeMappingList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attaches to a parent component with no action controller. The two constructors that take no
   * template name use the fixed name "TeamcityBuildTypeMappingList" and have neither parent nor
   * controller.
   */
  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityBuildTypeMappingList", templateParameters);
  }

  public TeamcityBuildTypeMappingList_HtmlTemplateComponent() {
    super(null, null, "TeamcityBuildTypeMappingList");
  }

  @Override
  protected void initEventHandlers() {
    // Two separate link widgets call create because renderTemplate emits only one of them:
    // createNewMapping1 when no mapping exists, createNewMapping2 above the table otherwise.
    addEventHandler(new TemplateEventHandler(getWidget("createNewMapping1").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        TeamcityBuildTypeMappingList_HtmlTemplateComponent.this.create();
      }

    }));

    addEventHandler(new TemplateEventHandler(getWidget("createNewMapping2").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        TeamcityBuildTypeMappingList_HtmlTemplateComponent.this.create();
      }

    }));

    // periodically refreshes the status message of every rendered mapping row
    addEventHandler(new TemplateEventHandler(getWidget("refreshStatuses").getEventName("tick"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Iterates every mapping in the store, not only the rendered ones, and looks each row up
        // by the same key renderTemplate registers it under. A mapping stored after the last
        // render has no child yet, so t is null and it is skipped.
        for (Entity m : new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll())) {
          TeamcityBuildTypeMapping_HtmlTemplateComponent t = ((TeamcityBuildTypeMapping_HtmlTemplateComponent) getChildrenTemplateComponents(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this).get(ParameterUtil.getParameterString("m", new Object[] {m})));
          if (t != null) {
            // Only the row's "msg" child is refreshed and sent back as a command response, so the
            // rest of the row keeps its current markup.
            Widget.addCommandResponseSafe((StateOrProgress_HtmlTemplateComponent) getChildrenTemplateComponents(t).get("msg"), HtmlTemplate.refresh((StateOrProgress_HtmlTemplateComponent) getChildrenTemplateComponents(t).get("msg")));
          }
        }
      }

    }));

    // Exposes create and isOdd as events addressed by path, so they can be invoked without a
    // widget. The isOdd result is discarded here, but each call still flips the stored flag.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_create")) {

      @Override
      public void handle() {
        TeamcityBuildTypeMappingList_HtmlTemplateComponent.this.create();
      }

    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {

      @Override
      public void handle() {
        TeamcityBuildTypeMappingList_HtmlTemplateComponent.this.isOdd();
      }

    });
  }

  @Override
  protected void createExecutor() {
    // This executor is what create and isOdd use to open and close their own transaction when the
    // calling thread holds none.
    executor = new PerRequestTransactionExecutor();

  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Seeds the flag that isOdd flips once per row. Starting from true with no other flips in
    // between, rows one, two and three get false, true and false.
    getTemplateVariables().put("odd", true);

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from the full labeled name of "mappings". Registering it as the refresh element
    // lets HtmlTemplate.refresh(this) replace exactly this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappings")});
    setRefreshElementId(id);
    // When the component renders hidden, the helper has already written its output, so nothing
    // below runs.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mappings"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the generated id, and the result is HTML-escaped before it goes into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mappings"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Without any TeamcityServer entity, only the empty outer div is emitted. The links, the table
    // and the dialog child are all skipped, and doBuildComponentTree applies the same test.
    if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "TeamcityServer", new QueryTree.GetAll())))) {
      // With no mappings, a sentence with the createNewMapping1 link replaces the table.
      if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll()))) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        builderContext.append("You should ");
        builderContext.appendNewLine();
        builderContext.appendIndent();

        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewMapping1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewMapping1"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append("define mapping");
        builderContext.append("</a>");

        builderContext.appendNewLine();
        builderContext.appendIndent();

        builderContext.append(" between your project and Teamcity build configuration.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
      } else {

        builderContext.appendIndent();

        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewMapping2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewMapping2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append("Create New Mapping");
        builderContext.append("</a>");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<table class=\"table\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The sized columns add up to 15+15+20+10+10 = 70%, leaving the rest for the unsized
        // second column. The six columns match the six header cells below.
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"20%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"10%\"/>");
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
        builderContext.append("<th>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        // The application name comes from the "centralManager" bean and is escaped before output.
        builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
        builderContext.append(" Project <div class=\"light\">(");

        // The mapping count is a separate query over all TeamcityBuildConfMapping entities, run in
        // addition to the emptiness test and the row loop.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll()))));
        builderContext.append(" total)</div>");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>TeamCity Server</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>TeamCity Build Configuration</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Status</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>Last Processed Build</th>");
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

        // Each mapping becomes one child row component rendered inside tbody. The query is run
        // again here rather than reusing the earlier ones.
        for (Entity m : new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll())) {
          builderContext.appendIndent();

          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("m", m);
          // Calling isOdd flips the flag, so consecutive rows receive alternating values.
          childTemplateParameters.put("odd", ((TeamcityBuildTypeMappingList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent buildTypeMapping_HtmlTemplateComponent;
          if (currentTemplateComponent != null) {
            // This key must match the lookup in the refreshStatuses handler; if the two differ,
            // that handler finds null and refreshes nothing.
            String childTemplateName = ParameterUtil.getParameterString("m", new Object[] {m});
            // Reusing the component from the previous render keeps its state across refreshes,
            // with only its parameters replaced.
            buildTypeMapping_HtmlTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (buildTypeMapping_HtmlTemplateComponent == null) {
              buildTypeMapping_HtmlTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              buildTypeMapping_HtmlTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            buildTypeMapping_HtmlTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent();
            buildTypeMapping_HtmlTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          // The ref name is "m" for every row, and the mapping entity itself is passed as the call
          // parameter.
          buildTypeMapping_HtmlTemplateComponent.setRefName("m");
          buildTypeMapping_HtmlTemplateComponent.setCallParam(m);
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            // Registering under the template name, which is the per-mapping key, is what makes
            // getChildrenTemplateComponents(...).get(key) work in the event handlers.
            parentTemplateComponent.addChildTemplateComponent(buildTypeMapping_HtmlTemplateComponent.getTemplateName(), buildTypeMapping_HtmlTemplateComponent);
          }
          // Renders the row into the same builder context, at the current indent, inside tbody.
          TemplateComponent.buildTemplateComponent(buildTypeMapping_HtmlTemplateComponent, builderContext);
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

      // The dialog receives an empty parameter map. It is built whenever a server exists, whether
      // or not any mapping does, because create looks it up by this name.
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent editBuildTypeMappingDialog_HtmlTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditBuildTypeMappingDialog";
        editBuildTypeMappingDialog_HtmlTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (editBuildTypeMappingDialog_HtmlTemplateComponent == null) {
          editBuildTypeMappingDialog_HtmlTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          editBuildTypeMappingDialog_HtmlTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        editBuildTypeMappingDialog_HtmlTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent();
        editBuildTypeMappingDialog_HtmlTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      editBuildTypeMappingDialog_HtmlTemplateComponent.setRefName("EditBuildTypeMappingDialog");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(editBuildTypeMappingDialog_HtmlTemplateComponent.getTemplateName(), editBuildTypeMappingDialog_HtmlTemplateComponent);
      }
      // the dialog is always rendered inside its wrapper
      new AbstractWrapper(editBuildTypeMappingDialog_HtmlTemplateComponent) {
        // Returning false keeps the dialog from being rendered without its wrapper.
        public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
          return false;
        }
      };
      // The dialog markup is emitted after the table or the hint paragraph, still inside the outer
      // div.
      TemplateComponent.buildTemplateComponent(editBuildTypeMappingDialog_HtmlTemplateComponent, builderContext);
    }
    // Closes the outer div on both paths, including the no-server path where nothing was rendered
    // inside it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors renderTemplate's branching, so the same children exist under the same names when
    // events arrive, without writing any markup.
    if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "TeamcityServer", new QueryTree.GetAll())))) {
      if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll())))) {
        for (Entity m : new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll())) {
          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("m", m);
          // isOdd flips the flag during this pass as well, one flip per mapping.
          childTemplateParameters.put("odd", ((TeamcityBuildTypeMappingList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent buildTypeMapping_HtmlTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("m", new Object[] {m});
            buildTypeMapping_HtmlTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (buildTypeMapping_HtmlTemplateComponent != null) {
              buildTypeMapping_HtmlTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              buildTypeMapping_HtmlTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // Registers the row under its per-mapping name, the same key used by renderTemplate
            // and the refreshStatuses handler.
            currentTemplateComponent.addChildTemplateComponent(buildTypeMapping_HtmlTemplateComponent.getTemplateName(), buildTypeMapping_HtmlTemplateComponent);
          } else {
            // With no current component, the row is built standalone and is not registered
            // anywhere.
            buildTypeMapping_HtmlTemplateComponent = new TeamcityBuildTypeMapping_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses so each row builds its own subtree.
          TemplateComponent.buildComponentTree(buildTypeMapping_HtmlTemplateComponent, builderContext);
        }
      }

      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent editBuildTypeMappingDialog_HtmlTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditBuildTypeMappingDialog";
        editBuildTypeMappingDialog_HtmlTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The dialog is reused or created and registered exactly as in renderTemplate, so create
        // can find it by "EditBuildTypeMappingDialog".
        if (editBuildTypeMappingDialog_HtmlTemplateComponent != null) {
          editBuildTypeMappingDialog_HtmlTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          editBuildTypeMappingDialog_HtmlTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(editBuildTypeMappingDialog_HtmlTemplateComponent.getTemplateName(), editBuildTypeMappingDialog_HtmlTemplateComponent);
      } else {
        editBuildTypeMappingDialog_HtmlTemplateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(editBuildTypeMappingDialog_HtmlTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  private void create() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // A new transaction is opened only when the thread has no session or a different one. If the
    // executor's session is already current, the work joins it and prolog, start and epilog are
    // all skipped.
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        // Opens the edit dialog child registered under "EditBuildTypeMappingDialog" with null as
        // its first argument.
        exec.start();
      }
      ((EditBuildTypeMappingDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("EditBuildTypeMappingDialog")).showDlg(null, new _FunctionTypes._void_P1_E0<Entity>() {

        // When the dialog calls back, this whole list is refreshed, so a new mapping appears and
        // the empty-state hint can switch to the table.
        public void invoke(Entity bc) {
          Widget.addCommandResponseSafe(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityBuildTypeMappingList_HtmlTemplateComponent.this));

        }

      });
    } catch (Throwable ex) {
      // In its own transaction, the failure goes to the executor and DoNothingException ends the
      // request path. In a joined transaction, the exception is rethrown, with checked ones
      // wrapped in RuntimeException so the outer owner sees it.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // Only the transaction opened above is closed, using the session returned by prolog.
        exec.epilog(tran);
      }
    }
  }

  // toggles the "odd" template variable and returns its new value
  public Boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Relies on initTemplateVariables having stored a Boolean under "odd", since the cast and
      // negation need a non-null value. The same transaction wrapping as in create applies.
      getTemplateVariables().put("odd", !(((Boolean) getTemplateVariables().get("odd"))));
      return ((Boolean) getTemplateVariables().get("odd"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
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
   * A static factory that reuses the child left from the previous build under templateName when
   * one exists, and otherwise creates a new one. The given parameters are set in both cases,
   * replacing any older ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // This constructor takes no parameters, which are applied just below instead.
        templateComponent = new TeamcityBuildTypeMappingList_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component, the result is standalone with the default template name, and
      // templateName is not used.
      templateComponent = new TeamcityBuildTypeMappingList_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
