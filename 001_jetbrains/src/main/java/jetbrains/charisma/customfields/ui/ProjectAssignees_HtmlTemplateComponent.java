/*
 * Builds a project's assignee settings panel from the project passed as template parameter "p".
 * onEnter finds the project's custom field with the configured assignee name and keeps it only if
 * its type is a user type. Rendering then shows either a note that the field is missing, or a
 * bundle usage note plus an editor chosen by the bundle; an extra note appears when the field is
 * missing or its bundle is empty. A click handler on the usage note copies the bundle for this
 * project and starts a job to swap it in, and an entity listener refreshes the panel when the
 * field's bundle changes.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectAssignees_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only in onEnter. It is null when the project has no field with the assignee name, or when
   * that field's prototype type is not a UserFieldType. Every rendering branch and listener
   * registration depends on whether it is null.
   */
  private Entity assigneeField;
  /**
   * Created only when assigneeField is non-null, so it stays null otherwise; removeListener relies
   * on that null check.
   */
  private IEntityListener<Entity> fieldListener;

  /**
   * All constructors only forward to TemplateComponent; those without a parent or controller pass
   * null in its place.
   */
  public ProjectAssignees_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectAssignees_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectAssignees_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectAssignees_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The parameter-only and no-argument forms use the fixed template name "ProjectAssignees".
   */
  public ProjectAssignees_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectAssignees", templateParameters);
  }

  public ProjectAssignees_HtmlTemplateComponent() {
    super(null, null, "ProjectAssignees");
  }

  /**
   * Registers a single handler, bound to the click event of the "createCopy" widget inside the
   * child referenced as "BundleContentUsageNote". The lookup only finds that widget because
   * rendering and doBuildComponentTree give the usage note exactly that ref name.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "BundleContentUsageNote").getWidget("createCopy").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The project name is the {0} argument of the localized title; a project without a name
        // falls back to IssueFolderImpl.getNullName().
        final String dialogTitle = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectAssignees_TemplateController.Create_assignee_bundle_copy_for_project_{0}", new Object[]{(String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("p"), "name", String.class, IssueFolderImpl.getNullName())}) + (String) PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("p"), "name", String.class, IssueFolderImpl.getNullName());
        // The bundle to copy is the one currently bound to assigneeField. The usage note that
        // fires this event is only built when assigneeField is non-null, so the field is set
        // whenever the handler can run.
        final Entity baseBundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField);
        // The copy's name is computed from the project and the base bundle before the dialog
        // opens, so the copy callback below uses a fixed name.
        final String newBundleName = UniqueBundleNameUtil.generateUniqueBundleName((Entity) getTemplateParameters().get("p"), null, baseBundle);
        // The project is captured in a final local so the deferred job and its description use the
        // project seen at click time.
        final Entity projectToCopyBundleFor = (Entity) getTemplateParameters().get("p");
        ((EditBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((BundleContentUsageNote_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectAssignees_HtmlTemplateComponent.this).get("BundleContentUsageNote"))).get("EditBundleDialog")).showDlg(dialogTitle, null, new _FunctionTypes._return_P0_E0<Entity>() {
          // First dialog callback: supplies the bundle to edit by creating a copy of the base
          // bundle under the generated name.
          public Entity invoke() {
            return ((BundleImpl) DnqUtils.getPersistentClassInstance(baseBundle, "Bundle")).createCopy(newBundleName, baseBundle);
          }
        }, new _FunctionTypes._void_P1_E0<Entity>() {
          // Second dialog callback: receives the copy and hands the swap to the user action job
          // container instead of doing it in the current request.
          public void invoke(final Entity newBundle) {
            ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
              // The job body opens its own transaction with _Txn.run before calling
              // replaceWithCopy, which replaces the base bundle with the new copy for the captured
              // project.
              public void run() {
                _Txn.run(new _FunctionTypes._void_P0_E0() {
                  public void invoke() {
                    ((BundleImpl) DnqUtils.getPersistentClassInstance(baseBundle, "Bundle")).replaceWithCopy(projectToCopyBundleFor, newBundle, baseBundle);
                  }
                });
              }
            }, "Clone bundle " + (String) PrimitiveAssociationSemantics.get(baseBundle, "name", String.class, null) + " for project " + (String) PrimitiveAssociationSemantics.get(projectToCopyBundleFor, "name", String.class, IssueFolderImpl.getNullName()), newBundle);
            // Both responses are queued on this component right after the job is handed over: a
            // refresh of the panel and an info message that value migration is in progress and may
            // take time.
            Widget.addCommandResponseSafe(ProjectAssignees_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectAssignees_HtmlTemplateComponent.this));
            Widget.addCommandResponseSafe(ProjectAssignees_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(ProjectAssignees_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectAssignees_TemplateController.New_copy_of_assignee_is_created_for_your_project_Now_value_migration_is_in_process_It_may_take_some_time", new Object[]{})));
          }
        });
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Enablement guard for the click handler: it runs only when the current user may perform
      // UPDATE on the project.
      public Boolean invoke() {
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("p"), "Project")).isAccessible(Operation.UPDATE, (Entity) getTemplateParameters().get("p"));
      }
    }));
  }

  /**
   * Must run before rendering or tree building, since both read assigneeField to choose their
   * children.
   */
  protected void onEnter() {
    String assigneeFieldName = getAssigneeFieldName();
    // Looks the field up by name on the project in "p"; a project with no field of that name
    // yields null here.
    Entity field = ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("p"), "Project")).getProjectCustomField(assigneeFieldName, (Entity) getTemplateParameters().get("p"));
    if (EntityOperations.equals(field, null)) {
      field = ((ProjectImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("p"), "Project")).getProjectCustomField(assigneeFieldName, (Entity) getTemplateParameters().get("p"));
    }
    // The field is kept only if its prototype's type is a UserFieldType. For example, a field with
    // the assignee name but another type leaves assigneeField null, and the panel then shows the
    // note that no user-type field exists.
    assigneeField = (!(EntityOperations.equals(field, null)) && ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(field, "prototype")) instanceof UserFieldType) ? field : null;
    // Called after assigneeField is assigned, because addListener only registers when that field
    // is non-null.
    addListener();
  }

  protected void onDestroy() {
    // Listener removal sits in try so super.onDestroy still runs if removal throws.
    try {
      removeListener();
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of "pa" unless an "id" parameter
    // overrides it.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pa"));
    // Registering this id lets a later refresh replace this outer div.
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, nothing else is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path of "pa" so client code can map the element back to
    // this component.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pa"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pa"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // AssigneeNote appears when the field is missing or its bundle has no entries. With an
    // existing but empty bundle, both this note and the usage note with the editor are rendered.
    if (EntityOperations.equals(assigneeField, null) || ((BundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "Bundle")).isEmpty(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField))) {
      TemplateComponent childTemplateComponent = null;
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "AssigneeNote";
        // A child from the previous render is reused by name and given fresh parameters, so it
        // keeps its state across refreshes; a new one is created only the first time.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AssigneeNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the note is built detached, with no controller, parent or
        // name.
        childTemplateComponent = new AssigneeNote_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("AssigneeNote");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      // The delimiter separates the note from whatever follows in the panel.
      builderContext.append("<div class=\"block-delimiter\"></div>");
      builderContext.appendNewLine();
    }
    // With no user-type assignee field, an info note explains that the field was deleted, renamed
    // or detached.
    if (EntityOperations.equals(assigneeField, null)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"infoNote\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectAssignees.There_is_no_{assignee}_field_of_type_user_in_this_project_It_must_have_been_deleted_renamed_or_detached", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          builderContext.append(HtmlStringUtil.html(((ProjectAssignees_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAssigneeFieldName()));
          builderContext.append("</span>");
        }
      }});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      TemplateComponent childTemplateComponent = null;
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // The usage note receives the field's bundle, the project and a showUsagesThreshhold of 1.
      childTemplateParameters.put("bundle", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
      childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("showUsagesThreshhold", 1);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "BundleContentUsageNote";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("BundleContentUsageNote");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      {
        TemplateComponent childTemplateComponent1 = null;
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        childTemplateParameters1.put("bundle", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        // The editor's template name comes from the bundle's getEditor, so which component edits
        // the bundle depends on the bundle itself and is created by name.
        String childTemplateName = ((BundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "Bundle")).getEditor(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
        if (currentTemplateComponent2 != null) {
          String childTemplateRefName = "assigneesPanel";
          // The editor is reused by the ref name "assigneesPanel" rather than its template name,
          // so a bundle whose editor differs can still hit the old child.
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent2, childTemplateRefName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = TemplateComponent.create(childTemplateName);
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        // Script dependencies are added by template name because the editor type is only known at
        // render time.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent1.setRefName("assigneesPanel");
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      }
    }
    // Closes the content div and then the outer panel div, undoing the two increaseIndent calls
    // made when they were opened.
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
   * Builds the same children as renderTemplate, under the same conditions and names, but emits no
   * markup. The two must stay in step so event wiring such as the createCopy lookup finds the same
   * children.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (EntityOperations.equals(assigneeField, null) || ((BundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "Bundle")).isEmpty(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField))) {
      {
        TemplateComponent childTemplateComponent = null;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "AssigneeNote";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new AssigneeNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // Without a current component the single-argument constructor is used, which gives the
          // note its default template name.
          childTemplateComponent = new AssigneeNote_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    // Mirrors the non-null branch of renderTemplate: the usage note and the bundle editor are
    // built only when the field exists.
    if (!(EntityOperations.equals(assigneeField, null))) {
      TemplateComponent childTemplateComponent = null;
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("bundle", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
      childTemplateParameters.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("showUsagesThreshhold", 1);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "BundleContentUsageNote";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new BundleContentUsageNote_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      {
        TemplateComponent childTemplateComponent1 = null;
        Map<String, Object> childTemplateParameters1 = new StringHashMap();
        childTemplateParameters1.put("project", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
        childTemplateParameters1.put("bundle", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        // Same editor lookup as in rendering, so the tree holds the same dynamic component type
        // that rendering will draw.
        String childTemplateName = ((BundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "Bundle")).getEditor(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField));
        if (currentTemplateComponent1 != null) {
          String childTemplateRefName = "assigneesPanel";
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = TemplateComponent.create(childTemplateName, currentTemplateComponent1, childTemplateRefName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = TemplateComponent.create(childTemplateName);
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("assigneesPanel");
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }
  }

  private void addListener() {
    // Registers nothing when no user-type field was found, which leaves fieldListener null.
    if (!(EntityOperations.equals(assigneeField, null))) {
      fieldListener = new EntityAdapter<Entity>() {
        public void updatedAsync(Entity old, final Entity current) {
          super.updatedAsync(old, current);

          // Only a change in which bundle the field points to causes a refresh; other updates to
          // the field are ignored. The bundle is read from the old and new entity states and
          // compared.
          if (!(EntityOperations.equals(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(current, "ProjectCustomField")).getBundle(current), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(old, "ProjectCustomField")).getBundle(old)))) {
            Widget.addCommandResponseSafe(ProjectAssignees_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectAssignees_HtmlTemplateComponent.this));
          }
        }
      };
      // The listener is attached to the field entity itself, so it follows changes to that field's
      // settings rather than to the project.
      EventsMultiplexer.getInstance().addListener(assigneeField, fieldListener);
    }
  }

  private void removeListener() {
    // The null check covers components whose onEnter found no field and therefore never registered
    // a listener.
    if (fieldListener != null) {
      EventsMultiplexer.removeListenerSafe(assigneeField, fieldListener);
    }
  }

  private String getAssigneeFieldName() {
    // The field name comes from the "issueAssignee" bean. onEnter uses it for the lookup and the
    // missing-field note uses it for display, so both always agree.
    return ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFieldName();
  }

}
