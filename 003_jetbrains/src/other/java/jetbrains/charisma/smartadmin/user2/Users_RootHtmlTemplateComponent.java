/*
 * Serves the users administration page: it parses search filters from the request, counts and
 * pages the matching users, renders a filter form, and nests a user list, a create-user dialog
 * and, when the results exceed one page, a pager as child components. Filter values live in the
 * template parameters. Form inputs write them back through value populators, search() encodes them
 * into a redirect URL, and initTemplateParameters() parses them again on the next request.
 * onEnter() must run before rendering, because rendering reads the found, perPage and pagerInfo
 * variables it stores. Each action method runs inside a per-request transaction wrapper.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "Users" page. Its state is the shared template parameter map (query,
 * groupName, start, group, role, project, permission, online) and the template variables (perPage,
 * found, pagerInfo). Every method below reads or writes these maps rather than fields of its own.
 */
public class Users_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructor for nesting the page under another component. It passes null as the action
   * controller, which is the value initTemplateParameters tests before it parses request
   * parameters, and takes its parameter map from the caller.
   */
  public Users_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the nested form, but without an explicit parameter map. The parameters are left for
   * the superclass or a later setTemplateParameters call, as getTemplateComponent does.
   */
  public Users_RootHtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor driven by an action controller. Because the controller is non-null,
   * initTemplateParameters builds the parameter map from the controller's action parameters.
   */
  public Users_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * General form that accepts both a controller and a parent. The other constructors delegate to
   * the same superclass call with null in whichever slot they lack.
   */
  public Users_RootHtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors fix the template name to "Users", the same name search() uses when it
   * builds its redirect URI. If the page is renamed, both places must change together.
   */
  public Users_RootHtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Users", templateParameters);
  }

  public Users_RootHtmlTemplateComponent() {
    super(null, null, "Users");
  }

  /**
   * Registers every event this page answers. Enter in the query box and both buttons drive
   * search() and reset(). The list child's ban button toggles a user's banned flag. Each filter
   * combobox's Load event returns its option list as JavaScript. Event paths named methodCall_
   * dispatch straight to the methods of this class.
   */
  @Override
  protected void initEventHandlers() {
    // Enter in the query field and a click on Search both route to search(), so submitting from
    // the keyboard produces the same redirect as the button.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("queryText").getEventName("enter"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("searchButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    }));
    // Reset is reachable both from this button click and from the methodCall_reset path registered
    // further down. Both end in the same reset() method.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("resetButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Users_RootHtmlTemplateComponent.this.reset();
      }
    }));
    // The ban button belongs to the usersList child rather than to this component, so its widget
    // is reached through FakeTemplateComponent.getChild with the child name "usersList". The
    // handler itself is registered here and refreshes this whole component after the change, not
    // only the list.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "usersList").getWidget("banUser").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 of the event is the user entity of the clicked row. The new value is the
        // negation of that user's current banned state, so one click bans an unbanned user and the
        // next click unbans them.
        boolean newBanned = !((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isBanned(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        ((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).setBanned(newBanned, HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        // The change is committed with intermediateCommit before the refresh response is queued,
        // so the re-rendered list reads the stored flag rather than an uncommitted one.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Users_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // This second function is a Boolean check handed to the handler alongside the action. It is
      // true only when the clicked user is not the current resident and that user is accessible
      // for UPDATE. For example, the viewer's own row yields false whatever their rights, so no
      // one toggles their own ban here.
      public Boolean invoke() {
        return !ObjectUtils.equals(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), CurrentUserResidence.getResident()) && ((UserImpl)DnqUtils.getPersistentClassInstance(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE, HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }));
    // Fills the group combobox when it loads. It queries UserGroup entities whose allUsersGroup
    // property is not equal to TRUE, then sorts them by their name property before building the
    // option list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("groupFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Iterable<Entity> records = SortOperations.sort("UserGroup", "name", new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.UnaryNot(new QueryTree.PropertyEqual("allUsersGroup", Boolean.TRUE))), SortOperations.toComparator(new ISelector<Entity, java.lang.Comparable>() {
          public java.lang.Comparable select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
          }
        }), true);
        // The reply is a JavaScript eval response built as text. It finds the combobox widget by
        // id and calls update with an array whose first entry is the placeholder option, followed
        // by one object per record. An example of the output shape: cr.findGlobal("<id>",
        // []).update([{text: "All users", id: "", empty: true, styleClass: "empty"},{text:
        // "<group>", id: "<converted id>", empty: false, styleClass: ""}]);
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The widget id is looked up through the builder's current template component, which
            // is this page, and passed through stringLiteral before it is placed between the
            // JavaScript quotes.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("groupFilter").getWidgetId()));
            builderContext.append("\", []).update([");
            // The empty option
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("All users"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Collection elements
            boolean first = false;
            // The renderer computes each option's visible text. It is the same name lookup as the
            // sort key and as the text shown for a selected group in renderTemplate, so the list
            // text and the box text agree.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity ug){ return (String)PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"); }};
            for (Entity r : Sequence.fromIterable(records)) {
              // first starts false and is never set to true, so every record gets a leading comma.
              // That yields valid output, because the placeholder option always fills the first
              // array slot. With records A and B the array reads [placeholder,A,B].
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id is the entity converted to a string by the typeConvertManager bean.
              // renderTemplate uses the same bean for the _valueId and valueId attributes of the
              // selected value, so both sides use one string form per entity.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            // The array and the update call are closed after the loop. With no records, the output
            // still contains the placeholder option alone.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Users_RootHtmlTemplateComponent.this)));
      }
    }));
    // Fills the role combobox. All roles are sorted by name, with null passed as the source
    // iterable to SortOperations.sort, unlike the group handler, which passes an explicit query.
    // The placeholder option reads "Any role".
    this.addEventHandler(new TemplateEventHandler(this.getWidget("roleFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Iterable<Entity> records = SortOperations.sort("Role", "name", null, SortOperations.toComparator(new ISelector<Entity, java.lang.Comparable>() {
          public java.lang.Comparable select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
          }
        }), true);
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("roleFilter").getWidgetId()));
            builderContext.append("\", []).update([");
            // The empty option
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("Any role"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Collection elements
            boolean first = false;
            // The role renderer reads the role's name property with the same arguments as the sort
            // key, so the displayed order follows the displayed text.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity r){ return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"); }};
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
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
        }, false, Users_RootHtmlTemplateComponent.this)));
      }
    }));
    // Fills the project combobox. Its placeholder is "Any project", and the option text and sort
    // key both come from the project's name property.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("projectFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only projects on which the current resident holds READ_PROJECT are offered, as returned
        // by that user's getProjects. Two viewers with different rights therefore see different
        // project lists.
        Iterable<Entity> records = SortOperations.sort("Project", "name", ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident()), SortOperations.toComparator(new ISelector<Entity, java.lang.Comparable>() {
          public java.lang.Comparable select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
          }
        }), true);
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("projectFilter").getWidgetId()));
            builderContext.append("\", []).update([");
            // The empty option
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("Any project"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Collection elements
            boolean first = false;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity p){ return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>"); }};
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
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
        }, false, Users_RootHtmlTemplateComponent.this)));
      }
    }));
    // Fills the permission combobox.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("permissionFilter").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Permission options are every Permission entity from a GetAll query with no sort applied,
        // so they arrive in the order the query yields them.
        Iterable<Entity> records = new TreeKeepingEntityIterable(null, "Permission", new QueryTree.GetAll());
        Users_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("permissionFilter").getWidgetId()));
            builderContext.append("\", []).update([");
            // The empty option
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("Any permission"));
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // Collection elements
            boolean first = false;
            // Permission text comes from each permission's getVisibleName rather than from a name
            // property. renderTemplate uses the same call for the selected permission.
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity p){ return ((PermissionImpl)DnqUtils.getPersistentClassInstance(p, "Permission")).getVisibleName(p); }};
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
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
        }, false, Users_RootHtmlTemplateComponent.this)));
      }
    }));
    // The methodCall_ event paths let the client invoke methods of this class by name. delete
    // takes its target user from the event parameter __param__u, read as an Entity.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__u", Entity.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_reset")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.reset();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_search")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.search();
      }
    });
    // For getFound, getFiltered and getUsers, the handler calls the method and discards the
    // returned value. These paths therefore only run the query inside the method's transaction
    // wrapper.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getFound")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.getFound();
      }
    });
    // Dispatches to createNewUser(), which performs its own permission check before it opens the
    // dialog child.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createNewUser")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.createNewUser();
      }
    });
    // Dispatches to redirectToRegistration(), which queues a navigation response and changes no
    // data.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_redirectToRegistration")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.redirectToRegistration();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getFiltered")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.getFiltered();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getUsers")) {
      @Override
      public void handle() {
        Users_RootHtmlTemplateComponent.this.getUsers();
      }
    });
  }

  /**
   * Every action method reads this.executor, so it has to exist before any of them runs. A
   * PerRequestTransactionExecutor provides the prolog, start, handleException and epilog calls
   * those methods wrap around their bodies.
   */
  @Override
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  /**
   * Does no preparation before rendering. The values rendering depends on are computed in onEnter.
   */
  @Override
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Prepares state for rendering. online is given a default, perPage is fixed, a named group is
   * resolved to an entity, and then found and pagerInfo are computed from the final filters.
   */
  @Override
  protected void onEnter() {
    // online is filled only when absent, so an explicit true or false parsed from the URL is kept.
    // Later code casts it to Boolean, and the pager receives it.
    if (getTemplateParameters().get("online") == null) {
      getTemplateParameters().put("online", false);
    }
    // perPage is a template variable rather than a parameter, so it cannot come from the request.
    // getUsers, the pager test and PagerInfo all read this value of 50.
    getTemplateVariables().put("perPage", 50);
    // A non-empty groupName takes precedence over any group entity already in the parameters. The
    // first UserGroup whose name equals it is stored under group, and that result is stored even
    // when no group matches.
    if (StringUtils.isNotEmpty((String)getTemplateParameters().get("groupName"))) {
      getTemplateParameters().put("group", QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.PropertyEqual("name", (String)getTemplateParameters().get("groupName")))));
    }
    // found is computed after group has been resolved, so the count includes the groupName filter.
    // getFound() is called again on the next line for PagerInfo, which runs the size query a
    // second time.
    getTemplateVariables().put("found", getFound());
    // PagerInfo receives the start offset, the total found, perPage and a constant 5. A missing
    // start becomes 0, so a first visit without parameters starts at the first record.
    getTemplateVariables().put("pagerInfo", new PagerInfo((getTemplateParameters().get("start") != null ? (Integer) getTemplateParameters().get("start") : 0), getFound(), ((Integer)getTemplateVariables().get("perPage")), 5));
  }

  /**
   * Writes the page as HTML text into builderContext. Each increaseIndent is paired with a
   * decreaseIndent when its tag closes. Named elements get a cn ref path and an id checked by
   * checkId, and the widget lookups in the event handlers resolve these names. Inputs are
   * registered with registerInputValue so that submitted values flow back into template
   * parameters. Child components are then built, and a JavaScript block focuses the query box.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The outer panel's id is recorded as the refresh element id before tryRenderHidden can return
    // early, so it is set even when nothing else is rendered in this pass.
    String id = ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userPanel"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // Start of the outermost tag
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The panel id is derived from the same labeled name "userPanel" that produced the refresh id,
    // and it is HTML-escaped after checkId returns.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userPanel"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Users</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The form is laid out in two columns, west and east. The west column holds the search form
    // with the query, group and online fields. The east column holds the role, project and
    // permission fields.
    builderContext.append("<div class=\"jt-bl-west\" style=\"width: 50%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchForm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchForm"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryTextLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryTextLabel"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" for=\"");
    // A label's for attribute is built from the target input's labeled name through the same
    // ParameterUtil.getParameterString("id", ...) call that produced the panel id, which ties each
    // label to its input.
    builderContext.append(ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText")));
    builderContext.append("\"");
    builderContext.append(">Find</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the labeled name of queryText. registerInputValue receives the same
    // string, which connects the submitted form field to the query populator.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue pairs the current query parameter with a populator that writes the
    // submitted text back under "query". The value it returns is HTML-escaped into the value
    // attribute, so a later search() sees exactly what was typed.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedBoundValue = (BoundValue<String>) boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("query", typedBoundValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryText")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Enter part of user login, name or email.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilterLabel"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter")));
    builderContext.append("\"");
    builderContext.append(">Group</label>");
    builderContext.appendNewLine();
    // groupValue is the registered selection for the group box. Its populator stores the submitted
    // entity under "group", which is what getFiltered and search() read.
    final Entity groupValue;
    groupValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedBoundValue = (BoundValue<Entity>) boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("group", typedBoundValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"))));
    builderContext.append("\" _valueId=\"");
    // The wrapper's _valueId and the inner input's valueId both carry the converted string of
    // groupValue, in the same form the Load handler uses for option ids.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(groupValue)));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The null test uses EntityOperations.equals. When no group is chosen, the input gets class
    // "empty", which matches the styleClass "empty" of the placeholder option sent by the Load
    // handler.
    if (EntityOperations.equals(groupValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A null selection shows the placeholder text "All users". Otherwise the group's name is shown
    // through a renderer identical to the Load handler's, so the box text matches the option text.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(groupValue, null) ? "All users" : new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity ug){ return (String)PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users"); }}.invoke(groupValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(groupValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Filter by group.</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineOnly"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox state is the registered online value passed through InputUtil.toBoolean, and
    // checked is written only when that is true. The populator reads the submitted value as a
    // primitive boolean before storing it under "online".
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("online"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedBoundValue = (BoundValue<Boolean>) boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("online", typedBoundValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineOnlyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnlyLabel"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineOnly")));
    builderContext.append("\"");
    builderContext.append(">Show online users only</label>");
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
    builderContext.appendIndent();
    // The east column's inner panel div has no cn ref or id, unlike the west search form, so it is
    // not addressable as a widget.
    builderContext.append("<div class=\"jt-bl-east\" style=\"width: 49.9%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    // Attributes
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    // The three right-hand fieldsets get z-index 3, 2 and 1 in document order. With relative
    // positioning, the role field is painted above project, and project above permission.
    builderContext.append(" style=\"position: relative;z-index: 3\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilterLabel"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter")));
    builderContext.append("\"");
    builderContext.append(">Role</label>");
    builderContext.appendNewLine();
    // Role, project and permission repeat the group combobox pattern. Each is bound to its own
    // parameter name through a populator and shows its own placeholder text ("Any role", "Any
    // project", "Any permission") when its value is null.
    final Entity roleValue;
    roleValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedBoundValue = (BoundValue<Entity>) boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("role", typedBoundValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"))));
    builderContext.append("\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(roleValue)));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(roleValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(roleValue, null) ? "Any role" : new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity r){ return (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"); }}.invoke(roleValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(roleValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Filter by role.");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 2\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilterLabel"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter")));
    builderContext.append("\"");
    builderContext.append(">Project</label>");
    builderContext.appendNewLine();
    final Entity projectValue;
    projectValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedBoundValue = (BoundValue<Entity>) boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("project", typedBoundValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"))));
    builderContext.append("\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(projectValue)));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(projectValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(projectValue, null) ? "Any project" : new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity p){ return (String)PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>"); }}.invoke(projectValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(projectValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Filter by access to project.");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 1\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionFilterLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilterLabel"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", (Object) builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter")));
    builderContext.append("\"");
    builderContext.append(">Permission</label>");
    builderContext.appendNewLine();
    final Entity permissionValue;
    permissionValue = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission"), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedBoundValue = (BoundValue<Entity>) boundValue;
        builderContext.getCurrentTemplateComponent().getTemplateParameters().put("permission", typedBoundValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter")), false);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permissionFilter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"))));
    builderContext.append("\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(permissionValue)));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"combobox\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permissionFilter"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(permissionValue, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // For a selected permission, the box shows getVisibleName, the same text its Load handler uses
    // for options, rather than a name property.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(permissionValue, null) ? "Any permission" : new _FunctionTypes._return_P1_E0<String, Entity>() {public String invoke(Entity p){ return ((PermissionImpl)DnqUtils.getPersistentClassInstance(p, "Permission")).getVisibleName(p); }}.invoke(permissionValue))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(permissionValue)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Filter by permission.");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Search and Reset buttons carry only a cn ref and an id here. Their clicks are handled by
    // the searchButton and resetButton events registered in initEventHandlers.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: center;margin-top: 15px;padding-bottom: 15px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("searchButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("searchButton"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Search</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetButton"))));
    builderContext.append("\"");
    // Attributes
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Reset</button>");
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
    builderContext.append("");
    builderContext.appendNewLine();
    // The manual-creation note appears only when the current resident has CREATE_USER and
    // UserImpl.canBeCreatedManually() is true. createNewUser() enforces the same test through
    // checkAccess, so the link is shown and the action succeeds under the same conditions.
    if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USER, CurrentUserResidence.getResident()) && UserImpl.canBeCreatedManually()) {
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The "manually" anchor has href javascript:void(0), so the browser does not navigate; its
      // cn ref is createNewUser.
      builderContext.append("You can create user <a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewUser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewUser"))));
      builderContext.append("\"");
      // Attributes
      builderContext.append(" href=\"javascript:void(0)\">manually</a>");
      // The application's disableNewUsersRegistration flag selects the second sentence. When it is
      // set, the note links to the Settings template. Otherwise it renders the
      // redirectToRegistration anchor.
      if ((Boolean)PrimitiveAssociationSemantics.get(ApplicationMetaDataImpl.getInstance(), "disableNewUsersRegistration", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("(user registration has been disabled on <a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Settings", "")));
        builderContext.append("\">setup screen</a>)");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("or one can register himself on <a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("redirectToRegistration"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("redirectToRegistration"))));
        builderContext.append("\"");
        // Attributes
        builderContext.append(" href=\"javascript:void(0)\">Registration page</a>. After registration, he will be logged in as the newly registered user.");
        builderContext.appendNewLine();
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    // The usersList child receives the current page of users and the found count.
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    // The current template component is cast to this class to call the protected getUsers(), so
    // during rendering the builder's current component has to be this page.
    childTemplateParameters.put("users", ((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsers());
    childTemplateParameters.put("found", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("found")));
    TemplateComponent usersListComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "usersList";
      // A usersList built in an earlier pass is reused with fresh parameters instead of being
      // replaced, which keeps the same child object across refreshes.
      usersListComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (usersListComponent == null) {
        usersListComponent = new UsersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        usersListComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      usersListComponent = new UsersList_HtmlTemplateComponent();
      usersListComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name "usersList" is the same string the ban handler passes to
    // FakeTemplateComponent.getChild, so renaming one requires renaming the other.
    usersListComponent.setRefName("usersList");
    TemplateComponent currentListComponent = builderContext.getCurrentTemplateComponent();
    if (currentListComponent != null) {
      currentListComponent.addChildTemplateComponent(usersListComponent.getTemplateName(), usersListComponent);
    }
    // The child is rendered in place, so its markup follows the create-user note and precedes the
    // dialog.
    TemplateComponent.buildTemplateComponent(usersListComponent, builderContext);
    // The create-user dialog child, named cr, takes an empty parameter map.
    Map<String, Object> crTemplateParameters = new StringHashMap<>();
    TemplateComponent createUserDialogComponent;
    TemplateComponent currentDialogComponent = builderContext.getCurrentTemplateComponent();
    if (currentDialogComponent != null) {
      String childTemplateName = "cr";
      createUserDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (createUserDialogComponent == null) {
        createUserDialogComponent = new CreateUserDialog_HtmlTemplateComponent(currentDialogComponent, childTemplateName, crTemplateParameters);
      } else {
        createUserDialogComponent.setTemplateParameters(crTemplateParameters);
      }
    } else {
      createUserDialogComponent = new CreateUserDialog_HtmlTemplateComponent();
      createUserDialogComponent.setTemplateParameters(crTemplateParameters);
    }
    // createNewUser() later fetches this child from this component's children under the name cr,
    // so the name must stay in step with that lookup.
    createUserDialogComponent.setRefName("cr");
    TemplateComponent currentDialogOwner = builderContext.getCurrentTemplateComponent();
    if (currentDialogOwner != null) {
      currentDialogOwner.addChildTemplateComponent(createUserDialogComponent.getTemplateName(), createUserDialogComponent);
    }
    new AbstractWrapper(createUserDialogComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(createUserDialogComponent, builderContext);
    // The pager renders only when found exceeds perPage. With 120 users and 50 per page it
    // appears; with exactly 50 users it does not.
    if (((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("found")).intValue() > ((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("perPage")).intValue()) {
      builderContext.appendIndent();
      Map<String, Object> pagerTemplateParameters = new StringHashMap<>();
      // The pager is handed pagerInfo, every filter value, start, perPage and online, which are
      // the same keys search() and initTemplateParameters carry through the URL.
      pagerTemplateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("pagerInfo")));
      pagerTemplateParameters.put("query", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")));
      pagerTemplateParameters.put("start", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start")));
      pagerTemplateParameters.put("group", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")));
      pagerTemplateParameters.put("role", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role")));
      pagerTemplateParameters.put("permission", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission")));
      pagerTemplateParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
      pagerTemplateParameters.put("perPage", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("perPage")));
      pagerTemplateParameters.put("online", ((Boolean)((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("online")));
      TemplateComponent pagerComponent;
      TemplateComponent currentPagerComponent = builderContext.getCurrentTemplateComponent();
      if (currentPagerComponent != null) {
        // The pager child is named up and follows the same reuse-or-create pattern as the other
        // children.
        String childTemplateName = "up";
        pagerComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (pagerComponent == null) {
          pagerComponent = new UsersPager_HtmlTemplateComponent(currentPagerComponent, childTemplateName, pagerTemplateParameters);
        } else {
          pagerComponent.setTemplateParameters(pagerTemplateParameters);
        }
      } else {
        pagerComponent = new UsersPager_HtmlTemplateComponent();
        pagerComponent.setTemplateParameters(pagerTemplateParameters);
      }
      pagerComponent.setRefName("up");
      TemplateComponent currentPagerOwner = builderContext.getCurrentTemplateComponent();
      if (currentPagerOwner != null) {
        currentPagerOwner.addChildTemplateComponent(pagerComponent.getTemplateName(), pagerComponent);
      }
      TemplateComponent.buildTemplateComponent(pagerComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The focus call goes into the __JAVASCRIPT_CONTENT__ block rather than the inline markup. It
    // looks up the queryText widget by id and calls focus on it.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("queryText").getWidgetId()));
    builderContext.append("\", [])).focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // These two closing tags end the panel content div and the outer userPanel div opened at the
    // top. They come after the content block has been ended.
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
   * Rebuilds the child component tree without emitting HTML. It uses the same child names,
   * parameters and pager condition as renderTemplate, so the two must be changed together or the
   * tree and the rendered markup would disagree about which children exist.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<>();
    childTemplateParameters.put("users", ((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUsers());
    childTemplateParameters.put("found", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("found")));
    TemplateComponent usersListComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "usersList";
      usersListComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (usersListComponent != null) {
        usersListComponent.setTemplateParameters(childTemplateParameters);
      } else {
        usersListComponent = new UsersList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // In this pass, the child is attached to the current component whether it was reused or
      // newly created.
      currentTemplateComponent.addChildTemplateComponent(usersListComponent.getTemplateName(), usersListComponent);
    } else {
      // With no current component, the map constructor is used directly, whereas renderTemplate
      // uses the no-argument constructor and sets parameters afterward.
      usersListComponent = new UsersList_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(usersListComponent, builderContext);
    Map<String, Object> crTemplateParameters = new StringHashMap<>();
    TemplateComponent createUserDialogComponent;
    TemplateComponent currentDialogComponent = builderContext.getCurrentTemplateComponent();
    if (currentDialogComponent != null) {
      String childTemplateName = "cr";
      createUserDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (createUserDialogComponent != null) {
        createUserDialogComponent.setTemplateParameters(crTemplateParameters);
      } else {
        createUserDialogComponent = new CreateUserDialog_HtmlTemplateComponent(currentDialogComponent, childTemplateName, crTemplateParameters);
      }
      currentDialogComponent.addChildTemplateComponent(createUserDialogComponent.getTemplateName(), createUserDialogComponent);
    } else {
      createUserDialogComponent = new CreateUserDialog_HtmlTemplateComponent(crTemplateParameters);
    }
    TemplateComponent.buildComponentTree(createUserDialogComponent, builderContext);
    // This uses the same found > perPage test as renderTemplate, so the up pager exists in the
    // tree exactly when it is rendered.
    if (((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("found")).intValue() > ((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("perPage")).intValue()) {
      Map<String, Object> pagerTemplateParameters = new StringHashMap<>();
      pagerTemplateParameters.put("pagerInfo", ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("pagerInfo")));
      pagerTemplateParameters.put("query", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")));
      pagerTemplateParameters.put("start", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("start")));
      pagerTemplateParameters.put("group", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")));
      pagerTemplateParameters.put("role", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("role")));
      pagerTemplateParameters.put("permission", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permission")));
      pagerTemplateParameters.put("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")));
      pagerTemplateParameters.put("perPage", ((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("perPage")));
      pagerTemplateParameters.put("online", ((Boolean)((Users_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("online")));
      TemplateComponent pagerComponent;
      TemplateComponent currentPagerComponent = builderContext.getCurrentTemplateComponent();
      if (currentPagerComponent != null) {
        String childTemplateName = "up";
        pagerComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (pagerComponent != null) {
          pagerComponent.setTemplateParameters(pagerTemplateParameters);
        } else {
          pagerComponent = new UsersPager_HtmlTemplateComponent(currentPagerComponent, childTemplateName, pagerTemplateParameters);
        }
        currentPagerComponent.addChildTemplateComponent(pagerComponent.getTemplateName(), pagerComponent);
      } else {
        pagerComponent = new UsersPager_HtmlTemplateComponent(pagerTemplateParameters);
      }
      TemplateComponent.buildComponentTree(pagerComponent, builderContext);
    }
  }

  /**
   * Adds no bindings. The inputs are bound inside renderTemplate through registerInputValue with
   * ValuePopulator callbacks that write into the template parameters.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Deletes a user after checkAccess confirms DELETE access, otherwise failing with "You can't
   * delete this user." The removal is committed, and then an info message and a refresh response
   * are queued for this component.
   */
  public void delete(final Entity u) {
    ITransactionExecutor exec = this.executor;
    {
      TransientStoreSession tran = exec.getThreadSession();
      boolean useExec;
      // A transaction is opened only when the thread has no session, or has one that is not the
      // executor's. Otherwise the method runs inside the caller's transaction. The same wrapper is
      // repeated in every action method below.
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
        UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).isAccessible(OperationImpl.DELETE, u);
          }
        }, "You can't delete this user.");
        // The visible name is captured before EntityOperations.remove, because the message is
        // built after the entity is gone.
        String deletedName = ((UserImpl)DnqUtils.getPersistentClassInstance(u, "User")).getVisibleName(u);
        EntityOperations.remove(u);
        // The removal is committed before the responses are queued, so the refresh that follows
        // reads a store without this user.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The message text is built from the captured name, for example "User <name> deleted.",
        // and 4000 is passed as the last argument to showInfoMessage.
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Users_RootHtmlTemplateComponent.this, ("User " + deletedName + " deleted."), 4000));
        Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Users_RootHtmlTemplateComponent.this));
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      } finally {
        // epilog runs only for the call that opened the transaction, and it receives the session
        // that prolog returned. A nested call therefore never closes its caller's transaction.
        if (useExec) {
          exec.epilog(tran);
        }
      }
    }
  }

  /**
   * Returns every filter to its cleared state and then searches, which reloads the page through a
   * redirect.
   */
  public void reset() {
    ITransactionExecutor exec = this.executor;
    {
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
        // query becomes the empty string rather than null, so it stays a String for the text box
        // and the URL. The entity filters become null and online becomes false.
        getTemplateParameters().put("query", "");
        getTemplateParameters().put("group", null);
        getTemplateParameters().put("role", null);
        getTemplateParameters().put("project", null);
        getTemplateParameters().put("permission", null);
        getTemplateParameters().put("online", false);
        // search() runs inside reset's try block, so its redirect is queued within the transaction
        // reset opened. The URL it builds has no start parameter, so the offset is dropped as
        // well.
        search();
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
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
  }

  /**
   * Does not query users itself. It queues a redirect to the Users template whose query string
   * carries query, group, role, permission, project and online, each encoded by the
   * typeConvertManager bean, for initTemplateParameters to decode on the next request. start is
   * left out, so each new search begins at the first record.
   */
  public void search() {
    ITransactionExecutor exec = this.executor;
    {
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
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter("query", ((String)getTemplateParameters().get("query")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))),
          new QueryParameter("group", ((Entity)getTemplateParameters().get("group")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))),
          new QueryParameter("role", ((Entity)getTemplateParameters().get("role")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))),
          new QueryParameter("permission", ((Entity)getTemplateParameters().get("permission")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))),
          new QueryParameter("project", ((Entity)getTemplateParameters().get("project")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))),
          new QueryParameter("online", ((Boolean)getTemplateParameters().get("online")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))
        )));
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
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
  }

  /**
   * Counts the filtered users with QueryOperations.getSize over getFiltered(). onEnter stores the
   * result as found and passes it to PagerInfo.
   */
  protected int getFound() {
    ITransactionExecutor exec = this.executor;
    {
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
        return QueryOperations.getSize(getFiltered());
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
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
  }

  /**
   * Checks the same CREATE_USER and manual-creation condition used when rendering the link,
   * failing with "Can't create user." otherwise. It then opens the cr dialog child. The callback
   * given to showDlg receives the created user and redirects to the EditUser template with that
   * user's login as the login query parameter.
   */
  public void createNewUser() {
    ITransactionExecutor exec = this.executor;
    {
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
        UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
          public Boolean invoke() {
            return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_USER, CurrentUserResidence.getResident()) && UserImpl.canBeCreatedManually();
          }
        }, "Can't create user.");
        ((CreateUserDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cr")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity user) {
            Widget.addCommandResponseSafe(Users_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Users_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditUser", "login", new QueryParameter("login", ((String)PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
          }
        });
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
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
  }

  /**
   * Queues a JavaScript redirect to the RegisterUserForm template with no parameters. It reads and
   * writes no data.
   */
  public void redirectToRegistration() {
    ITransactionExecutor exec = this.executor;
    {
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
        addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("RegisterUserForm", "")));
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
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
  }

  /**
   * Builds the user query from six template parameters, passed to UserHelper.getFilteredUsers in
   * the order query, group, role, project, permission, online. getFound() and getUsers() both
   * start from this result, so the count and the page use the same filters.
   */
  protected Iterable<Entity> getFiltered() {
    ITransactionExecutor exec = this.executor;
    {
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
        return UserHelper.getFilteredUsers(((String)getTemplateParameters().get("query")), ((Entity)getTemplateParameters().get("group")), ((Entity)getTemplateParameters().get("role")), ((Entity)getTemplateParameters().get("project")), ((Entity)getTemplateParameters().get("permission")), ((Boolean)getTemplateParameters().get("online")));
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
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
  }

  /**
   * Returns one page of users. The filtered users are sorted by login, start records are skipped,
   * and start + perPage - start are taken, which equals perPage. For example, start 100 with
   * perPage 50 skips 100 and takes 50, giving records 101 to 150. A missing start counts as 0.
   */
  protected Iterable<Entity> getUsers() {
    ITransactionExecutor exec = this.executor;
    {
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
        return QueryOperations.take(QueryOperations.skip(SortOperations.sort("User", "login", getFiltered(), SortOperations.toComparator(new ISelector<Entity, java.lang.Comparable>() {
          public java.lang.Comparable select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
          }
        }), true), (getTemplateParameters().get("start") != null ? (Integer) getTemplateParameters().get("start") : 0)), ((getTemplateParameters().get("start") != null ? (Integer) getTemplateParameters().get("start") : 0) + ((Integer)getTemplateVariables().get("perPage")) - (getTemplateParameters().get("start") != null ? (Integer) getTemplateParameters().get("start") : 0)));
      } catch (Throwable ex) {
        if (useExec) {
          exec.handleException(ex);
          throw new DoNothingException();
        } else {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException)ex;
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
  }

  /**
   * With an action controller present, every parameter is read from the request's action
   * parameters as a string and converted by the typeConvertManager bean. query and groupName
   * become String, start becomes Integer, and group, role, permission and project become Entity.
   * online is converted using boolean's type name.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = this.templateActionController;
    if (action != null) {
      // A new map is built, so parameters absent from the request are converted from their missing
      // values rather than kept from any earlier map.
      Map<String, Object> rootMap = new StringHashMap<>();
      MapSequence.fromMap(rootMap).put("query", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("query")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("groupName", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("groupName")), String.class.getName()));
      MapSequence.fromMap(rootMap).put("start", (Integer)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("start")), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("group", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("group")), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("role", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("role")), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("permission", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("permission")), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("project", (Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("project")), Entity.class.getName()));
      // If the converted online value is null, onEnter later replaces it with false.
      MapSequence.fromMap(rootMap).put("online", (Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("online")), boolean.class.getName()));
      return rootMap;
    }
    // Without a controller, the superclass supplies the parameter map.
    return super.initTemplateParameters();
  }

  /**
   * Obtains this page as a child component. It reuses the previously built child of the given name
   * when one exists, otherwise constructs a new one under the current component, or a standalone
   * one named "Users" when there is no current component.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Users_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Users_RootHtmlTemplateComponent();
    }
    // In every branch the given parameters replace the component's map, including for a reused
    // child.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
