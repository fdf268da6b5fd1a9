/*
 * Renders a builds panel for the project entity given as template parameter "p", and handles the
 * actions on it. onEnter stores in "editable" whether the user may update that project. That flag
 * decides whether the create, edit and delete links, the extra table column and the
 * EditBuildDialog child are produced, and delete checks it again. Rendering lists the builds
 * sorted by assemble date, calling isOdd once per row for striping. Actions open the child dialog
 * or delete a build, then queue a refresh of this component.
 */
package jetbrains.charisma.smartadmin.project2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.customfields.predefined.IssueBuildSuppliedField;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.customfields.complex.build.BuildDecorator;
import jetbrains.charisma.customfields.complex.build.BuildDecorators;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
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

/**
 * State lives in the inherited template variables "editable" (a Boolean set in onEnter) and "odd"
 * (the row-stripe toggle, set to true in initTemplateVariables). The inherited executor is set in
 * createExecutor and read by all four public instance methods.
 */
public class ProjectBuilds_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in what they hand to the superclass: a parent component, an
   * action controller, both, or neither, with null passed for each absent one.
   */
  public ProjectBuilds_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectBuilds_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectBuilds_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectBuilds_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit template name the component registers as "ProjectBuilds"; the root case of
   * getTemplateComponent goes through the no-argument form below.
   */
  public ProjectBuilds_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectBuilds", templateParameters);
  }

  public ProjectBuilds_HtmlTemplateComponent() {
    super(null, null, "ProjectBuilds");
  }

  /**
   * Click events are bound by widget name, which must match the names given to getRefPath and
   * getFullLabeledInputName in renderTemplate. Each action is paired with a closure reading
   * "editable", the same flag that decides whether the widget is rendered at all.
   */
  @Override()
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("createNewBuild").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ProjectBuilds_HtmlTemplateComponent.this.newVersion();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return ((Boolean) ProjectBuilds_HtmlTemplateComponent.this.getTemplateVariables().get("editable"));
      }
    }));
    // The second create link is rendered only when builds exist, under its own widget name, so it
    // needs its own handler; both create links run newVersion.
    addEventHandler(new TemplateEventHandler(getWidget("createNewBuilds2").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ProjectBuilds_HtmlTemplateComponent.this.newVersion();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return ((Boolean) ProjectBuilds_HtmlTemplateComponent.this.getTemplateVariables().get("editable"));
      }
    }));
    // Parameter 0 is the build that renderTemplate wrote into the link's p0 attribute through
    // typeConvertManager.toString. The dialog gets that build and null, the reverse of newVersion,
    // which passes null and the project.
    addEventHandler(new TemplateEventHandler(getWidget("edit").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ((EditBuildDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectBuilds_HtmlTemplateComponent.this).get("EditBuildDialog")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return ((Boolean) ProjectBuilds_HtmlTemplateComponent.this.getTemplateVariables().get("editable"));
      }
    }));

    // Delete takes its build the same way, from the p0 attribute of the row's Delete link.
    addEventHandler(new TemplateEventHandler(getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ProjectBuilds_HtmlTemplateComponent.this.delete(HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return ((Boolean) ProjectBuilds_HtmlTemplateComponent.this.getTemplateVariables().get("editable"));
      }
    }));
    // The methodCall_ handlers expose the public methods as direct event paths and, unlike the
    // click handlers above, carry no editable closure; delete still checks "editable" itself
    // through UserImpl.checkAccess.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {

      @Override()
      public void handle() {
        ProjectBuilds_HtmlTemplateComponent.this.isOdd();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {

      @Override()
      public void handle() {
        // The build arrives as the event parameter named "__param__v", which matches delete's
        // parameter name v.
        ProjectBuilds_HtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__v", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_createOnBuildSave")) {

      @Override()
      public void handle() {
        ProjectBuilds_HtmlTemplateComponent.this.createOnBuildSave();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newVersion")) {

      @Override()
      public void handle() {
        ProjectBuilds_HtmlTemplateComponent.this.newVersion();
      }
    });
  }

  /**
   * isOdd, delete, createOnBuildSave and newVersion use this executor to open their own
   * transaction when the thread has no session belonging to it.
   */
  @Override()
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  @Override()
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Starting at true makes isOdd's first flip return false, so the first row is unstriped: rows 1,
   * 2 and 3 get class "", "odd" and "".
   */
  @Override()
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  /**
   * The project's persistent class is asked whether UPDATE is allowed on "p". Rendering, the
   * handlers and delete all unbox this value, so it must be stored before they run; a missing
   * entry would throw NullPointerException when cast and unboxed.
   */
  @Override()
  protected void onEnter() {
    getTemplateVariables().put("editable", (((ProjectImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("p")), "Project")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) getTemplateParameters().get("p")))));
  }

  /**
   * Markup is appended in document order, and each increaseIndent is paired with a later
   * decreaseIndent so the output nesting stays balanced. Every branch closes the elements it opens
   * before leaving.
   */
  @Override()
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" template parameter, with the full labeled input name of
    // "projectBuilds" as fallback. It is recorded as the refresh element id before tryRenderHidden
    // may end rendering early.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectBuilds")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectBuilds"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectBuilds"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // getProjectBuilds is called here for the empty check, and again for the total count and the
    // sorted rows, so each is a separate call on the same project.
    if (QueryOperations.isEmpty(IssueBuildService.getProjectBuilds(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Project has no builds. ");
      builderContext.appendNewLine();
      // Only editors get the create link; other users see just the message.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewBuild"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuild"))));
        builderContext.append("\"");
        builderContext.append(" class=\"actionUnderTable\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append("Create new build");
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {

      // With builds present the create link sits above the table under the widget name
      // createNewBuilds2, which has its own click handler.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewBuilds2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewBuilds2"))));
        builderContext.append("\"");
        builderContext.append(" class=\"actionUnderTable\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append("Create new build");
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("<table class=\"table\" style=\"text-align: center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The three base columns are always declared. The 13% column for the delete cell is added
      // only when editable, matching the extra header cell and the per-row delete cell below.
      builderContext.append("<col span=\"3\"/>");
      builderContext.appendNewLine();
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"13%\"/>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(" (");
      // The total comes from the size of the fix-build bundle, not from counting rendered rows.
      builderContext.append(HtmlStringUtil.html(Long.valueOf(QueryOperations.getSize(IssueBuildService.getProjectBuilds(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")))))));
      builderContext.append(" total)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Assemble Date</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Fixed Issues</th>");
      builderContext.appendNewLine();
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // Rows come from SortOperations.sort on type "Build" and property assembleDate, using a
      // comparator over the raw Long from each build. The final false argument is handed to
      // SortOperations as given.
      for (Entity b : SortOperations.sort("Build", "assembleDate", IssueBuildService.getProjectBuilds(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {

        public Comparable select(Entity it) {
          return ((Long) PrimitiveAssociationSemantics.get(it, "assembleDate", null));
        }
      }), false)) {

        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd is called on the current component and flips the shared "odd" variable once per
        // row, so the position of a row alone decides whether it is striped.
        if (((ProjectBuilds_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td align=\"center\"><table><tr><td>");
        // Editors get the name as an edit link that carries the build in p0. Passing b to checkId
        // makes the id distinct per row. Other users get the plain escaped name. A build whose
        // name is null shows the default "Next build".
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), b)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(b, "name", String.class, "Next build"))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(b, "name", String.class, "Next build"))));
          builderContext.appendNewLine();
        }
        builderContext.append("</td><td>");
        // Each decorator's output is appended as returned, without HtmlStringUtil.html, so
        // decorators supply ready markup; their order is the order of getBuildDecorators.
        for (BuildDecorator bd : ((BuildDecorators) ServiceLocator.getBean("buildDecorators")).getBuildDecorators()) {

          builderContext.appendIndent();
          builderContext.append(bd.decorate(b));
          builderContext.appendNewLine();
        }

        builderContext.append("</td></tr></table></td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The assemble date is printed with the "humanDate" formatter from _FormatTables, and the
        // resulting text is HTML-escaped.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(((Long) PrimitiveAssociationSemantics.get(b, "assembleDate", null)), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null)));
        builderContext.appendNewLine();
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
        builderContext.append(" href=\"");
        // The count links to the Issues page for project "p", found by shortName. The query names
        // the build in the fix-build field. The number shown counts the issues with that value.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "shortName", String.class, null)), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", new QueryBuilder().append(((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getFieldName(), ((String) PrimitiveAssociationSemantics.get(b, "name", String.class, null))).toQuery(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        // The fix-build field of "p" is resolved to its ProjectCustomFieldImpl class, whose
        // filterIssues receives b and the same field entity again. The query's size is boxed to
        // Long, escaped and used as the link text.
        builderContext.append(HtmlStringUtil.html(Long.valueOf(QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(IssueBuildService.getFixBuildField(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), false), "ProjectCustomField")).filterIssues(b, IssueBuildService.getFixBuildField(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), false))))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // The delete cell appears only for editors, which keeps each row's cell count equal to the
        // header's: four when editable, three otherwise.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(b))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), b)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append("Delete");
          builderContext.append("</a>");
          builderContext.appendNewLine();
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
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // The dialog child is built inside the panel only for editors. Its onSave parameter is the
    // closure from createOnBuildSave, which queues a refresh of this panel when invoked.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("onSave", ((ProjectBuilds_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnBuildSave());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditBuildDialog";
        // A child left from the previous tree under the name "EditBuildDialog" is reused and only
        // gets the fresh parameters, so the same dialog object carries over between renders.
        // Otherwise a new one is created with this component as parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the dialog is created standalone, given its parameters, and
        // registered nowhere.
        childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditBuildDialog");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering under the template name lets newVersion and the edit handler find the dialog
        // through getChildrenTemplateComponents(...).get("EditBuildDialog").
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // The wrapper is built over the child and not kept; its shouldRenderUnWrapped answers false
      // for every context.
      new AbstractWrapper(childTemplateComponent) {

        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The child renders into the same builderContext, so its markup lands inside the
      // panel-content div before the two closing div tags below.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }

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
   * Repeats the child-dialog setup from renderTemplate, so the dialog also exists in the component
   * tree; both places must use the same name and the same onSave parameter. Without a current
   * component the dialog is built from its parameter constructor and attached to nothing.
   */
  @Override()
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("editable"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("onSave", ((ProjectBuilds_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnBuildSave());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditBuildDialog";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditBuildDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override()
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Flips "odd" and returns the new value, so successive calls give false, true, false after
   * initTemplateVariables. The thread's session is reused when it is the executor's own; otherwise
   * prolog opens one, start begins work and epilog in finally closes it. In its own transaction a
   * failure goes to handleException and surfaces as DoNothingException; inside an outer one it is
   * rethrown, with checked exceptions wrapped in RuntimeException.
   */
  public boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    // A thread session that is not the executor's session does not count, and a fresh one is
    // opened through prolog.
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useTransactionExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // "odd" must hold a Boolean here, because a null would fail on unboxing.
      getTemplateVariables().put("odd", !(((Boolean) getTemplateVariables().get("odd"))));
      return (Boolean) getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Uses the same session and exception pattern as isOdd. UserImpl.checkAccess evaluates the
   * "editable" closure with the given message before anything is removed. Then build v is removed
   * and two responses are queued: an info message with 2000 passed as the showInfoMessage
   * argument, and a refresh of this component.
   */
  public void delete(Entity v) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useTransactionExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

        public Boolean invoke() {
          return ((Boolean) ProjectBuilds_HtmlTemplateComponent.this.getTemplateVariables().get("editable"));
        }
      }, "You have no rights to delete builds.");
      EntityOperations.remove(v);
      // intermediateCommit runs on the current transient session, so the removal is committed
      // before the info and refresh responses are queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Build deleted", 2000));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Builds a callback rather than performing an action. renderTemplate and doBuildComponentTree
   * call it to produce the dialog's onSave parameter, so every call returns a new closure.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnBuildSave() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useTransactionExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {

        // The saved entity s is ignored; any save just queues a refresh of this whole component.
        public void invoke(Entity s) {
          Widget.addCommandResponseSafe(ProjectBuilds_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectBuilds_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Opens the child dialog with null as the build and the project "p" as the second argument. The
   * child must already be registered, which renderTemplate and doBuildComponentTree do only while
   * "editable" is true.
   */
  public void newVersion() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    if (transientSession != null && transientSession == transactionExecutor.getSession()) {
      useTransactionExecutor = false;
    } else {
      transientSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      ((EditBuildDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(ProjectBuilds_HtmlTemplateComponent.this).get("EditBuildDialog")).showDlg(null, ((Entity) getTemplateParameters().get("p")));
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Used while building a parent: an old child of the current component with this name is reused
   * if present, otherwise a new child is created. Parameters are set afterwards in both branches,
   * so a reused instance gets the new ones. With no current component a root instance named
   * "ProjectBuilds" is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ProjectBuilds_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ProjectBuilds_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
