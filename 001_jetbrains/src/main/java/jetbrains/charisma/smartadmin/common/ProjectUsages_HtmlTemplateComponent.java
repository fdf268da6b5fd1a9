/*
 * Renders a project-usage widget into the builder context. When the "projects" template parameter
 * is empty it writes only a localized "nowhere" message. Otherwise it writes a link showing the
 * project count, followed by a popup panel with one row per project. A row is a link to the
 * EditProject template when the viewer may update that project, and plain localized text when they
 * may not. The optional parameters "css", "projectLinkTabId", "defaultTab" and "renderer" change
 * the link class, the tab fragment and the row label.
 */
package jetbrains.charisma.smartadmin.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ProjectUsages_HtmlTemplateComponent extends TemplateComponent {

  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or action controller given, the template name is fixed to "ProjectUsages".
   */
  public ProjectUsages_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectUsages", templateParameters);
  }

  public ProjectUsages_HtmlTemplateComponent() {
    super(null, null, "ProjectUsages");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "projects" parameter is cast to an Iterable and is walked again later for its size and
    // for the row loop, so it must allow repeated iteration.
    if (QueryOperations.isEmpty((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"))) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectUsages.Nowhere", builderContext, new Object[0]);
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute carries this component's ref path for "usages", and the id comes from
      // checkId over the labeled input name, HTML-escaped; the popup div below follows the same
      // pattern with "usagesPopup".
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usages"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usages")})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // A missing "css" parameter gives an empty class attribute rather than the text "null".
      builderContext.append(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") != null ? (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css") : "");
      builderContext.append("\"");
      // The javascript:void(0) href keeps a click on the count link from navigating away.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectUsages.{0}projects", builderContext, new Object[]{QueryOperations.getSize((Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects"))});
      builderContext.appendNewLine();
      // This undoes the increaseIndent above, so the closing tag lines up with the opening anchor.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("usagesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("usagesPopup")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent align-left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each row is wrapped in its own div, and the row's indent is raised here and lowered again
      // after the branch.
      for (Entity p : (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projects")) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The access check resolves the Project persistent class for the entity and asks whether
        // Operation.UPDATE is allowed on it; only then is the row rendered as an edit link.
        if (((ProjectImpl)DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(Operation.UPDATE, p)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The href is the EditProject URI with the entity as query parameter "p", plus
          // "#project-tab=" and a tab id. If "projectLinkTabId" is absent, the "defaultTab" string
          // is used, so a defaultTab of general gives ...#project-tab=general. If it is present,
          // it is a one-argument function called with this project. The whole href is
          // HTML-escaped.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[]{new QueryParameter("p", p, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))}) + "#project-tab=" + (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectLinkTabId") == null ? (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("defaultTab") : (String)((_FunctionTypes._return_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectLinkTabId")).invoke(p))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // Without a "renderer" parameter, the link text is built by rendering the localized name
          // message into a string through ContentBuilder. With one, the renderer function is
          // called with the project and its string is appended as returned.
          builderContext.append(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("renderer") == null ? ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectUsages.{project_name}_({project_short_name})_2", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName())), HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "shortName", String.class, null))});
              builderContext.appendNewLine();
            }
          }, false) : (String)((_FunctionTypes._return_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("renderer")).invoke(p));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectUsages.{project_name}_({project_short_name})_1", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "name", String.class, IssueFolderImpl.getNullName())), HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "shortName", String.class, null))});
          builderContext.append("");
          builderContext.appendNewLine();
        }
        // This closes the per-project div opened at the top of the loop body, restoring the indent
        // from before the row.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // These two closes reverse the increaseIndent calls made for the popup div and its
      // jt-panel-content div, in the opposite order.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
