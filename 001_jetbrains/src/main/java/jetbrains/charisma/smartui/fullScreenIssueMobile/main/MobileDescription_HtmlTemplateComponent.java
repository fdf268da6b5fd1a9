/*
 * Renders an issue's description as a block inside a div with class "m-description". A non-empty
 * description goes through the wiki processor in mobile mode with exceptions collapsed. A null or
 * empty one shows a localized no-description message in an inner div instead. The issue is read
 * from the current template component's "issue" parameter, so the template that includes this one
 * must supply it.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class MobileDescription_HtmlTemplateComponent extends TemplateComponent {

  public MobileDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileDescription", templateParameters);
  }

  public MobileDescription_HtmlTemplateComponent() {
    super(null, null, "MobileDescription");
  }

  /**
   * Each increaseIndent after an opening tag is paired with a decreaseIndent before its closing
   * tag, which keeps the output's indentation balanced in both branches.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-description\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only null or zero-length text takes the fallback; a description made only of spaces still
    // goes to the wiki processor.
    if (isNotEmpty_li53qx_a0a0a0f0a0a(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))) {
      builderContext.appendIndent();
      // Unlike the full-screen description page, this call also sets exceptionsExpanded to false;
      // the blob is read again here rather than reused from the check above.
      builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))).setCharismaWikiProcessor_exceptionsExpanded(false).setCharismaWikiProcessor_mobile(true).setIssueLinkissue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))).processSafe(builderContext));
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileDescription.No_description", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * True only for a non-null string with at least one character: "" gives false and " " gives
   * true.
   */
  public static boolean isNotEmpty_li53qx_a0a0a0f0a0a(String str) {
    return str != null && str.length() > 0;
  }

}
