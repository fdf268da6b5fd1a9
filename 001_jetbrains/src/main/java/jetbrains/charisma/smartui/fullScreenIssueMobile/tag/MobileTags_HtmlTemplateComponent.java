/*
 * Renders the mobile tags page for one issue as a page div that carries the tags URL, theme and a
 * page role, and nests three child templates in a fixed order: a header, an add-tag component
 * wrapped in a content div, and an issue footer. renderTemplate writes the markup and builds the
 * children in one pass. doBuildComponentTree creates or updates the same three children without
 * writing any markup. Both methods reuse a child left from the previous build under the same name
 * when one exists, giving it a fresh parameter map instead of creating a new one. The issue
 * parameter goes to every child, and tagsChanged goes only to the add-tag child.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import java.util.Map;

import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for 'MobileTags' template.
 */
public class MobileTags_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Attaches to a parent component with no action controller.
   */
  public MobileTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level variant: gets an action controller but no parent.
   */
  public MobileTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "MobileTags" with no controller and no parent.
   */
  public MobileTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileTags", templateParameters);
  }

  /**
   * No-argument form used by MobileTags_HtmlTemplateFactory.create(), again named "MobileTags"
   * with no parameters.
   */
  public MobileTags_HtmlTemplateComponent() {
    super(null, null, "MobileTags");
  }

  /**
   * The element id comes from the labeled input name "tags" and is registered as the refresh
   * element before any output. Indentation is raised once for the page div and once for the
   * content div, and each level is lowered again before its closing tag.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tags")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method ends here, so no markup is written and no
    // children are built or registered on this pass.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the reference path of "tags" in the current component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tags"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId with the same arguments used to compute it above, then is
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tags")})));
    builderContext.append("\"");
    // The class m-page-tags is what the "div.m-page-tags" selector passed to the header matches,
    // so renaming one requires renaming the other.
    builderContext.append(" class=\"m-page-tags\"");
    builderContext.append(" data-url=\"");
    // Both data-url and data-theme come from MobileUtil and are HTML-escaped before being written.
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTagsUrl()));
    builderContext.append("\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(" data-role=\"page\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // <[ht]>
    Map<String, Object> parameters = new StringHashMap();
    // The issue is read from this component's own parameters and passed through unchanged; the
    // cast to Entity fails with a ClassCastException if another type was stored.
    parameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    parameters.put("pageSelector", "div.m-page-tags");
    // left and right both receive the same main id from MobileUtil.
    parameters.put("left", MobileUtil.getMainId());
    parameters.put("right", MobileUtil.getMainId());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      String templateName = "ht";
      // A child built under "ht" on the previous pass is reused, so its state survives a rerender;
      // only its parameters are replaced.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent(currentTemplateComponent, templateName, parameters);
      } else {
        templateComponent.setTemplateParameters(parameters);
      }
    } else {
      // Without a current component the child is created detached, with no controller, parent or
      // name.
      templateComponent = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent(null, null, null, parameters);
    }
    templateComponent.setRefName("ht");
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_1 != null) {
      // The child is registered under its own template name, which for a newly created child is
      // "ht".
      currentTemplateComponent_1.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    }
    // The child writes its markup at this point, between the page div's opening tag and the
    // content div.
    TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" data-role=\"content\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The indent is written before the add-tag child's output, and the newline after it, so the
    // child renders inline at content depth.
    builderContext.appendIndent();
    // <[tl]>
    Map<String, Object> parameters_1 = new StringHashMap();
    parameters_1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // tagsChanged is a one-argument callback taken from this component's parameters and forwarded
    // as is; it is null when the caller supplied none.
    parameters_1.put("tagsChanged", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent_1;
    if (currentTemplateComponent_2 != null) {
      String templateName_1 = "tl";
      templateComponent_1 = builderContext.getOldChildTemplateComponent(templateName_1);
      if (templateComponent_1 == null) {
        templateComponent_1 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileAddTag_HtmlTemplateComponent(currentTemplateComponent_2, templateName_1, parameters_1);
      } else {
        templateComponent_1.setTemplateParameters(parameters_1);
      }
    } else {
      templateComponent_1 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileAddTag_HtmlTemplateComponent(null, null, null, parameters_1);
    }
    templateComponent_1.setRefName("tl");
    TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_3 != null) {
      currentTemplateComponent_3.addChildTemplateComponent(templateComponent_1.getTemplateName(), templateComponent_1);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_1, builderContext);
    builderContext.appendNewLine();
    // Lowering the indent here undoes the increase made for the content div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // <[MobileIssueFooter]>
    Map<String, Object> parameters_2 = new StringHashMap();
    // The footer receives only the issue, with no callback and no navigation ids.
    parameters_2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent_4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent_2;
    if (currentTemplateComponent_4 != null) {
      String templateName_2 = "MobileIssueFooter";
      templateComponent_2 = builderContext.getOldChildTemplateComponent(templateName_2);
      if (templateComponent_2 == null) {
        templateComponent_2 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent_4, templateName_2, parameters_2);
      } else {
        templateComponent_2.setTemplateParameters(parameters_2);
      }
    } else {
      templateComponent_2 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent(null, null, null, parameters_2);
    }
    templateComponent_2.setRefName("MobileIssueFooter");
    TemplateComponent currentTemplateComponent_5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_5 != null) {
      currentTemplateComponent_5.addChildTemplateComponent(templateComponent_2.getTemplateName(), templateComponent_2);
    }
    TemplateComponent.buildTemplateComponent(templateComponent_2, builderContext);
    // This decrease undoes the increase made after the page div opened, so the closing tag lines
    // up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's children, their names and their parameter maps without emitting
   * markup. The two methods must stay in step, or a later render will find no old child to reuse
   * and will create a new one.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // <[ht]>
    Map<String, Object> parameters = new StringHashMap();
    parameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    parameters.put("pageSelector", "div.m-page-tags");
    parameters.put("left", MobileUtil.getMainId());
    parameters.put("right", MobileUtil.getMainId());
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      String templateName = "ht";
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent != null) {
        templateComponent.setTemplateParameters(parameters);
      } else {
        templateComponent = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent(currentTemplateComponent, templateName, parameters);
      }
      // Here the child is registered inside the branch, and no ref name is set, unlike in
      // renderTemplate.
      currentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
    } else {
      // The detached case uses the parameters-only constructor instead of the four-argument one
      // that renderTemplate uses.
      templateComponent = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileHeader_HtmlTemplateComponent(parameters);
    }
    // Recurses into the child so that its own subtree is built before the next sibling.
    TemplateComponent.buildComponentTree(templateComponent, builderContext);
    // <[tl]>
    Map<String, Object> parameters_1 = new StringHashMap();
    parameters_1.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // The same callback is forwarded here so that a reused add-tag child keeps it after its
    // parameters are replaced.
    parameters_1.put("tagsChanged", (_FunctionTypes._void_P1_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("tagsChanged"));
    TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent_1;
    if (currentTemplateComponent_1 != null) {
      String templateName_1 = "tl";
      templateComponent_1 = builderContext.getOldChildTemplateComponent(templateName_1);
      if (templateComponent_1 != null) {
        templateComponent_1.setTemplateParameters(parameters_1);
      } else {
        templateComponent_1 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileAddTag_HtmlTemplateComponent(currentTemplateComponent_1, templateName_1, parameters_1);
      }
      currentTemplateComponent_1.addChildTemplateComponent(templateComponent_1.getTemplateName(), templateComponent_1);
    } else {
      templateComponent_1 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileAddTag_HtmlTemplateComponent(parameters_1);
    }
    TemplateComponent.buildComponentTree(templateComponent_1, builderContext);
    // <[MobileIssueFooter]>
    Map<String, Object> parameters_2 = new StringHashMap();
    parameters_2.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent_2;
    if (currentTemplateComponent_2 != null) {
      String templateName_2 = "MobileIssueFooter";
      templateComponent_2 = builderContext.getOldChildTemplateComponent(templateName_2);
      if (templateComponent_2 != null) {
        templateComponent_2.setTemplateParameters(parameters_2);
      } else {
        templateComponent_2 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent(currentTemplateComponent_2, templateName_2, parameters_2);
      }
      currentTemplateComponent_2.addChildTemplateComponent(templateComponent_2.getTemplateName(), templateComponent_2);
    } else {
      templateComponent_2 = new  jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueFooter_HtmlTemplateComponent(parameters_2);
    }
    // The footer's subtree is built last, matching its position at the end of the rendered page.
    TemplateComponent.buildComponentTree(templateComponent_2, builderContext);
  }
}
