/*
 * Renders and drives a web dialog that edits one TeamCity build configuration mapping entity, kept
 * with its REST client and save callback in the template variables "bc", "rest" and "onSave".
 * showDlg aborts pending changes, stores the mapping and callback, and queues load, show and focus
 * responses. renderTemplate writes the form: comboboxes bound to bc's project and server, a
 * TeamCity project combobox fed from the REST client, the "bt" and "adv" child components, and a
 * processRedBuilds checkbox. The Load handlers answer each combobox with a JavaScript option list,
 * and the Submit handlers clear dependent fields and refresh "bt" when a higher level changes. All
 * edits stay in one long transaction until save commits them around syncNames and then calls
 * onSave, or cancel aborts them; save invokes whatever showDlg stored in "onSave", so a dialog is
 * expected to be opened through showDlg before it is saved.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.ProjectRef;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog for editing one TeamCity build configuration mapping, held in the "bc" template variable.
 * It covers a project of this application, a TeamCity server, a TeamCity project, a build type
 * (through the "bt" child), the processRedBuilds flag and the "adv" child. Other template
 * variables: "rest" caches the TeamcityRest client, and "onSave" is the callback run by save.
 */
public class EditBuildTypeMappingDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Widest constructor: it hands controller, parent, template name and parameters straight to
   * TemplateComponent. The constructors below are narrower forms of this one that pass null for
   * whichever of controller or parent they omit.
   */
  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(controller, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Takes no parameter map. Its callers in this class, getTemplateComponent in particular, supply
   * the parameters afterwards through setTemplateParameters, so the component is never used
   * without them.
   */
  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root form for a dialog driven directly by a controller: the parent is null, so it is not
   * placed under another component.
   */
  public EditBuildTypeMappingDialog_HtmlTemplateComponent(TemplateActionController controller, String templateName, Map<String, Object> templateParameters) {
    super(controller, null, templateName, templateParameters);
  }

  /**
   * Constructors without a template name use "EditBuildTypeMappingDialog". Those without a
   * controller or parent pass null for it.
   */
  public EditBuildTypeMappingDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildTypeMappingDialog", templateParameters);
  }

  public EditBuildTypeMappingDialog_HtmlTemplateComponent() {
    // getTemplateComponent uses this form when the builder context has no current component, which
    // is why a root dialog always ends up with the default template name whatever name the caller
    // asked for.
    super(null, null, "EditBuildTypeMappingDialog");
  }

  /**
   * Registers the server-side handlers. The three Submit handlers keep the chain server, then
   * TeamCity project, then build type consistent: changing one level clears everything below it
   * and refreshes the "bt" child that renders the build type selector.
   */
  protected void initEventHandlers() {
    // This handler never writes bc's "server" association itself; in the shown code only the
    // populator registered for selectTeamcityServer in renderTemplate writes it. The handler's job
    // is the cascade that clears everything that depended on the previous server.
    addEventHandler(new TemplateEventHandler(getWidget("selectTeamcityServer").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Dropping the cached client means the next getRest() builds a client for the server bc
        // then refers to, not the previous one. That call happens when "bt" re-renders below.
        getTemplateVariables().put("rest", null);
        // The stored project id and the client-side project combobox are reset together, so
        // neither keeps a project from another server.
        PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("bc")), "teamcityProjectId", null, String.class);
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
          ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              // The two indents here and the two newlines at the end only lay out the generated
              // script text; they do not change what the browser evaluates.
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              // The widget id is passed through stringLiteral because it is placed inside a
              // double-quoted JavaScript string, so any quote or backslash in it cannot end the
              // string early.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectTeamcityProject").getWidgetId()));
              builderContext.append("\", []).reset();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditBuildTypeMappingDialog_HtmlTemplateComponent.this)
        ));
        // The build type id and name belong to a project of the old server, so both are cleared.
        // The refresh of "bt" comes last so that it renders the cleared state.
        PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("bc")), "teamcityBuildTypeId", null, String.class);
        PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("bc")), "teamcityBuildTypeName", null, String.class);
        // The "bt" child is looked up twice in the children map: once as the widget that owns the
        // queued response, and once as the component whose refresh response is built. Both lookups
        // must find the same registered child, which renderTemplate and doBuildComponentTree
        // ensure by registering it under "bt".
        Widget.addCommandResponseSafe((SelectBuildType_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this).get("bt"), HtmlTemplate.refresh((SelectBuildType_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this).get("bt")));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectTeamcityProject").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // This runs only when the submitted project differs from the stored id. ObjectUtils.equals
        // treats two nulls as equal, so submitting the same project again, or none over none,
        // keeps the chosen build type.
        if(!ObjectUtils.equals((String)PrimitiveAssociationSemantics.get(((Entity)getTemplateVariables().get("bc")), "teamcityProjectId", String.class, null), ControllerOperations.<ProjectRef>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ProjectRef.class).id)) {
          // Example: bc holds project id "p1" and the user picks "p2". The ids differ, so the id
          // becomes "p2", the build type id and name become null, and "bt" is refreshed. Picking
          // "p1" again leaves bc and "bt" untouched. The submitted ProjectRef is read again here
          // instead of being kept from the comparison above.
          PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("bc")), "teamcityProjectId", ControllerOperations.<ProjectRef>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectTeamcityProject")).getWidgetId(), ProjectRef.class).id, String.class);
          // A different project makes the chosen build type meaningless, so its id and name are
          // cleared and "bt" is re-rendered.
          PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("bc")), "teamcityBuildTypeId", null, String.class);
          PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("bc")), "teamcityBuildTypeName", null, String.class);
          Widget.addCommandResponseSafe((SelectBuildType_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this).get("bt"), HtmlTemplate.refresh((SelectBuildType_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this).get("bt")));
        }
      }
    }));
    // The event name comes from the "bt" child's own widget. Only the chosen build type id is
    // stored here; teamcityBuildTypeName is left as it was.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "bt").getWidget("selectBuildType").getEventName("Submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The parameter name selectBuildType is resolved against the child's widget, not this
        // dialog's, because the build type combobox lives inside "bt". The submitted value is
        // decoded as a BuildTypeRef and only its id is written to bc.
        PrimitiveAssociationSemantics.set(((Entity)getTemplateVariables().get("bc")), "teamcityBuildTypeId", ControllerOperations.<BuildTypeRef>getLabeledInputValue(((SelectBuildType_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EditBuildTypeMappingDialog_HtmlTemplateComponent.this).get("bt")).getWidget(ParameterUtil.getParameterString("selectBuildType")).getWidgetId(), BuildTypeRef.class).id, String.class);
      }
    }));
    // Each Load handler answers a combobox's request for its options with a JavaScript update
    // call. Every option is {text, id}: text comes from the renderer and id from
    // typeConvertManager. That is the same conversion renderTemplate uses for valueId, so the
    // current value matches one option. An empty source produces update([]).
    addEventHandler(new TemplateEventHandler(getWidget("selectTeamcityServer").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Lists every TeamcityServer entity, shown by its url.
        Iterable<Entity> records = new TreeKeepingEntityIterable(null, "TeamcityServer", new QueryTree.GetAll());
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
          ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectTeamcityServer").getWidgetId()));
              // The rest of this callback builds a JavaScript array literal of options inside
              // update([ ... ]), one object per server.
              builderContext.append("\", []).update([");
              // first suppresses the separator before the first item. Two records give
              // "{...},{...}" with no leading or trailing comma.
              boolean first = true;
              _FunctionTypes._return_P1_E0<? extends String , ? super Entity > renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke (Entity ts) {
                  // A server whose url is unset renders with the null default, so its option text
                  // is whatever stringLiteral makes of that value.
                  return (String)PrimitiveAssociationSemantics.get(ts, "url", String.class, null);
                }
              };
              for(Entity r : Sequence.<Entity>fromIterable(records)) {
                if(!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                // Each option is marked as non-empty with an empty style class, and this handler
                // adds no separate empty entry to the list.
                builderContext.append("\", empty: false, styleClass: \"\"}");
              }
              builderContext.append("]);");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditBuildTypeMappingDialog_HtmlTemplateComponent.this)
        ));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only projects on which the current user holds UPDATE_PROJECT are offered.
        Iterable<Entity> records = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.UPDATE_PROJECT, CurrentUserResidence.getResident());
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
          ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectProject").getWidgetId()));
              builderContext.append("\", []).update([");
              boolean first = true;
              _FunctionTypes._return_P1_E0<? extends String , ? super Entity > renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke (Entity p) {
                  // A project without a name is listed as "<undefined>".
                  return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
                }
              };
              for(Entity r : Sequence.<Entity>fromIterable(records)) {
                if(!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false, styleClass: \"\"}");
              }
              builderContext.append("]);");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditBuildTypeMappingDialog_HtmlTemplateComponent.this)
        ));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectTeamcityProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Queries TeamCity through getRest(), so the list comes from the server the cached client
        // was built for.
        Iterable<ProjectRef> records = getRest().getProjectsList();
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(
          ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("selectTeamcityProject").getWidgetId()));
              builderContext.append("\", []).update([");
              boolean first = true;
              _FunctionTypes._return_P1_E0<? extends String , ? super ProjectRef > renderer = new _FunctionTypes._return_P1_E0<String, ProjectRef>() {
                public String invoke (ProjectRef pr) {
                  // ProjectRef.name is used as it is; unlike the project renderer above there is
                  // no default text for a missing name.
                  return pr.name;
                }
              };
              for(ProjectRef r : Sequence.<ProjectRef>fromIterable(records)) {
                if(!first) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false, styleClass: \"\"}");
              }
              builderContext.append("]);");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditBuildTypeMappingDialog_HtmlTemplateComponent.this)
        ));
      }
    }));
    // Client-side method calls map onto the public methods of the same name.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        // Whatever save throws leaves handle unchanged, whether it is DoNothingException from the
        // executor path or a runtime exception from an outer session.
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        // showDlg takes its two arguments from the "__param___bc" and "__param___onSave" event
        // parameters.
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.<Entity>getEventParameter("__param___bc", Entity.class),ControllerOperations.<_FunctionTypes._void_P1_E0>getEventParameter("__param___onSave", _FunctionTypes._void_P1_E0.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getRest")) {
      public void handle() {
        // The returned client is discarded; the call is useful only for filling the "rest" cache
        // as a side effect.
        EditBuildTypeMappingDialog_HtmlTemplateComponent.this.getRest();
      }
    });
  }

  /**
   * A long transaction is used because an edit spans several requests, and each combobox Submit
   * changes bc. The changes stay pending until save commits them, or until cancel or a new showDlg
   * aborts them.
   */
  protected void createExecutor() {
    executor = new LongTransactionExecutor();
  }

  /**
   * Nothing is prepared before rendering; every value the markup needs is read from bc and the
   * template variables inside renderTemplate itself.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Renders the dialog markup. The refresh element id is set before tryRenderHidden can end
   * rendering early, so a later refresh can still find the element.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The dialog's element id is the "id" parameter for the full labeled name of
    // editTeamcityMappingDialog; the outer div below writes its id from that same labeled name.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityMappingDialog")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method returns before any markup is written, any input
    // value is registered, or any child is built.
    if(tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    // The outer div carries cn, this component's ref path for editTeamcityMappingDialog, then the
    // template parameter attributes and a checked id. Every named element below repeats this cn,
    // attributes and id pattern with its own name.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editTeamcityMappingDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityMappingDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 400px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // initEventHandlers registers no handler for this close link; on the server side the dialog is
    // hidden only by save and cancel.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditTeamcityMappingDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditTeamcityMappingDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The title is a fixed literal written without HtmlStringUtil.html, whereas the application
    // name in the project label below is escaped.
    builderContext.append("Teamcity Mapping");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The first three fields, project, TeamCity server and TeamCity project, carry the
    // jt-fieldset-required class; processRedBuilds below uses only jt-fieldset-pair.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the id parameter of selectProject, tying it to the combobox
    // div rendered just below.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject")}));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The label reads "<application name> Project", so it names this application's project, not
    // the TeamCity one.
    builderContext.append(HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" Project");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The project combobox is bound to bc's "project" association. On submit, the populator writes
    // the chosen entity back to bc and records a field binding for it. The returned value drives
    // the "empty" class, the shown text and both valueId attributes.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")), "project"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = (BoundValue<Entity>)_bv;
        DirectedAssociationSemantics.setToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")), "project", __bv.getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")).getId(), "project"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
    builderContext.append("\" _valueId=\"");
    // The wrapper's _valueId and the input's valueId each come from one typeConvertManager call on
    // the same value, so they always agree, and they use the conversion the selectProject Load
    // handler uses for option ids.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
    builderContext.append("\" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no value, the input gets class "empty" and an empty value. Otherwise it shows the
    // project name, or "<undefined>" when the name is missing.
    if(EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null)
    ?
      ""
    :
      new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke (Entity p) {
          return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
        }
      }.invoke(value)
    )));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The arrow anchor carries no cn or id; it is plain markup inside the combobox div, after the
    // input wrapper.
    builderContext.append("<a class=\"arrow\">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityServerLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServerLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer")}));
    builderContext.append("\">");
    // The server label is a fixed literal, unlike the project label, which includes the
    // application name.
    builderContext.append("TeamCity Server");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Same binding as the project combobox, but for the "server" association; the server is shown
    // by its url.
    Entity value1 = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")), "server"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = (BoundValue<Entity>)_bv;
        DirectedAssociationSemantics.setToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")), "server", __bv.getParameterValue(Entity.class));
        __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")).getId(), "server"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityServer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer"))));
    builderContext.append("\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value1)));
    builderContext.append("\" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityServer"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if(EntityOperations.equals(value1, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value1, null)
    ?
      ""
    :
      new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke (Entity ts) {
          // The shown text uses the same url renderer, with the same null default, as the
          // selectTeamcityServer Load handler, so the current server reads like its option in the
          // list.
          return (String)PrimitiveAssociationSemantics.get(ts, "url", String.class, null);
        }
      }.invoke(value1)
    )));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value1)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProjectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProjectLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject")}));
    builderContext.append("\">");
    builderContext.append("TeamCity Project");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Unlike the other comboboxes, this one is a plain InputValue with no populator. The chosen
    // TeamCity project reaches bc only through the selectTeamcityProject Submit handler, which
    // stores its id.
    ProjectRef value2 = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<ProjectRef>(((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")), "TeamcityBuildConfMapping")).getProjectRef(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectTeamcityProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject"))));
    builderContext.append("\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value2)));
    builderContext.append("\" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectTeamcityProject"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // ProjectRef is a plain object rather than an entity, so absence is tested with == null.
    if(value2 == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((value2 == null
    ?
      ""
    :
      new _FunctionTypes._return_P1_E0<String, ProjectRef>() {
        public String invoke (ProjectRef pr) {
          // The shown text is ProjectRef.name, matching the renderer in the selectTeamcityProject
          // Load handler.
          return pr.name;
        }
      }.invoke(value2)
    )));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value2)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The "bt" child receives bc and the REST client, and calling getRest() here may create that
    // client. An existing "bt" child is reused with the new parameters, so the handlers that look
    // it up by name keep finding the same component.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("bc", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")));
    // The cast is needed because getCurrentTemplateComponent is declared as TemplateComponent
    // while getRest belongs to this dialog; the current component at this point is the dialog
    // itself.
    childTemplateParameters.put("rest", ((EditBuildTypeMappingDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getRest());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String childTemplateName = "bt";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent == null) {
        childTemplateComponent = new SelectBuildType_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current component, a standalone "bt" is created and given the parameters
      // directly, and it is not registered as a child.
      childTemplateComponent = new SelectBuildType_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // setRefName runs on both branches, so whichever way the child was obtained its ref name is
    // "bt".
    childTemplateComponent.setRefName("bt");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent1 != null) {
      // With a current component, the child was found or created under the name "bt", so it is
      // registered under that name; the handlers' getChildrenTemplateComponents(...).get("bt")
      // lookups depend on this registration.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup inline at this point, so the build type selector appears between
    // the TeamCity project field and the processRedBuilds field.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processRedBuildsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuildsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds")}));
    builderContext.append("\">");
    builderContext.append("Process Red Builds");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("processRedBuilds"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is bound to bc's processRedBuilds, and the populator reads the submitted value
    // as a primitive boolean. "checked" is written only when the bound value converts to true.
    if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")), "processRedBuilds", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> __bv = (BoundValue<Boolean>)_bv;
        // The populator writes the submitted value with Boolean.class as the stored type, then
        // records a field binding on bc's id for processRedBuilds, as the association populators
        // above do for theirs.
        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")), "processRedBuilds", __bv.getParameterValue(boolean.class), Boolean.class);
        __bv.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")).getId(), "processRedBuilds"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("processRedBuilds")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.append("Take red builds into account");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The "adv" child receives only bc, not the REST client.
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("bc", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if(currentTemplateComponent2 != null) {
      String childTemplateName = "adv";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent1 == null) {
        // Created with this dialog as parent under the name "adv"; later builds find it again
        // through getOldChildTemplateComponent and only replace its parameters.
        childTemplateComponent1 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      // As with "bt", a standalone "adv" gets its parameters directly and is not registered under
      // any parent.
      childTemplateComponent1 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("adv");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The advanced child renders after the checkbox field and inside the same panel content div,
    // before that div is closed below.
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Only cn, template attributes, id and class are written for the two buttons; the server side
    // of saving and cancelling is reached through the methodCall_save and methodCall_cancel
    // handlers.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append("Save");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append("Cancel");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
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


  /**
   * Builds the child tree without rendering. It must create the same "bt" and "adv" children, with
   * the same parameters, as renderTemplate does, because the handlers in initEventHandlers look
   * "bt" up by that name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("bc", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")));
    // Building the tree calls getRest() too, so a tree build alone may create the REST client from
    // bc's server.
    childTemplateParameters.put("rest", ((EditBuildTypeMappingDialog_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getRest());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if(currentTemplateComponent != null) {
      String childTemplateName = "bt";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // The branches are written in the opposite order to renderTemplate, but the outcome is the
      // same: an old "bt" child gets the new parameters, otherwise a new one is created.
      if(childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectBuildType_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Here the child is registered inside the current-component branch and no setRefName call is
      // made, unlike in renderTemplate.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child comes from the parameters constructor and is not
      // registered under any parent.
      childTemplateComponent = new SelectBuildType_HtmlTemplateComponent(childTemplateParameters);
    }
    // The child's own tree is built recursively, still without producing markup.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("bc", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("bc")));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if(currentTemplateComponent1 != null) {
      String childTemplateName = "adv";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      // Standalone "adv", built from its parameters and not registered, mirroring the "bt" branch
      // above.
      childTemplateComponent1 = new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * No bindings are populated here; each bound value registered in renderTemplate carries its own
   * populator.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Commits the edited mapping, lets syncNames update it from TeamCity, closes the dialog, and
   * passes bc to the onSave callback stored by showDlg. All four public actions share the same
   * transaction preamble and exception handling.
   */
  public void save() {
    ITransactionExecutor exec = executor;
    // getThreadSession is compared against the executor's getSession below, which decides whether
    // this call runs inside an already open session or opens its own.
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // The session is reused only when it is this executor's own. Any other thread session, or
    // none, gets a fresh prolog, so epilog runs only for a session this call opened.
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      // start is called only on the path where this call ran prolog, so an outer session is never
      // restarted.
      if(useExec) exec.start();
      // The first commit stores the values bound from the form before syncNames reads the mapping.
      // The second commit stores whatever syncNames changed. syncNames receives the "rest"
      // variable as it is cached and does not rebuild it.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      ((TeamcityBuildConfMappingImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateVariables().get("bc")), "TeamcityBuildConfMapping")).syncNames(((TeamcityRest)getTemplateVariables().get("rest")), ((Entity)getTemplateVariables().get("bc")));
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The dialog is hidden through the widget of editTeamcityMappingDialog, which is also the
      // element id that renderTemplate registers for refresh.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")).getWidgetId(), false));
      // The onSave callback runs last, after the dialog is hidden and unloaded. It receives the
      // same bc entity that was edited.
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      ((_FunctionTypes._void_P1_E0)getTemplateVariables().get("onSave")).invoke(((Entity)getTemplateVariables().get("bc")));
    } catch(Throwable ex) {
      // When this call opened the session, the executor handles the failure and DoNothingException
      // ends the action without rethrowing the original. Inside an outer session, runtime
      // exceptions pass through unchanged and checked ones are wrapped, so the session owner sees
      // them.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      // epilog runs in finally only for a session this call opened, so it runs after success and
      // also while DoNothingException is being thrown.
      if(useExec) exec.epilog(tran);
    }
  }

  /**
   * Discards every change made to bc since the last intermediate commit, including fields set by
   * the Submit handlers, then hides and unloads the dialog. onSave is not called.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) exec.start();
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // cancel queues the same hide and unload responses as save, but makes no commit and does not
      // call onSave.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if(useExec) exec.epilog(tran);
    }
  }

  /**
   * Opens the dialog for bc, or for a newly constructed mapping when bc is null. Pending changes
   * from an earlier use of the dialog are aborted first so they cannot carry into this edit.
   */
  public void showDlg(Entity bc, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) exec.start();
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // "rest" is cleared so that the next getRest builds a client from the new bc's server;
      // renderTemplate triggers that call when it passes "rest" to "bt".
      getTemplateVariables().put("rest", null);
      if(EntityOperations.equals(bc, null))
        bc = TeamcityBuildConfMappingImpl.constructor(null);
      // bc and onSave are stored before the load response is queued, so anything rendered from the
      // template variables afterwards sees the new mapping and callback.
      getTemplateVariables().put("bc", bc);
      getTemplateVariables().put("onSave", onSave);
      // Responses are queued in this order: load the template, show the dialog, then focus the
      // project combobox.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editTeamcityMappingDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProject")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("selectProject")).getWidgetId()));
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if(useExec) exec.epilog(tran);
    }
  }

  /**
   * Returns the TeamCity REST client cached in the "rest" template variable, creating it from bc's
   * server on first use. The cache does not follow the server by itself; it stays until something
   * clears "rest", as the server Submit handler does.
   */
  public TeamcityRest getRest() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if(tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if(useExec) exec.start();
      // Example: after showDlg or the server Submit handler sets "rest" to null, the first getRest
      // creates a client from bc's current server, and every later call returns that same client
      // until "rest" is cleared again.
      if((TeamcityRest)getTemplateVariables().get("rest") == null)
        getTemplateVariables().put("rest", TeamcityRest.create(AssociationSemantics.getToOne(((Entity)getTemplateVariables().get("bc")), "server")));
      // The value is read back from the template variables rather than from a local, so the
      // returned client is exactly the cached one.
      return ((TeamcityRest)getTemplateVariables().get("rest"));
    } catch(Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        // When this call opened the session, a failure ends in DoNothingException and no value is
        // returned, so callers such as renderTemplate get the exception rather than a client.
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      throw new RuntimeException(ex);
    } finally {
      if(useExec) exec.epilog(tran);
    }
  }

  /**
   * Reuses the child already known under templateName in the current build so that its state
   * survives a re-render. A new dialog is created only when none exists, or as a root when there
   * is no current component. The given parameters are applied in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        // The two-argument constructor leaves the parameters unset; setTemplateParameters below
        // supplies them for this branch and for the root branch alike.
        templateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // A root dialog always gets the default template name "EditBuildTypeMappingDialog", because
      // the no-argument constructor ignores the templateName argument passed to this method.
      templateComponent = new EditBuildTypeMappingDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
