/*
 * Builds the page layout for report pages on top of LayoutTemplate. init derives the page title
 * from the optional report entity r, marks the reports view as current and adds the create-report
 * menu from ReportHeaderCreateMenuTemplate, then passes the builder to the superclass. When
 * rendering, a user without the CREATE_WATCH_FOLDER permission gets a script that replaces the
 * report edit handler with an error message. After that the navigation, the reports sidebar and
 * the inheriting content are included, in that order.
 */
package jetbrains.charisma.smartui.report.templates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.report.ReportsSettigns;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.common.ui.LayoutTemplate;
import jetbrains.youtrack.common.ui.NavigationTemplate;
import jetbrains.youtrack.common.ui.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;

public class ReportLayoutTemplate extends LayoutTemplate {

  /**
   * The report shown on the page, set through ReportLayoutBuilder.r; it stays null when no report
   * was given.
   */
  private Entity r;

  protected ReportLayoutTemplate() {
  }

  protected void init(ReportLayoutBuilder builder) {
    // With a report, the title joins its name, its type display name and the application name,
    // e.g. "Sprint : Matrix Report | App". Without one it is "Reports | " plus the application
    // name. Title, current view and the extra menu item are all set on the builder before
    // super.init receives it.
    builder.title((!(EntityOperations.equals(r, null)) ? PrimitiveAssociationSemantics.get(r, "name", String.class, null) + " : " + ((ReportsSettigns)ServiceLocator.getBean("reportSettingsList")).getByReport(r).getTypeDisplayName() + " | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName() : "Reports | " + ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName())).currentView(View.REPORTS).additionalMenuItem(ReportHeaderCreateMenuTemplate.build(ReportHeaderCreateMenuTemplate.ReportHeaderCreateMenuBuilder.create()));
    super.init(builder);
  }

  private final void doRenderReportLayout(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // users without the permission get an error message instead of the report editor
    if(!(((UserImpl)(UserImpl.class.cast(DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")))).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      // Replaces the global edit handler of the reports client script, so an edit action only adds
      // an error message naming the permission in lower case.
      builderContext.append("reports.ReportsController.GLOBAL_EDIT_HANDLER = function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.ErrorMessage.addMessage(\"You don't have permission to \" + \"");
      builderContext.append(JsStringUtil.stringLiteral((((PermissionImpl)PermissionImpl.class.cast(DnqUtils.getPersistentClassInstance(PermissionImpl.CREATE_WATCH_FOLDER.get(), "Permission"))).getHumanizedName(PermissionImpl.CREATE_WATCH_FOLDER.get()).toLowerCase())));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
    // folder and query come from the inherited layout state. Navigation and sidebar are written
    // before the page content that the inheritor renders.
    BaseTemplate.include(NavigationTemplate.build(NavigationTemplate.NavigationBuilder.create().folder(folder).query(query)), builderContext);
    BaseTemplate.include(ReportsSideBarTemplate.build(ReportsSideBarTemplate.ReportsSideBarBuilder.create()), builderContext);
    BaseTemplate.include(inheritor, builderContext);
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {

      public void render(TemplateBuilderContext builderContextLocal, IRenderable __ignore) {
        doRenderReportLayout(builderContextLocal, callback);
      }
    });
  }

  public static ReportLayoutTemplate build(Builder builder) {
    ReportLayoutTemplate template = (ReportLayoutTemplate)builder.template;
    template.init((ReportLayoutBuilder)builder);
    return template;
  }

  public static class ReportLayoutBuilder extends LayoutBuilder {

    protected ReportLayoutBuilder(ReportLayoutTemplate template) {
      super(template);
    }

    /**
     * Stores the report directly on the template. It must be called before build(), because init
     * reads r to compute the title.
     */
    public ReportLayoutBuilder r(Entity value) {
      ((ReportLayoutTemplate)template).r = value;
      return this;
    }

    public static ReportLayoutBuilder create() {
      return new ReportLayoutBuilder(new ReportLayoutTemplate());
    }
  }
}
