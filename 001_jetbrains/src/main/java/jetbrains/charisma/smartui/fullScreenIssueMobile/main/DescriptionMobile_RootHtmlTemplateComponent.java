/*
 * Renders the mobile full-screen page for one issue's description and gives the surrounding layout
 * its parameters. The "issue" entity comes from the request's "issue" action parameter when an
 * action builds the component, and otherwise from the parameters a parent passes in.
 * fillLayoutParameters, doHasAccess and renderTemplate all read "issue" through
 * builderContext.getCurrentTemplateComponent() rather than from this instance. They therefore work
 * only while this component is the one pushed on the builder context, which the controller
 * arranges before it fills parameters and checks access.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DescriptionMobile_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of the action controller and the parent they receive;
   * the forms without a name fix it to "DescriptionMobile".
   */
  public DescriptionMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DescriptionMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DescriptionMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DescriptionMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DescriptionMobile_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DescriptionMobile", templateParameters);
  }

  public DescriptionMobile_RootHtmlTemplateComponent() {
    super(null, null, "DescriptionMobile");
  }

  /**
   * Writes into the map it shares with the layout component, so the layout receives the body
   * class, the page title and the issue itself.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-full-decription");
    // The summary and the id are each HTML-escaped before they go into the localized title
    // pattern, so a summary containing "<b>" shows as literal text in the title.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DescriptionMobile.{issue_summary}_{issue_id}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "summary", String.class, null)), HtmlStringUtil.html(((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
    MapSequence.fromMap(templateParameters).put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
  }

  /**
   * Grants access only when the issue allows Operation.READ; a false result makes the controller
   * save the requested URL and return no component.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return ((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isAccessible(Operation.READ, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The wiki processor renders the description blob in mobile mode, with issue links and
    // attribute filtering bound to this issue; the text from processSafe is appended as one
    // indented line.
    builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "description"))).setCharismaWikiProcessor_mobile(true).setIssueLinkissue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))).processSafe(builderContext));
    builderContext.appendNewLine();
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // A non-null controller means the page was requested directly, so the parameters are built
    // from the action's request values; otherwise the parent-supplied map from the superclass is
    // used.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // The typeConvertManager bean turns the raw "issue" string into an Entity; the resulting map
      // holds only this one key.
      MapSequence.fromMap(rootMap).put("issue", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).<Entity>fromString((String) action.getActionParameters().get("issue"), Entity.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

}
