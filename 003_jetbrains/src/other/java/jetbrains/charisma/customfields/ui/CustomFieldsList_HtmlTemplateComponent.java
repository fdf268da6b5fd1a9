/*
 * Renders an admin panel that lists every custom field prototype with its type, its privacy flag
 * and the projects using it, and handles that panel's create, edit and delete clicks.
 * renderTemplate emits the HTML and tags links with `cn` ref paths and `p0` entity strings.
 * initEventHandlers binds handlers to those same widget names, so the names must stay in step.
 * Create and edit open the child dialog registered as "acfd"; render and doBuildComponentTree both
 * create or reuse it. Delete either removes the field at once or asks the browser to confirm when
 * projects still use it. Row striping relies on the template variable "odd", which
 * initTemplateVariables seeds and isOdd flips once per call.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the field list; constructors that take no ref name register under
 * "CustomFieldsList", and the others attach to a parent component, an action controller, or both.
 */
public class CustomFieldsList_HtmlTemplateComponent extends TemplateComponent {
  public CustomFieldsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }
  public CustomFieldsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }
  public CustomFieldsList_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }
  public CustomFieldsList_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, refName, templateParameters);
  }
  public CustomFieldsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldsList", templateParameters);
  }
  public CustomFieldsList_HtmlTemplateComponent() {
    super(null, null, "CustomFieldsList");
  }

  /**
   * Each handler listens on a widget whose ref path renderTemplate writes into a `cn` attribute;
   * renaming a widget in one place and not the other leaves the click unhandled.
   */
  protected void initEventHandlers() {
    // The create link opens the dialog with null as the entity, where the edit handler passes the
    // clicked field; once the dialog completes, its callback refreshes this whole list.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addCustomFieldLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewCustomFieldDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(CustomFieldsList_HtmlTemplateComponent.this).get("acfd")).showDlg(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Widget.addCommandResponseSafe(CustomFieldsList_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldsList_HtmlTemplateComponent.this));
          }
        }, null);
      }
    }));
    // Parameter 0 is the entity decoded from the `p0` attribute on the clicked Edit link, which
    // holds that row's prototype.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("editField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewCustomFieldDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(CustomFieldsList_HtmlTemplateComponent.this).get("acfd")).showDlg(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Widget.addCommandResponseSafe(CustomFieldsList_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldsList_HtmlTemplateComponent.this));
          }
        }, HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }));
    // Deleting a field that projects still use needs a confirmation round trip through the
    // browser; a field with no usages is removed at once.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("deleteField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Walks every Project's "fields" links to its ProjectCustomField entries and keeps those
        // whose "prototype" is the clicked field; for example, a field attached to projects A and
        // B yields two entries here, so the confirmation path is taken.
        if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(Sequence.<Entity>fromIterable(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())).translate(new ITranslator2<Entity, Entity>() {
          public Iterable<Entity> translate(Entity it) {
            return new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany((Entity)it, "fields"));
          }
        }), "ProjectCustomField", new QueryTree.LinkEqual("prototype", HtmlComponentUtil.<Entity>getParameter(0, Entity.class)))))) {
          // Sends back JavaScript for the browser to evaluate: a confirm dialog whose OK branch
          // calls the methodCall_removeField event with the field's string form; cancelling sends
          // nothing, so nothing is deleted.
          CustomFieldsList_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"This field has usages. All field instances will be removed. Are you sure?\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // The event path and the entity string are passed through stringLiteral because both
              // are embedded inside double-quoted JavaScript strings.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_removeField")));
              builderContext.append("\", {__param__field: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.<Entity>getParameter(0, Entity.class))));
              builderContext.append("\"});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, CustomFieldsList_HtmlTemplateComponent.this)));
        } else {
          // No project uses this prototype, so it is removed immediately without asking.
          CustomFieldsList_HtmlTemplateComponent.this.removeField(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
        }
      }
    }));
    // Server-side target of the JavaScript built in the delete handler; the `__param__field`
    // string is converted back into the Entity it was made from.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_removeField")) {
      public void handle() {
        CustomFieldsList_HtmlTemplateComponent.this.removeField(ControllerOperations.getEventParameter("__param__field", Entity.class));
      }
    });
    // The isOdd handler exists only as an event entry; calling it flips the shared stripe flag and
    // discards the result.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {
      public void handle() {
        CustomFieldsList_HtmlTemplateComponent.this.isOdd();
      }
    });
  }

  /**
   * removeField and isOdd read this executor to decide whether to join the thread's current
   * session or open one of their own.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Seeds the stripe flag before rendering. isOdd flips the flag before returning it, so the first
   * row gets false and no class, and the second gets true and class "odd".
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    this.getTemplateVariables().put("odd", true);
  }

  protected void onEnter() {
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, defaulting to the labeled input name for
    // "fieldsList"; it is registered as the refresh target so HtmlTemplate.refresh replaces this
    // div.
    final String id = (String)ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldsList")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, it has already handled output and nothing more is written
    // here.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The `cn` attribute carries the ref path that ties this DOM element to its server-side
    // widget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldsList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldsList")))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomFieldLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomFieldLink")))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Create custom field</a>");
    builderContext.appendNewLine();
    // Checks whether any prototype exists to choose between the table and the "No custom fields
    // created" message; the loop below runs the same query again.
    if (!(QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll())))) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The first three columns share one group and the fourth gets a fixed 13% width; the fifth
      // (action) column has no col element.
      builderContext.append("<col span=\"3\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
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
      builderContext.append("<th>Field name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Field type</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Is private</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Used in projects</th>");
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
      // One table row per prototype, in whatever order the GetAll query returns them.
      for (final Entity f : new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll())) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // Each call toggles the flag, so rows alternate between no class and "odd"; calling isOdd
        // anywhere else during rendering would shift the pattern.
        if (((CustomFieldsList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get((Entity)f, "name", String.class, (String)null))));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The type column shows the name of the type that the persistent CustomFieldPrototype
        // class reports for this entity.
        builderContext.append(HtmlStringUtil.html((((CustomFieldPrototypeImpl)DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance((Entity)f, "CustomFieldPrototype")).getType((Entity)f).getName())));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((((CustomFieldPrototypeImpl)DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance((Entity)f, "CustomFieldPrototype")).isPrivate((Entity)f) ? "yes" : "no")));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // getProjects is evaluated once for the emptiness test and again for the loop, so the
        // nested table and the "no usages found" text depend on two separate queries.
        if (!(QueryOperations.isEmpty((((CustomFieldPrototypeImpl)DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance((Entity)f, "CustomFieldPrototype")).getProjects((Entity)f))))) {
          builderContext.appendIndent();
          builderContext.append("<table>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          for (final Entity p : (((CustomFieldPrototypeImpl)DnqUtils.<CustomFieldPrototypeImpl>getPersistentClassInstance((Entity)f, "CustomFieldPrototype")).getProjects((Entity)f))) {
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td>");
            // Projects the current user may UPDATE are shown as links to the project's edit page;
            // others show the same "name (shortName)" as plain text.
            if ((((ProjectImpl)DnqUtils.<ProjectImpl>getPersistentClassInstance((Entity)p, "Project")).isAccessible(OperationImpl.UPDATE, (Entity)p))) {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" href=\"");
              // The edit page URI is keyed by the project's shortName, and the "#project-tab=5"
              // fragment is appended before the whole string is HTML-escaped.
              builderContext.append(HtmlStringUtil.html((UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("p", (Entity)p, ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))) + "#project-tab=5")));
              builderContext.append("\">");
              // A project without a name is shown as "<undefined>".
              builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get((Entity)p, "name", String.class, ("<undefined>")))));
              builderContext.append(" (");
              builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get((Entity)p, "shortName", String.class, (String)null))));
              builderContext.append(")</a>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get((Entity)p, "name", String.class, ("<undefined>")))));
              builderContext.append(" (");
              builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get((Entity)p, "shortName", String.class, (String)null))));
              builderContext.append(")");
              builderContext.appendNewLine();
            }
            builderContext.append("</td>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</table>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("no usages found");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td align=\"right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editField"));
        builderContext.append("\"");
        // `p0` holds the prototype's string form from typeConvertManager; the edit and delete
        // handlers read it back as parameter 0.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)f)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing the entity to checkId gives each row's Edit link its own id, because all rows
        // share the widget name "editField".
        builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editField"), (Entity)f))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Edit</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">|</span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)f)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The Delete link gets a per-row id in the same way as the Edit link, keyed by the
        // prototype entity.
        builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField"), (Entity)f))));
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">No custom fields created.</p>");
      builderContext.appendNewLine();
    }
    // Renders the "acfd" dialog with empty parameters, reusing the child from the previous render
    // when one exists so that its state survives a refresh.
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent templateComponent = builderContext.getCurrentTemplateComponent();
    if (templateComponent != null) {
      String childTemplateName = "acfd";
      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (oldChildTemplateComponent == null) {
        oldChildTemplateComponent = new NewCustomFieldDialog_HtmlTemplateComponent(templateComponent, childTemplateName, childTemplateParameters);
      } else {
        oldChildTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      templateComponent = oldChildTemplateComponent;
    } else {
      templateComponent = new NewCustomFieldDialog_HtmlTemplateComponent();
      templateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name "acfd" is what the create and edit handlers look up among the children.
    templateComponent.setRefName("acfd");
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      parentComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    new AbstractWrapper(templateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's markup is written inside the inner panel div, before both closing tags below.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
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
   * Builds the same "acfd" child into the component tree without writing HTML, reusing an existing
   * child or creating a new one with empty parameters; this keeps the tree in step with what
   * renderTemplate produces.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent newTemplateComponent = null;
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    if (parentComponent != null) {
      String id = "acfd";
      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(id);
      if (oldChildTemplateComponent != null) {
        oldChildTemplateComponent.setTemplateParameters(childTemplateParameters);
        newTemplateComponent = oldChildTemplateComponent;
      } else {
        newTemplateComponent = new NewCustomFieldDialog_HtmlTemplateComponent(parentComponent, id, childTemplateParameters);
      }
      parentComponent.addChildTemplateComponent(newTemplateComponent.getTemplateName(), newTemplateComponent);
    } else {
      newTemplateComponent = new NewCustomFieldDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(newTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters _parameters) {
  }

  /**
   * Clears the values held by every project instance of this prototype, deletes the prototype,
   * commits and refreshes the parent. It joins the thread's session when that is the executor's
   * session; otherwise it opens its own with prolog and start and closes it in epilog.
   */
  public void removeField(final Entity field) {
    {
      ITransactionExecutor transactionExecutor = this.executor;
      com.jetbrains.teamsys.database.TransientStoreSession currentSession = transactionExecutor.getThreadSession();
      // True when the thread has no session or one different from the executor's; for example,
      // with no current session this method manages its own from prolog to epilog.
      boolean useOwnSession = currentSession == null || currentSession != transactionExecutor.getSession();
      if (useOwnSession) {
        currentSession = transactionExecutor.prolog();
      }
      try {
        if (useOwnSession) {
          transactionExecutor.start();
        }
        // The "instances" links are collected into a list before each ProjectCustomField has its
        // values cleared, and all of this runs before the prototype itself is removed.
        Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.<Entity>getToMany(field, "instances"))).toListSequence().visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            ((ProjectCustomFieldImpl)DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(it, "ProjectCustomField")).clearValuesSafe(it);
          }
        });
        EntityOperations.remove(field);
        // The intermediate commit makes the deletion persistent before the refresh response is
        // queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // The refresh targets the parent component, not this list.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      } catch (Throwable t) {
        if (useOwnSession) {
          transactionExecutor.handleException(t);
          throw new DoNothingException();
        } else {
          if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
          } else {
            throw new RuntimeException(t);
          }
        }
      } finally {
        // epilog runs only for a session this method opened itself; a joined session is left for
        // its owner to close.
        if (useOwnSession) {
          transactionExecutor.epilog(currentSession);
        }
      }
    }
  }

  /**
   * Not a pure query: each call inverts "odd" and returns the new value, so two calls in a row
   * return opposite results. It expects "odd" to hold a Boolean, which initTemplateVariables
   * provides.
   */
  public boolean isOdd() {
    {
      ITransactionExecutor transactionExecutor = this.executor;
      com.jetbrains.teamsys.database.TransientStoreSession currentSession = transactionExecutor.getThreadSession();
      boolean useOwnSession = currentSession == null || currentSession != transactionExecutor.getSession();
      if (useOwnSession) {
        currentSession = transactionExecutor.prolog();
      }
      try {
        if (useOwnSession) {
          transactionExecutor.start();
        }
        // Unboxing fails if "odd" was never set, so this must run after initTemplateVariables.
        this.getTemplateVariables().put("odd", !((Boolean)this.getTemplateVariables().get("odd")));
        return ((Boolean)this.getTemplateVariables().get("odd"));
      } catch (Throwable t) {
        if (useOwnSession) {
          transactionExecutor.handleException(t);
          throw new DoNothingException();
        } else {
          if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
          } else {
            throw new RuntimeException(t);
          }
        }
      } finally {
        if (useOwnSession) {
          transactionExecutor.epilog(currentSession);
        }
      }
    }
  }

  /**
   * Returns the child left under refName from the previous render when the builder has a current
   * component, otherwise a new instance; either way it is given the supplied parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String refName, Map<String, Object> templateParameters) {
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent newTemplateComponent = null;
    if (parentComponent != null) {
      newTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (newTemplateComponent == null) {
        newTemplateComponent = new CustomFieldsList_HtmlTemplateComponent(parentComponent, refName);
      }
    } else {
      newTemplateComponent = new CustomFieldsList_HtmlTemplateComponent();
    }
    // Parameters are replaced even on a reused component, so values from a previous render do not
    // persist.
    newTemplateComponent.setTemplateParameters(templateParameters);
    return newTemplateComponent;
  }
}
