/*
 * Drives the page for creating a project: it renders an admin breadcrumb and an EditProjectMain
 * child form, and handles that form's save and cancel clicks. On save, the handler reads each
 * input through the child's widgets, highlights each invalid field it finds, and only when all of
 * them pass does it build a Project entity, flush the transient session and redirect to the
 * EditProject page. The smtpFromWrapper field is created in onEnter and is shared state that the
 * save handler parses into and reads from, so onEnter must have run before a save click arrives.
 * Both the save handler's guard and doHasAccess require the current user to hold CREATE_PROJECT
 * permission.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import javax.mail.internet.ParseException;

import jetbrains.charisma.installation.SingleSmtpAdressWrapper;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.ProjectTab;
import jetbrains.charisma.plugins.ProjectTabs;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CreateProject_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Holds the parsed sender address and personal name for outgoing mail. onEnter creates it; the
   * save handler either fills it via parse or resets it via update(null, null), then copies its
   * address and personal name onto the new project.
   */
  private SingleSmtpAdressWrapper smtpFromWrapper;

  /**
   * Child-of-parent form with explicit parameters and no action controller; the overloads below
   * differ only in which of controller, parent, name and parameters they pass to
   * TemplateComponent.
   */
  public CreateProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CreateProject_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CreateProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CreateProject_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Top-level use with no controller or parent, fixing the template name to "CreateProject".
   */
  public CreateProject_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateProject", templateParameters);
  }
  public CreateProject_RootHtmlTemplateComponent() {
    super(null, null, "CreateProject");
  }

  /**
   * Registers two handlers, both keyed by click event names taken from widgets of the
   * "EditProjectMain" child, so that child must exist under this component for the event names to
   * resolve.
   */
  protected void initEventHandlers() {

    // The save handler; its second argument is the guard that TemplateEventHandler is given
    // alongside the action, here the CREATE_PROJECT permission check.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("saveProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Set by each failing check instead of returning at once, so that one click highlights
        // every bad field among name, ID, issue number and lead.
        boolean wasErrors = false;
        // Each input is looked up on the EditProjectMain child by its widget id and converted to
        // the requested type by getLabeledInputValue.
        String projectName = (String) ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("projectName", new Object[0])).getWidgetId(), String.class);
        // Null and the empty string are treated alike as a missing name.
        if (projectName == null || projectName.length() == 0) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("projectName", new Object[0])), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("projectName", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject_RootTemplateController.Project_name_can_t_be_empty", new Object[0])));
          wasErrors = true;
        }

        // The short name is the project ID; it is later read back from the entity to build the
        // redirect URL.
        String shortName = (String) ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName", new Object[0])).getWidgetId(), String.class);
        if (shortName == null ||
            shortName.length() == 0) {

          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName", new Object[0])), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject.Project_name_can_t_be_empty", new Object[0])));
          wasErrors = true;
        } else {
          // Dash is tested first, so an ID holding both characters gets only the dash message:
          // "a-b" and "a-b/c" show the dash error, "a/b" shows the slash error.
          final boolean dash = shortName.indexOf("-") >= 0;
          if (dash || shortName.indexOf("/") != -1) {
            if (dash) {
              Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName", new Object[0])), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject_RootTemplateController.Dash_is_not_allowed_in_project_ID", new Object[0])));
            } else {
              Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName", new Object[0])), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("shortName", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject_RootTemplateController.Slash_is_not_allowed_in_project_ID", new Object[0])));
            }
            wasErrors = true;
          }
        }

        // Starts at 0 so the variable is assigned even when parsing fails; the value is only used
        // after all checks have passed.
        long firstIssueNumber = 0;
        try {
          // Long.parseLong throws NumberFormatException for null, empty or non-numeric text, which
          // the catch below turns into a field highlight.
          firstIssueNumber = Long.parseLong((String) ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("nextIssueNumber", new Object[0])).getWidgetId(), String.class));
          // Values below 1 are routed into the same catch so that "0" and "-5" get the same
          // message as "abc"; "12" passes.
          if (firstIssueNumber < 1) {
            throw new NumberFormatException();
          }
        } catch (NumberFormatException e) {
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("nextIssueNumber", new Object[0])), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("nextIssueNumber", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject_RootTemplateController.Next_issue_number_should_be_a_positive_integer", new Object[0])));
          wasErrors = true;
        }

        // The lead combo box yields an entity, or nothing when no user is chosen.
        jetbrains.exodus.entitystore.Entity leader = (jetbrains.exodus.entitystore.Entity) ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("projectLead", new Object[0])).getWidgetId(), jetbrains.exodus.entitystore.Entity.class);
        // EntityOperations.equals is used for the null test so the comparison goes through the
        // entity layer rather than plain reference equality.
        if (EntityOperations.equals(leader, null)) {
          // Lead errors are highlighted with HtmlComboBoxComponent, unlike the text-field
          // highlights used for the other inputs.
          Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("projectLead", new Object[0])), HtmlComboBoxComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("projectLead", new Object[0])).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject_RootTemplateController.Select_project_lead", new Object[0])));
          wasErrors = true;
        }

        // Stops before any entity is created, so a failed validation leaves nothing to revert.
        if (wasErrors) {
          return;
        }

        // The sender address is optional and checked only after the other fields pass; a parse
        // failure shows the parser's own message and returns immediately.
        final String email = (String) ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("smtpFrom", new Object[0])).getWidgetId(), String.class);
        if (email != null && email.length() > 0) {
          try {
            // On success the wrapper holds the parsed address and personal name that are copied
            // onto the project below.
            smtpFromWrapper.parse(email);
          } catch (ParseException e) {
            Widget.addCommandResponseSafe(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("smtpFrom", new Object[0])), HtmlTextComponent.highlight(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("smtpFrom", new Object[0])).getWidgetId(), e.getMessage()));
            return;
          }
        } else {
          // An empty field resets the wrapper so a value parsed on an earlier click is not carried
          // into this project.
          smtpFromWrapper.update(null, null);
        }

        // Creates the project entity in the current transient session; it stays unsaved until the
        // flush below.
        Entity p = ProjectImpl.constructor(projectName, shortName);

        // Leader is a directed to-one link to the user entity chosen above.
        DirectedAssociationSemantics.setToOne(p, "leader", leader);

        // The description is stored as given, including null or empty, with no validation.
        PrimitiveAssociationSemantics.set(p, "description", (java.lang.Comparable) ControllerOperations.getLabeledInputValue(((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).getWidget(ParameterUtil.getParameterString("projectDescr", new Object[0])).getWidgetId(), java.lang.String.class), java.lang.String.class);

        // Address and personal name come from the wrapper as left by parse or update(null, null)
        // above.
        PrimitiveAssociationSemantics.set(p, "fromEmail", smtpFromWrapper.getAddress(), String.class);
        PrimitiveAssociationSemantics.set(p, "fromPersonal", smtpFromWrapper.getPersonal(), String.class);

        // Flush runs before setNextIssueNumber and before the redirect, so a constraint failure
        // skips both and lands in the catch.
        try {
          // Writes the new entity and its fields; constraint violations raised here are caught
          // below as ConstraintsValidationException.
          DnqUtils.getCurrentTransientSession().flush();
          ((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).setNextIssueNumber(firstIssueNumber - 1, p);
          // Passes one less than the entered value, e.g. 100 becomes 99. The redirect then goes to
          // EditProject for the new short name with isNew=true, plus a "#project-tab=" fragment
          // naming the id of the first registered project tab that asks for a redirect after
          // project creation.
          Widget.addCommandResponseSafe(CreateProject_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(CreateProject_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[]{new QueryParameter("shortName", PrimitiveAssociationSemantics.get(p, "shortName", java.lang.String.class, null), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("isNew", true, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))}) + "#project-tab=" + ((ProjectTab) ListSequence.fromList(((ProjectTabs) ServiceLocator.getBean("projectTabs")).getTabs()).findFirst(new IWhereFilter<ProjectTab>() {
            public boolean accept(ProjectTab it) {
              // The first tab in getTabs order with this flag set wins; later tabs with the flag
              // are ignored.
              return it.getRedirectAfterProjectCreation();
            }
          })).getId()));
        } catch (ConstraintsValidationException e) {
          ((EditProjectMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(CreateProject_RootHtmlTemplateComponent.this).get("EditProjectMain")).decodeSaveProjectExeption(p, e);
          // Discards the unsaved changes in the session, including the project created above,
          // after the child form has turned the constraint errors into messages.
          DnqUtils.getCurrentTransientSession().revert();
        }
      }
    }, new _FunctionTypes._return_P0_E0<java.lang.Boolean>() {
      public java.lang.Boolean invoke() {
        // Same CREATE_PROJECT check as doHasAccess, applied to the save event so it is checked for
        // the click as well as for the page.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident());
      }
    }));

    // Cancel makes no entity changes and only redirects to the Projects page.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "EditProjectMain").getWidget("cancelProject").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(CreateProject_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(CreateProject_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[]{})));
      }
    }));
  }

  /**
   * Sets the page title from a localized pattern whose arguments are the builder context and the
   * application name passed through HtmlStringUtil.html.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject.Create_New_Project_|_{0}", new Object[]{builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())}));
  }

  /**
   * The page is shown only to users holding CREATE_PROJECT, checked against the current resident
   * user.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident());
  }

  /**
   * Gives each entry to the page a fresh wrapper, so sender values parsed on a previous visit are
   * not reused.
   */
  protected void onEnter() {
    smtpFromWrapper = new SingleSmtpAdressWrapper();
  }

  /**
   * Renders two children in order, breadcrumb then edit form; for each, a child kept from the
   * previous build is reused with new parameters, otherwise a new one is created.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // AdminBreadcrumb

    Map<String, Object> breadcrumbParameters = new StringHashMap();
    // Two crumbs: a localized "Projects" label linked to the Projects page, then a localized
    // "Create New Project" label with no link, marking the current page.
    breadcrumbParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject.Projects", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[]{})}, {((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject.Create_New_Project", new Object[]{builderContext})}}));
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent breadcrumbComponent;
    if (parentComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      breadcrumbComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (breadcrumbComponent == null) {
        breadcrumbComponent = new AdminBreadcrumb_HtmlTemplateComponent(parentComponent, childTemplateName, breadcrumbParameters);
      } else {
        breadcrumbComponent.setTemplateParameters(breadcrumbParameters);
      }
    } else {
      // With no current component the breadcrumb is built as a detached instance and is not
      // registered as a child.
      breadcrumbComponent = new AdminBreadcrumb_HtmlTemplateComponent(null, null, null, breadcrumbParameters);
    }
    // The ref name lets later lookups by name, such as
    // getChildrenTemplateComponents(...).get(...), find this child.
    breadcrumbComponent.setRefName("AdminBreadcrumb");
    TemplateComponent parentOfBreadcrumb = builderContext.getCurrentTemplateComponent();
    if (parentOfBreadcrumb != null) {
      // Registering under the template name keeps the child available to
      // getOldChildTemplateComponent on the next build.
      parentOfBreadcrumb.addChildTemplateComponent(breadcrumbComponent.getTemplateName(), breadcrumbComponent);
    }
    TemplateComponent.buildTemplateComponent(breadcrumbComponent, builderContext);

    // EditProjectMain

    Map<String, Object> editParameters = new StringHashMap();
    // "p" is put as null, so the edit form receives no project entity here, unlike when it is
    // given an existing project.
    editParameters.put("p", null);
    TemplateComponent editParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent editComponent;
    if (editParent != null) {
      String childTemplateName = "EditProjectMain";
      editComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (editComponent == null) {
        editComponent = new EditProjectMain_HtmlTemplateComponent(editParent, childTemplateName, editParameters);
      } else {
        editComponent.setTemplateParameters(editParameters);
      }
    } else {
      editComponent = new EditProjectMain_HtmlTemplateComponent(null, null, null, editParameters);
    }
    // The event handlers and the save handler find this child under the name "EditProjectMain", so
    // the ref name must stay in step with those lookups.
    editComponent.setRefName("EditProjectMain");
    TemplateComponent editParentForAdd = builderContext.getCurrentTemplateComponent();
    if (editParentForAdd != null) {
      editParentForAdd.addChildTemplateComponent(editComponent.getTemplateName(), editComponent);
    }
    // Renders the form into the same builder context right after the breadcrumb, which fixes their
    // order on the page.
    TemplateComponent.buildTemplateComponent(editComponent, builderContext);

  }

  /**
   * Builds the same two children as renderTemplate, with the same reuse-or-create rule, but calls
   * buildComponentTree so the tree is set up without rendering.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // AdminBreadcrumb

    Map<String, Object> breadcrumbParameters = new StringHashMap();
    breadcrumbParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject.Projects", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[]{})}, {((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CreateProject.Create_New_Project", new Object[]{builderContext})}}));
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent breadcrumbComponent;
    if (parentComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      breadcrumbComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (breadcrumbComponent != null) {
        breadcrumbComponent.setTemplateParameters(breadcrumbParameters);
      } else {
        breadcrumbComponent = new AdminBreadcrumb_HtmlTemplateComponent(parentComponent, childTemplateName, breadcrumbParameters);
      }
      // Here the child is added straight to the parent found above instead of being looked up
      // again from the context.
      parentComponent.addChildTemplateComponent(breadcrumbComponent.getTemplateName(), breadcrumbComponent);
    } else {
      // Detached case uses the parameters-only constructor, unlike renderTemplate's four-argument
      // call.
      breadcrumbComponent = new AdminBreadcrumb_HtmlTemplateComponent(breadcrumbParameters);
    }
    TemplateComponent.buildComponentTree(breadcrumbComponent, builderContext);

    // EditProjectMain

    Map<String, Object> editParameters = new StringHashMap();
    // As in renderTemplate, the form gets null for "p".
    editParameters.put("p", null);
    TemplateComponent editParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent editComponent;
    if (editParent != null) {
      String childTemplateName = "EditProjectMain";
      editComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (editComponent != null) {
        editComponent.setTemplateParameters(editParameters);
      } else {
        editComponent = new EditProjectMain_HtmlTemplateComponent(editParent, childTemplateName, editParameters);
      }
      editParent.addChildTemplateComponent(editComponent.getTemplateName(), editComponent);
    } else {
      editComponent = new EditProjectMain_HtmlTemplateComponent(editParameters);
    }
    // Builds the edit form's subtree after the breadcrumb's, matching the order used when
    // rendering.
    TemplateComponent.buildComponentTree(editComponent, builderContext);

  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    final TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      return rootMap;
    }

    return super.initTemplateParameters();
  }

}
