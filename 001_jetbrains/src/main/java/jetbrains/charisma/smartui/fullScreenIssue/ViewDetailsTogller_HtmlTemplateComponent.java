/*
 * Renders a toolbar group of detail-level toggle links as HTML into a TBuilderContext, with one
 * anchor for each entity from DetailLevelImpl.getSorted(), all inside a single div. Each anchor
 * carries the entity converted to a string, a builder-checked id, the level's title, a
 * position-based border class and a pressed or normal button class. The pressed class goes to the
 * entity equal to the "level" template parameter. The count field ties the before-render handler
 * to the loop: it is zeroed before each render and advanced once per anchor, so the first, second
 * and later links get left, middle and right edge styling.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ViewDetailsTogller_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Position of the next link within the current render; it is shared between the before-render
   * handler and renderTemplate.
   */
  private int count;

  public ViewDetailsTogller_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewDetailsTogller_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewDetailsTogller_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewDetailsTogller_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewDetailsTogller_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewDetailsTogller", templateParameters);
  }

  public ViewDetailsTogller_HtmlTemplateComponent() {
    super(null, null, "ViewDetailsTogller");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Without this reset, a second render of the same component would continue from the old
        // count, and every link would get the right-edge class.
        count = 0;
      }
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d viewOption\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (Entity dl : DetailLevelImpl.getSorted()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // cn holds this component's reference path for "detailLevelLink"; p0 holds the entity turned
      // into a string by the "typeConvertManager" bean, HTML-escaped.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(dl)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id comes from checkId with the labeled input name for "detailLevelLink" and the
      // current entity, then is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelLink"), dl)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html((((DetailLevelImpl) DnqUtils.getPersistentClassInstance(dl, "DetailLevel")).getTitle(dl))));
      builderContext.append("\"");
      builderContext.append(" class=\"view ");
      // Post-increment passes the current position and then advances it; for three levels the
      // classes are sb-border-left3, sb-btn-mid and sb-border-right3, in that order.
      builderContext.append(((ViewDetailsTogller_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCss((count++)));
      builderContext.append(" ");
      // Only the entity equal to the "level" template parameter is rendered pressed; all others
      // get the plain sb-btn class.
      builderContext.append(EntityOperations.equals(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("level")), dl) ? "sb-btn-pressed" : "sb-btn");
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"sb-toolbar-ico ");
      // The icon class is "sb-view-" plus the entity's styleClass property; if that property comes
      // back null, Java string concatenation yields "sb-view-null".
      builderContext.append("sb-view-" + ((String) PrimitiveAssociationSemantics.get(dl, "styleClass", String.class, null)));
      builderContext.append("\">");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Maps a zero-based position to an edge class: 0 is left, 1 is middle, and every position from 2
   * upward is right, so with four levels the third and fourth links both get sb-border-right3.
   */
  private String getCss(int c) {
    String css = "";
    if (c == 0) {
      css = "sb-border-left3";
    } else if (c == 1) {
      css = "sb-btn-mid";
    } else {
      css = "sb-border-right3";
    }
    return css;
  }
}
