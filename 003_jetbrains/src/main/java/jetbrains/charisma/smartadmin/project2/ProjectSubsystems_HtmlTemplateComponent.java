/*
 * Renders a project's subsystems as an HTML panel and handles the clicks made on it. The project
 * arrives as template parameter "p". onEnter stores in the "editable" variable whether the current
 * user may update that project, and rendering, the child dialog and most event handlers read that
 * flag. Rows are sorted by subsystem name and show the default assignee and the default marker,
 * plus edit, set-as-default and delete links when editable. Changes go through
 * IssueSubsystemService or entity removal, are committed with intermediateCommit and answered with
 * a refresh of this component. Deleting a subsystem still used by issues first goes through a
 * browser confirm that calls back into _removeSubsystem.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.service.IssueSubsystemService;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectSubsystems_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which action controller, parent component and template name
   * they pass on; the ones without a name register the component as "ProjectSubsystems".
   */
  public ProjectSubsystems_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectSubsystems_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectSubsystems_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectSubsystems_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectSubsystems_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectSubsystems", templateParameters);
  }

  public ProjectSubsystems_HtmlTemplateComponent() {
    super(null, null, "ProjectSubsystems");
  }

  /**
   * Each widget handler pairs an action with a second function; for setDefaultSubsystem, remove
   * and addNewSubsystem that function returns the "editable" flag computed in onEnter. The last
   * three handlers are bound to event paths rather than widgets, so client script can reach
   * createOnSubsystemSave, isOdd and _removeSubsystem by name.
   */
  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("setDefaultSubsystem").getEventName("click"),

        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Parameter 0 is the row subsystem that renderTemplate wrote into the clicked link's
            // p0 attribute, in its typeConvertManager string form.
            IssueSubsystemService.setDefaultSubsystem((Entity) getTemplateParameters().get("p"), HtmlComponentUtil.getParameter(0, Entity.class));
            // The commit happens before the refresh is queued, so the stored default is already
            // updated when the panel is rebuilt and the Yes marker moves to the chosen row.
            DnqUtils.getCurrentTransientSession().intermediateCommit();

            Widget.addCommandResponseSafe(ProjectSubsystems_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectSubsystems_HtmlTemplateComponent.this));

          }
        },

        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean) getTemplateVariables().get("editable");
          }
        }


    ));

    this.addEventHandler(new TemplateEventHandler(this.getWidget("remove").getEventName("click"),

        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // A null parameter, or one that is not among this project's subsystems, is ignored, so
            // a stale or foreign id removes nothing.
            if (!isProjectSubsystem(HtmlComponentUtil.getParameter(0, Entity.class))) {
              return;
            }
            // The default subsystem is never removed; the client gets an error message instead.
            // renderTemplate also hides Delete on the default row, so this check covers requests
            // that reach the handler anyway.
            if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(IssueSubsystemService.getDefaultSubsystem((Entity) getTemplateParameters().get("p")), HtmlComponentUtil.getParameter(0, Entity.class))) {
              Widget.addCommandResponseSafe(ProjectSubsystems_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ProjectSubsystems_HtmlTemplateComponent.this, "Can't remove default subsystem"));
            } else {
              // Counts the issues whose subsystem field holds this subsystem. The project's
              // subsystem custom field is wrapped as ProjectCustomFieldImpl for filterIssues, and
              // getSubsystemField(p, false) is called twice: once for the wrapper and once as the
              // field argument.
              final long issues = QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueSubsystemService.getSubsystemField((Entity) getTemplateParameters().get("p"), false), "ProjectCustomField")).filterIssues(HtmlComponentUtil.getParameter(0, Entity.class), IssueSubsystemService.getSubsystemField((Entity) getTemplateParameters().get("p"), false)));
              // With, say, 3 referencing issues nothing is deleted here; the client only gets a
              // confirm script, and only a confirmed answer reaches _removeSubsystem.
              if (issues > 0) {

                // issues still reference the subsystem: ask for confirmation on the client before removing
                addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
                    ContentBuilder.toString(
                        new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                          // Builds the confirm script. The issue count, the event path and the
                          // subsystem id pass through stringLiteral because each is spliced inside
                          // a JavaScript string literal.
                          public void invoke(TBuilderContext builderContext) {
                            builderContext.appendIndent();
                            builderContext.appendIndent();
                            builderContext.append("if (window.confirm(\"There are \" + \"");
                            builderContext.append(BaseHtmlStringUtil.stringLiteral(Long.toString(issues)));
                            builderContext.append("\" + \" issues assigned to this subsystem. Do you still want to delete it?\")) {");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("window.setTimeout(function () {");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("Webr.Event.callMethod(\"");
                            // Targets the methodCall__removeSubsystem handler registered at the
                            // end of initEventHandlers and passes the subsystem as
                            // __param__subsystem, in the same string form used for p0 attributes.
                            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall__removeSubsystem")));
                            builderContext.append("\", {__param__subsystem: \"");
                            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.getParameter(0, Entity.class))));
                            builderContext.append("\"});");
                            builderContext.appendNewLine();
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("}, 10);");
                            builderContext.appendNewLine();
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("}");
                            builderContext.appendNewLine();
                            builderContext.appendNewLine();
                            builderContext.appendNewLine();
                          }
                        }, false, ProjectSubsystems_HtmlTemplateComponent.this)));


              } else {
                // With zero referencing issues the subsystem is removed at once, committed and the
                // panel refreshed. There is no confirm round trip and none of the info message
                // that _removeSubsystem shows.
                com.jetbrains.teamsys.dnq.database.EntityOperations.remove(HtmlComponentUtil.getParameter(0, Entity.class));
                DnqUtils.getCurrentTransientSession().intermediateCommit();
                Widget.addCommandResponseSafe(ProjectSubsystems_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectSubsystems_HtmlTemplateComponent.this));
              }
            }

          }
        },

        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean) getTemplateVariables().get("editable");
          }
        }


    ));

    // Opens the dialog child in create mode, with null as the subsystem and the project as owner.
    // The child is found under "EditSubsystemDialog", which is registered only when the panel was
    // built with "editable" true.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addNewSubsystem").getEventName("click"),

        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((EditSubsystemDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectSubsystems_HtmlTemplateComponent.this).get("EditSubsystemDialog")).showDlg(null, (Entity) getTemplateParameters().get("p"));
          }
        },

        new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return (Boolean) getTemplateVariables().get("editable");
          }
        }


    ));

    // Opens the same dialog for the clicked row's subsystem. This handler is registered without an
    // "editable" function; the edit link itself is rendered only for editable panels.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("edit").getEventName("click"),

        new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            ((EditSubsystemDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectSubsystems_HtmlTemplateComponent.this).get("EditSubsystemDialog")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), (Entity) getTemplateParameters().get("p"));
          }
        }

    ));

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnSubsystemSave")) {
      @Override
      public void handle() {
        createOnSubsystemSave();
      }
    });

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        isOdd();
      }
    });

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall__removeSubsystem")) {
      @Override
      public void handle() {
        // The request parameter is converted to an Entity before the call; _removeSubsystem then
        // checks it again itself.
        _removeSubsystem(ControllerOperations.getEventParameter("__param__subsystem", Entity.class));
      }
    });

  }

  @Override
  protected void createExecutor() {
    // Each component gets a per-request transaction executor. The public methods below compare its
    // session with the thread's session to decide whether they must open a transaction of their
    // own.
    executor = new jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Resets the row striping before every render, so isOdd starts from true each time and its
    // first call flips it to false.
    getTemplateVariables().put("odd", true);
  }

  @Override
  protected void onEnter() {
    // Stores the project's UPDATE permission once per entry. Render, doBuildComponentTree and the
    // handlers unbox this value as a Boolean, so it must be set before any of them runs.
    getTemplateVariables().put("editable", ((((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("p"), "Project")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("p")))));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The root div's id is an explicit "id" parameter when one is given, otherwise the labeled
    // input name "projectSubsystems". The same id becomes the refresh target, so
    // HtmlTemplate.refresh replaces this element.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSubsystems"));
    setRefreshElementId(id);
    // When tryRenderHidden takes over the render, nothing else is emitted for this component.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSubsystems"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSubsystems"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The add link and the dialog child exist only for editable panels. This matches
    // doBuildComponentTree, which builds the same child under the same condition.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addNewSubsystem"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addNewSubsystem"))));
      builderContext.append("\"");
      builderContext.append(" class=\"actionUnderTable\"");
      builderContext.append(" href=\"javascript:void(0)\">Add new subsystem</a>");
      builderContext.appendNewLine();

      {

        // The dialog's onSave callback, taken from createOnSubsystemSave, refreshes this panel
        // after a save.
        Map<String, Object> childTemplateParameters = new StringHashMap<>();
        childTemplateParameters.put("onSave", ((ProjectSubsystems_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnSubsystemSave());
        TemplateComponent childTemplateComponent;
        if (builderContext.getCurrentTemplateComponent() == null) {
          childTemplateComponent = new EditSubsystemDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = "EditSubsystemDialog";
          // A child left from the previous build is reused with fresh parameters, so the dialog
          // keeps its identity across re-renders; otherwise a new one is created under this
          // parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditSubsystemDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        }
        childTemplateComponent.setRefName("EditSubsystemDialog");
        TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if (parentComponent != null) {
          // Registering the child under its template name is what lets the addNewSubsystem and
          // edit handlers find it through getChildrenTemplateComponents.
          parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };

        // Renders the dialog into the same builder, directly after the add link.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      }
    }
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The column groups line up with the cells below. Two columns hold name and assignee, a 20%
    // column holds the default marker, and a 10% Delete column appears only when editable,
    // matching the extra th and td.
    builderContext.append("<col span=\"2\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"20%\"/>");
    builderContext.appendNewLine();
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
    }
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
    builderContext.append("Subsystem <span class=\"light\">(");
    // The header total counts all of the project's subsystems, through a query separate from the
    // row loop below.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(QueryOperations.getSize(IssueSubsystemService.getProjectSubsystems(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))))));
    builderContext.append(" total)</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Default Assignee</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th class=\"align-center\">Default Subsystem</th>");
    builderContext.appendNewLine();
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
    }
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
    // Rows are sorted by name; a subsystem without a name sorts and displays as "<no subsystem>".
    for (final Entity s : jetbrains.teamsys.dnq.runtime.queries.SortOperations.<Entity>sort("OwnedField", "name", IssueSubsystemService.getProjectSubsystems(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), jetbrains.teamsys.dnq.runtime.queries.SortOperations.<Entity>toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no subsystem>");
      }
    }), true)) {
      builderContext.appendIndent();
      builderContext.append("<tr class=\"");
      // isOdd flips the shared "odd" variable and returns the new value. Starting from true, rows
      // 1, 2 and 3 get false, true and false, so every second row carries the odd class.
      if (((ProjectSubsystems_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
        builderContext.append("odd");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The p0 attribute carries the row subsystem's string form, which the edit handler reads
        // back as parameter 0; checkId also receives s alongside the label.
        builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(s)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), s)));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-action\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(webr.framework.function.HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(s, "name", String.class, "<no subsystem>")));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(webr.framework.function.HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(s, "name", String.class, "<no subsystem>")));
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
      // Shows the owner's full name with no fallback, followed by the login, which falls back to
      // "<no user>" when absent.
      builderContext.append(webr.framework.function.HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(s, "owner"), "fullName", String.class, null)));
      builderContext.appendNewLine();
      // A login that does not contain "no user" is linked to the User page by userLogin. The "<no
      // user>" fallback does contain it, so it is shown as plain text.
      if (((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(s, "owner"), "login", String.class, "<no user>")).indexOf("no user") < 0) {
        builderContext.appendIndent();
        builderContext.append(" (<a");
        builderContext.append(" href=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(webr.framework.url.UrlUtil.getHtmlTemplateUri("User", "userLogin", new jetbrains.mps.webr.runtime.uri.QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(s, "owner"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(webr.framework.function.HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(s, "owner"), "login", String.class, "<no user>")));
        builderContext.append("</a>)");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(webr.framework.function.HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(s, "owner"), "login", String.class, "<no user>")));
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"");
      // The default subsystem's cell gets the setAsDefault class and the text Yes. Other rows get
      // a Set as Default link only when editable and stay empty otherwise.
      builderContext.append(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(s, IssueSubsystemService.getDefaultSubsystem(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) ? "setAsDefault" : "");
      builderContext.append(" align-center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(s, IssueSubsystemService.getDefaultSubsystem(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))))) {
        builderContext.appendIndent();
        builderContext.append("Yes");
        builderContext.appendNewLine();
      } else if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setDefaultSubsystem"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(s)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setDefaultSubsystem"), s)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Set as Default</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Delete is offered only for a non-default subsystem while the project has more than one.
        // With 2 subsystems only the non-default one shows Delete; with 1, none does.
        if (!com.jetbrains.teamsys.dnq.database.EntityOperations.equals(IssueSubsystemService.getDefaultSubsystem(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), s) && QueryOperations.getSize(IssueSubsystemService.getProjectSubsystems(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))) > 1) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(s)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), s)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the dialog child in the component tree under the same "editable" condition and with
    // the same onSave callback as renderTemplate, reusing the previous child by name when one
    // exists.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable")) {

      TemplateComponent childTemplateComponent = null;
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("onSave", ((ProjectSubsystems_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnSubsystemSave());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditSubsystemDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditSubsystemDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component the dialog is created standalone under its default name and
        // is not attached to any parent.
        childTemplateComponent = new EditSubsystemDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the dialog's save callback, which ignores the saved entity and queues a refresh of
   * this panel. The executor code around it matches isOdd and _removeSubsystem: it opens, starts
   * and closes a transaction only when the thread has no session, or a different one from the
   * executor's.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnSubsystemSave() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    // When the caller is already inside this executor's session, the method runs in it and leaves
    // commit and cleanup to that caller.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity s) {
          Widget.addCommandResponseSafe(ProjectSubsystems_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectSubsystems_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      // A failure inside a transaction this method opened goes to handleException and ends as
      // DoNothingException. Inside the caller's session, runtime exceptions propagate and checked
      // ones are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // epilog runs after both success and failure, but only for the transaction this method
        // opened.
        exec.epilog(tran);
      }
    }

  }


  /**
   * Called once per table row during render, and also reachable as an event method. Each call
   * mutates the "odd" variable, so any extra call shifts the striping of the rows after it.
   */
  public boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Unboxing requires "odd" to hold a Boolean; initTemplateVariables puts true there before
      // rendering.
      getTemplateVariables().put("odd", !(Boolean) getTemplateVariables().get("odd"));
      return (Boolean) (getTemplateVariables().get("odd"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  /**
   * Scans the project's subsystems with EntityOperations.equals; a null argument returns false
   * without querying.
   */
  private boolean isProjectSubsystem(Entity subsystem) {
    if (subsystem == null) {
      return false;
    }
    for (Entity s : IssueSubsystemService.getProjectSubsystems((Entity) getTemplateParameters().get("p"))) {
      if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(s, subsystem)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Target of the confirm script. Because it is reached by a direct event call, it repeats the
   * remove handler's checks: "editable" must be exactly Boolean.TRUE, and the subsystem must
   * belong to the project and not be the default.
   */
  private void _removeSubsystem(final Entity subsystem) {
    final _FunctionTypes._void_P0_E0 _f = new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!Boolean.TRUE.equals(getTemplateVariables().get("editable")) || !isProjectSubsystem(subsystem)) {
          return;
        }
        if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(IssueSubsystemService.getDefaultSubsystem((Entity) getTemplateParameters().get("p")), subsystem)) {
          Widget.addCommandResponseSafe(ProjectSubsystems_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(ProjectSubsystems_HtmlTemplateComponent.this, "Can't remove default subsystem"));
        } else {
          // Removes the subsystem regardless of referencing issues, since this path follows the
          // confirm. It commits, then queues an info message followed by a refresh.
          com.jetbrains.teamsys.dnq.database.EntityOperations.remove(subsystem);
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(ProjectSubsystems_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectSubsystems_HtmlTemplateComponent.this, "Subsystem deleted", 2000));
          Widget.addCommandResponseSafe(ProjectSubsystems_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectSubsystems_HtmlTemplateComponent.this));
        }
      }
    };
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = false;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }


      _f.invoke();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }


  }


  /**
   * Factory used by parent templates. With no current component it creates a standalone instance
   * named "ProjectSubsystems"; otherwise it reuses the parent's previous child of that name or
   * creates one under the parent. Parameters are set in every case, so a reused instance receives
   * the new "p".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    if (builderContext.getCurrentTemplateComponent() == null) {
      templateComponent = new ProjectSubsystems_HtmlTemplateComponent();
    } else {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ProjectSubsystems_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }


}
