/*
 * Renders an issue's assignee as an HTML attribute block and, when the issue allows the
 * PRIVATE_UPDATE operation, adds an editable combobox for choosing a new assignee.
 * initTemplateVariables loads the project's sorted assignee list into the "users" variable, which
 * the Load handler filters by typed prefix and returns to the browser as a page of at most 50
 * entries. On submit, the bound value's populator stores the chosen user on the issue, and the
 * Submit handler sends JavaScript that rewrites the visible name in place. The shared private
 * filter method matches users against the same labels the combobox shows, inside the component's
 * transaction executor.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Assignee_HtmlTemplateComponent extends TemplateComponent {
  public Assignee_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Assignee_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Assignee_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Assignee_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both parameterless-name constructors fall back to the template name "Assignee" and have no
   * controller or parent component.
   */
  public Assignee_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Assignee", templateParameters);
  }

  public Assignee_HtmlTemplateComponent() {
    super(null, null, "Assignee");
  }

  @Override
  protected void initEventHandlers() {
    // The Submit handler runs after the bound value has been populated, so getAssignee already
    // returns the newly chosen user; it updates the span whose id renderTemplate built with
    // checkId("assigneeName", issue).
    addEventHandler(new TemplateEventHandler(getWidget("issueAssignee").getEventName("Submit"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(document.getElementById(\"");
              builderContext.append(ParameterUtil.getParameterString("assigneeName", new Object[]{(Entity) getTemplateParameters().get("issue")}));
              builderContext.append("\")).text(\"");
              // A null assignee is shown as "Unassigned"; otherwise the user's visible name is
              // escaped as a JavaScript string literal, because it is placed inside the
              // double-quoted jQuery text() argument.
              builderContext.append(BaseHtmlStringUtil.stringLiteral((EntityOperations.equals(IssueAssigneeService.getAssignee((Entity) getTemplateParameters().get("issue")), null) ? "Unassigned" : ((UserImpl) DnqUtils.getPersistentClassInstance(IssueAssigneeService.getAssignee((Entity) getTemplateParameters().get("issue")), "User")).getVisibleName(IssueAssigneeService.getAssignee((Entity) getTemplateParameters().get("issue"))))));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Assignee_HtmlTemplateComponent.this)));
        }
      },
      new _FunctionTypes._return_P0_E0<Boolean>() {
        // This Boolean closure is the handler's third argument and reports whether the issue
        // allows PRIVATE_UPDATE, the same check renderTemplate uses to decide whether to emit the
        // editable combobox.
        public Boolean invoke() {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) getTemplateParameters().get("issue"));
        }
      }
    ));
    // The Load handler answers the combobox's requests for options: it filters the "users"
    // variable by the "prefix" event parameter, takes one page of the matches, and returns
    // JavaScript that passes them to the client widget.
    addEventHandler(new TemplateEventHandler(getWidget("issueAssignee").getEventName("Load"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // A missing "prefix" parameter is replaced by "", and filter returns the full user list
          // for an empty query.
          final Iterable<Entity> records = (new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
            public Iterable<Entity> invoke(String prefix) {
              return filter((Iterable<Entity>) getTemplateVariables().get("users"), prefix);
            }
          }.invoke((ControllerOperations.getEventParameter("prefix", String.class) == null ? "" : ControllerOperations.getEventParameter("prefix", String.class))));
          boolean remote = true;
          final int step = 50;
          final int size = QueryOperations.getSize(records);
          final Wrappers._int to = new Wrappers._int(QueryOperations.getSize(records));
          final Wrappers._int from = new Wrappers._int(0);
          // The page end comes from FilterUtil.skip using the client's "skip" parameter, the match
          // count and the page size 50; the start is derived from that end by FilterUtil.substract
          // with 50.
          to.value = FilterUtil.skip(ControllerOperations.getEventParameter("skip", Integer.class), size, 50);
          from.value = FilterUtil.substract(to.value, 50);
          Assignee_HtmlTemplateComponent.this.addCommandResponse(jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory.getJsResponseFactory().getEvalResponse(jetbrains.mps.webr.runtime.util.ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var resultArray = [");
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral("Unassigned"));
              builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
              // first starts false and is never set true, so every record gets a leading comma;
              // this is what the array needs, because the fixed "Unassigned" entry is always
              // written first.
              boolean first = false;
              // The renderer builds each option label: "me (visible name)" for the current user,
              // visible name with login for any other user, and a placeholder for a null entity.
              // filter matches queries against these same labels.
              final _FunctionTypes._return_P1_E0<String, Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
                public String invoke(Entity t) {
                  String result = "&lt;no user&gt;";
                  if (EntityOperations.equals(t, CurrentUserResidence.getResident())) {
                    result = "me (" + ((UserImpl) DnqUtils.getPersistentClassInstance(t, "User")).getVisibleName(t) + ")";
                  } else if (!EntityOperations.equals(t, null)) {
                    result = ((UserImpl) DnqUtils.getPersistentClassInstance(t, "User")).getVisibleNameWithLogin(t);
                  }
                  return result;
                }
              };
              // Emits the records from index from up to index to. For example, from 50 and to 100
              // skip 50 records and take the next 50.
              for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
                if (!(first)) {
                  builderContext.append(",");
                } else {
                  first = false;
                }
                builderContext.append("{text: \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
                builderContext.append("\", id: \"");
                // The option id is the entity converted to a string by typeConvertManager, the
                // same conversion renderTemplate uses for _valueId, so the client can match the
                // selected option to the current value.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
                builderContext.append("\", empty: false, styleClass: \"\"}");
              }
              builderContext.append("];");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // remote is always true here, so the client always runs the first branch. The else
              // branch is still written into the script text.
              builderContext.append("if (");
              builderContext.append(Boolean.toString(remote));
              builderContext.append(") {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueAssignee").getWidgetId()));
              // The update call receives the page, the total match count, the window bounds, and a
              // flag that is true when fewer than 50 users matched in total.
              builderContext.append("\", []).update(resultArray, ");
              builderContext.append(String.valueOf(size));
              builderContext.append(", ");
              builderContext.append(String.valueOf(from.value));
              builderContext.append(", ");
              builderContext.append(String.valueOf(to.value));
              builderContext.append(", ");
              builderContext.append(Boolean.toString(size < step));
              builderContext.append(");");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("} else {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("issueAssignee").getWidgetId()));
              builderContext.append("\", []).update(resultArray);");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Assignee_HtmlTemplateComponent.this)));
        }
      }
    ));
    // Handles a direct call to filter from the client, reading the user list and query from the
    // "__param__users" and "__param__q" event parameters.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_filter")) {
      @Override
      public void handle() {
        Iterable<Entity> users = ControllerOperations.getEventParameter("__param__users", Iterable.class);
        String q = ControllerOperations.getEventParameter("__param__q", String.class);
        filter(users, q);
      }
    });
  }

  @Override
  protected void createExecutor() {
    // The executor field set here is the one filter reads to decide whether it can reuse the
    // running session or must open its own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The assignee candidates come from the issue's "project" association, sorted by
    // IssueAssigneeService; the Load handler reads this "users" variable on each request.
    getTemplateVariables().put("users", IssueAssigneeService.getSortedAssignees(AssociationSemantics.getToOne((Entity) ((Assignee_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "project")));
  }


  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();

    // Registers the current assignee as the bound input value under the labeled name
    // "issueAssignee". The returned value becomes the combobox's _valueId, and the populator runs
    // when a new value is submitted.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> __bv = (BoundValue<Entity>) _bv;
        // The submitted parameter is converted to an Entity and stored as the issue's assignee; a
        // null result clears the assignment through the same call.
        IssueAssigneeService.setAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), __bv.<Entity>getParameterValue(Entity.class));
        // Adds a field binding keyed by the issue's id and the id of the assignee field prototype
        // taken from the "issueAssignee" bean.
        __bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).getId(), ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototype(), "AbstractCustomFieldPrototype")).getId(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getPrototype())));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAssignee")), false);

    builderContext.appendIndent();
    // Users with PRIVATE_UPDATE access get a clickable block plus a combobox div; all others get
    // the same attribute block without the click handler or combobox.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      // The onclick calls regCC2 with the element and event, and its return value decides the
      // click's default action.
      builderContext.append("<div onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regCC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Assigned to: " + ((UserImpl) DnqUtils.getPersistentClassInstance(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "User")).getVisibleName(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("assigneeName", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\">");
      // The visible text is "Unassigned" for a null assignee, otherwise the assignee's visible
      // name, HTML-escaped.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null) ? "Unassigned" : ((UserImpl) DnqUtils.getPersistentClassInstance(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "User")).getVisibleName(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
      builderContext.append("</span><span class=\"shader\">&nbsp;</span></div></div><div cn=\"");
      // The cn attribute carries the widget's reference path, and the id uses the labeled input
      // name; this ties the div to the "issueAssignee" widget that the Submit and Load handlers
      // listen on.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueAssignee"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueAssignee"))));
      builderContext.append("\" _valueId=\"");
      // _valueId holds the string form of the currently bound assignee, in the same form the Load
      // handler uses for option ids.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox bind\"></div>");
      builderContext.appendNewLine();
    } else {

      builderContext.appendIndent();
      builderContext.append("<div><div");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Assigned to: " + ((UserImpl) DnqUtils.getPersistentClassInstance(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "User")).getVisibleName(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      // This branch runs only when the access check failed, so the same check here is always true
      // and "disabled" is always appended.
      if (!(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isAccessible(OperationImpl.PRIVATE_UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append("><span class=\"attribute-name\" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("assigneeName", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null) ? "Unassigned" : ((UserImpl) DnqUtils.getPersistentClassInstance(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "User")).getVisibleName(IssueAssigneeService.getAssignee((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
      // No cn, id or combobox div is emitted in this branch, so the read-only block has no widget
      // for the event handlers to target.
      builderContext.append("</span><span class=\"shader\">&nbsp;</span></div></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When rendering inside a parent component, reuses the parent's previous child with the same
   * template name so its state carries over, and creates a new one only if none exists. Without a
   * parent, a standalone component is created. Parameters are reset in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Assignee_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Assignee_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

  /**
   * Returns users unchanged for a null or empty query; otherwise keeps users whose label contains
   * q, ignoring case. For example, q "jo" keeps the current user labeled "me (John)". A null
   * entity never matches.
   */
  private Iterable<Entity> filter(Iterable<Entity> users, final String q) {
    // If the thread already has a session and it is this executor's session, the work runs inside
    // it; otherwise prolog opens a session, start begins work, and epilog in the finally block
    // closes the session only in that case.
    ITransactionExecutor exec = executor;
    TransientStoreSession transaction = exec.getThreadSession();
    boolean useExec;
    // reuse the running session if it belongs to this executor, otherwise open a new one
    if (transaction != null && transaction == exec.getSession()) {
      useExec = false;
    } else {
      transaction = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return StringUtils.isEmpty(q) ?
        users : Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          boolean matches = false;
          if (EntityOperations.equals(it, CurrentUserResidence.getResident())) {
            matches = ("me (" + ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleName(it) + ")").toLowerCase().indexOf(q.toLowerCase()) >= 0;
          } else if (!(EntityOperations.equals(it, null))) {
            matches = ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleNameWithLogin(it).toLowerCase().indexOf(q.toLowerCase()) >= 0;
          }
          return matches;
        }
      });
    } catch (Throwable ex) {
      // With its own session, the executor handles the failure and DoNothingException is thrown
      // instead. Inside an inherited session, runtime exceptions are rethrown as they are and
      // checked ones are wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(transaction);
      }
    }
  }
}
