/*
 * Renders and drives a panel that lists the custom fields attached to the project passed as
 * template parameter "p", with links to attach, edit or remove each one. When the project has
 * none, an info line with attach and create links appears instead. Click handlers registered in
 * initEventHandlers find the widgets rendered in renderTemplate by their cn names. They either
 * open the child dialog "apcfd" through showDlg or remove a field, asking the browser to confirm
 * first when issues still hold values for it. The template variable "odd" is seeded in
 * initTemplateVariables and toggled by isOdd as each row is written, to stripe the table. Every
 * action method runs its work through the executor that createExecutor sets up.
 */
package jetbrains.charisma.customfields.ui;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class EditProjectCustomFields_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors differ only in whether the component hangs under a parent component or an action
   * controller. The two that take no template name register under the name
   * "EditProjectCustomFields".
   */
  public EditProjectCustomFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectCustomFields_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditProjectCustomFields_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditProjectCustomFields_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectCustomFields_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditProjectCustomFields", templateParameters);
  }

  public EditProjectCustomFields_HtmlTemplateComponent() {
    super(null, null, "EditProjectCustomFields");
  }

  /**
   * Handler names must match the cn ref paths written in renderTemplate ("addFirstCustomField",
   * "addCustomField", "remove", "edit"). Only one of the two attach links is rendered at a time,
   * depending on whether the project has fields, and both lead to addCustomField.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addFirstCustomField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditProjectCustomFields_HtmlTemplateComponent.this.addCustomField();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addCustomField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditProjectCustomFields_HtmlTemplateComponent.this.addCustomField();
      }
    }));
    // Parameter 0 is the p0 attribute on the clicked "Remove from project" link, which holds the
    // row's ProjectCustomField converted to a string by typeConvertManager.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("remove").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A field whose prototype is null is not removed; the panel is only refreshed.
        if (EntityOperations.equals(AssociationSemantics.getToOne(HtmlComponentUtil.getParameter(0, Entity.class), "prototype"), null)) {
          Widget.addCommandResponseSafe(EditProjectCustomFields_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectCustomFields_HtmlTemplateComponent.this));
          return;
        }
        // Counts the issues holding values for this field. For example, 3 usages produce a browser
        // prompt "Custom field has 3 instances in this project…", and removal then happens only if
        // the user confirms.
        final int usages = QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "ProjectCustomField")).getIssuesWithValues(HtmlComponentUtil.getParameter(0, Entity.class)));
        if (usages > 0) {
          // The generated script calls back through the methodCall_removeCustomField event path
          // and passes the same entity string as __param__field, so the deletion happens in a
          // second request.
          EditProjectCustomFields_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("if (window.confirm(\"Custom field has \" + ");
              builderContext.append(String.valueOf(usages));
              builderContext.append(" + \" instances in this project. All instances will be dropped. Do you want to continue?\")) {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.Event.callMethod(\"");
              // stringLiteral escapes the event path and, below, the entity string so that each
              // can sit inside a JavaScript double-quoted literal.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_removeCustomField")));
              builderContext.append("\", {__param__field: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(HtmlComponentUtil.getParameter(0, Entity.class))));
              builderContext.append("\"});");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("}");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, EditProjectCustomFields_HtmlTemplateComponent.this)));
        } else {
          // With no issue values there is nothing to warn about, so the field is removed
          // immediately without a prompt.
          EditProjectCustomFields_HtmlTemplateComponent.this.removeCustomField(HtmlComponentUtil.getParameter(0, Entity.class));
        }
      }
    }));
    // Opens the "apcfd" child dialog with the project, the clicked field and the refresh callback
    // from onSubmit. The child must already be registered, which renderTemplate and
    // doBuildComponentTree ensure.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ProjectCustomFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProjectCustomFields_HtmlTemplateComponent.this).get("apcfd")).showDlg((Entity) EditProjectCustomFields_HtmlTemplateComponent.this.getTemplateParameters().get("p"), HtmlComponentUtil.getParameter(0, Entity.class), EditProjectCustomFields_HtmlTemplateComponent.this.onSubmit());
      }
    }));
    // Method-call handlers expose the private methods under event paths, so client script can
    // invoke them by name.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_isOdd")) {
      public void handle() {
        EditProjectCustomFields_HtmlTemplateComponent.this.isOdd();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_addCustomField")) {
      public void handle() {
        EditProjectCustomFields_HtmlTemplateComponent.this.addCustomField();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onSubmit")) {
      public void handle() {
        EditProjectCustomFields_HtmlTemplateComponent.this.onSubmit();
      }
    });
    // The entity arrives as the __param__field event parameter written by the confirm script.
    // removeCustomField rechecks that it still belongs to the project.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_removeCustomField")) {
      public void handle() {
        EditProjectCustomFields_HtmlTemplateComponent.this.removeCustomField(ControllerOperations.getEventParameter("__param__field", Entity.class));
      }
    });
  }

  /**
   * Each action method below checks this executor's session to decide whether it must open its own
   * transaction.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Starting at true makes the first row unstriped. The first isOdd call flips the flag to false,
   * the second to true ("odd" class), the third to false, and so on.
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an "id" parameter, defaulting to the labeled name of
    // "projectCutomFields". It is recorded as the refresh target, so HtmlTemplate.refresh replaces
    // this outer div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields")});
    setRefreshElementId(id);
    // When tryRenderHidden handles the render, nothing below is written, including the child
    // dialog.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectCutomFields"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Emptiness is tested on the project's "fields" association typed as ProjectCustomField; the
    // same association feeds the table below.
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "fields")))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Project has no custom fields. ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFirstCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFirstCustomField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Attach existing custom field</a>");
      builderContext.appendNewLine();
      // The "Create new custom field" link, pointing to the CustomFieldsConfiguration template,
      // appears only for users holding ADMIN_APP or CREATE_PROJECT permission.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("or");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "")));
        builderContext.append("\">Create new custom field</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomField"))));
      builderContext.append("\"");
      builderContext.append(" class=\"actionUnderTable\"");
      builderContext.append(" href=\"javascript:void(0)\">Attach custom field</a>");
      builderContext.appendNewLine();
      // Same permission test as in the empty branch, so both states offer the create link to the
      // same users.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("or");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "")));
        builderContext.append("\">Create new custom field</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Column layout: the first two columns share the default width and the actions column is
      // fixed at 25%.
      builderContext.append("<col span=\"2\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"25%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Custom Field Name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Custom Field Type</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // Rows iterate the project's fields ordered by a comparator over each field's prototype
      // name.
      for (final Entity cf : SortOperations.sort("CustomFieldPrototype", "name", "ProjectCustomField", "prototype", new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), "fields")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "prototype"), "name", String.class, null);
        }
      }), false)) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd is called on the current component and changes its "odd" variable on every call,
        // so it must run exactly once per row to keep the striping alternating.
        if (((EditProjectCustomFields_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The name is HTML-escaped before output, like every entity-derived value in this
        // template.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cf, "prototype"), "name", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The type cell shows the prototype's type name and, for EnumProjectCustomField rows,
        // appends " with " and the bundle name. When the prototype has no type it falls back to
        // the prototype's jiraId.
        if (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")) != null) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "CustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")).getName()));
          builderContext.appendNewLine();
          if (DnqUtils._instanceOf(cf, "EnumProjectCustomField")) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(" with " + (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(cf, "EnumProjectCustomField"), "bundle"), "name", String.class, null)));
            builderContext.appendNewLine();
          }
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cf, "prototype"), "jiraId", String.class, null)));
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
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 carries the row entity's string form; the handlers read it back through
        // HtmlComponentUtil.getParameter(0, Entity.class).
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing cf to checkId ties the id to the row entity, which keeps the Edit and Remove ids
        // distinct across rows.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), cf)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Edit</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("|");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(cf)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), cf)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Remove from project</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Appends an empty string, so each row is followed only by an indented blank line.
        builderContext.append("");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    {
      // Reuses the previous "apcfd" child when one exists, otherwise creates a new dialog
      // component. Either way it receives an empty parameter map.
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "apcfd";
        templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (templateComponent == null) {
          templateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          templateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        templateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent();
        templateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "apcfd" and registration with the parent are what let the edit and attach
      // handlers fetch this dialog from getChildrenTemplateComponents.
      templateComponent.setRefName("apcfd");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }
      new AbstractWrapper(templateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The dialog is rendered inside jt-panel-content, before the two closing div tags below.
      buildTemplateComponent(templateComponent, builderContext);
    }
    // These two decreases balance the increases made after opening the outer div and the content
    // div.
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
   * Builds the same "apcfd" child into the component tree through buildComponentTree rather than
   * rendering it. Old children are reused and registered under the current component.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent templateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "apcfd";
        templateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (templateComponent != null) {
          templateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          templateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      } else {
        // Without a current component, the dialog is built standalone under its own default name
        // and is not attached to any parent.
        templateComponent = new ProjectCustomFieldDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(templateComponent, builderContext);
    }
  }

  /**
   * The template has no form inputs, so there are no bindings to populate.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  // Flips the row parity flag and returns its new value.
  private boolean isOdd() {
    // Shared transaction pattern: the executor is used only when the thread has no session or a
    // session other than the executor's. In that case the work runs between prolog/start and
    // epilog, and a failure goes to handleException followed by DoNothingException. Inside an
    // existing session, exceptions propagate, with checked ones wrapped in RuntimeException.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Unboxing relies on initTemplateVariables having stored a Boolean under "odd" before the
      // first row is written.
      getTemplateVariables().put("odd", !(Boolean) getTemplateVariables().get("odd"));
      return (Boolean) getTemplateVariables().get("odd");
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
   * Opens the "apcfd" dialog for the project with a null field, unlike the edit handler, which
   * passes the clicked field. onSubmit supplies the refresh callback.
   */
  private void addCustomField() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((ProjectCustomFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditProjectCustomFields_HtmlTemplateComponent.this).get("apcfd")).showDlg((Entity) EditProjectCustomFields_HtmlTemplateComponent.this.getTemplateParameters().get("p"), null, onSubmit());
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
   * Returns a callback instead of refreshing immediately; the dialog decides when to invoke it.
   * The transaction wrapper covers only creating the closure, not its later invocation.
   */
  public _FunctionTypes._void_P0_E0 onSubmit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // addCommandResponseSafe queues a refresh of this component, which re-renders the
          // element registered through setRefreshElementId.
          Widget.addCommandResponseSafe(EditProjectCustomFields_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectCustomFields_HtmlTemplateComponent.this));
        }
      };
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
   * Entry point both for direct removal and for the confirmed removal from the browser script.
   */
  public void removeCustomField(final Entity field) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A null field, or one that is not among the project's fields, only triggers a refresh.
      // Nothing is deleted.
      if (!isProjectField(field)) {
        Widget.addCommandResponseSafe(EditProjectCustomFields_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectCustomFields_HtmlTemplateComponent.this));
        return;
      }
      ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).clearValuesSafe(field);
      EntityOperations.remove(field);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(EditProjectCustomFields_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditProjectCustomFields_HtmlTemplateComponent.this));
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
   * Linear scan of the project's "fields" using EntityOperations.equals; returns false for null or
   * for a field from another project.
   */
  private boolean isProjectField(Entity field) {
    if (field == null) {
      return false;
    }
    for (Entity projectField : AssociationSemantics.getToMany((Entity) getTemplateParameters().get("p"), "fields")) {
      if (EntityOperations.equals(projectField, field)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Static factory: under a current component it reuses the old child named templateName or
   * creates one. With no current component it creates a standalone instance named
   * "EditProjectCustomFields" and ignores templateName. The given parameters are set in every
   * case, replacing those of a reused component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditProjectCustomFields_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditProjectCustomFields_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
