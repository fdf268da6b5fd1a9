/*
 * Renders the page footer: a placeholder span for the response time and a JavaScript block that
 * calls charisma.RingCommonController.initFooter with left, center and right sections. The
 * template parameters showExtras, issue, folderId and query decide which RSS links appear on the
 * right. onEnter defaults showExtras before rendering, renderTemplate emits the markup and script,
 * and the private title getters supply localized link labels. The final initFooter argument
 * depends on the current user's profile and guest status.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FooterContent_HtmlTemplateComponent extends TemplateComponent {
  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }
  
  public FooterContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }
  
  public FooterContent_HtmlTemplateComponent(TemplateActionController action, String refName, Map<String, Object> templateParameters) {
    super(action, null, refName, templateParameters);
  }
  
  public FooterContent_HtmlTemplateComponent(TemplateActionController action, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(action, parentTemplateComponent, refName, templateParameters);
  }
  
  public FooterContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FooterContent", templateParameters);
  }
  
  public FooterContent_HtmlTemplateComponent()
  {
    super(null, null, "FooterContent");
  }
  
  /**
   * Fills showExtras with false when absent, because renderTemplate combines it with && and would
   * fail unboxing a null Boolean.
   */
  protected void onEnter()
  {
    if((Boolean)getTemplateParameters().get("showExtras") == null)
    {
      getTemplateParameters().put("showExtras", (boolean)false);
    }
  }
  
  protected void renderTemplate(Map<String, Object> context, TBuilderContext contentBuilder) {
    contentBuilder.appendIndent();
    contentBuilder.append("<span class=\"ring-footer-spent\">");
    contentBuilder.appendNewLine();
    contentBuilder.increaseIndent();
    contentBuilder.appendIndent();
    // The span is emitted empty with the fixed id __RESPONSE_TIME_CONTENT__; this template writes
    // no time into it.
    contentBuilder.append("<span id=\"__RESPONSE_TIME_CONTENT__\"></span>");
    contentBuilder.appendNewLine();
    contentBuilder.decreaseIndent();
    contentBuilder.appendIndent();
    contentBuilder.append("</span>");
    contentBuilder.appendNewLine();
    contentBuilder.appendIndent();
    contentBuilder.appendNewLine();
    // Opens the __JAVASCRIPT_CONTENT__ content block, which endContentBlock closes further down;
    // the initFooter script is written inside it.
    contentBuilder.startContentBlock("__JAVASCRIPT_CONTENT__");
    contentBuilder.appendIndent();
    contentBuilder.append("charisma.RingCommonController.initFooter({\"left\": [[\'" + "Acme " + (String)"\', \"" + "Bug & Issue Tracker" + "\", {label: \"" + JsStringUtil.stringLiteral(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName() + " " + ((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationVersion()) + "\", url: \"http://www.acme.example/youtrack\"}], \"" + JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.BuildNumber", new Object[0]) + " " + ((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationBuild()) + "\"], \"center\": [{copyright: \"2009\", label: \"Acme. All rights reserved.\"}, [{label: \"" + JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Feedback", new Object[0])) + "\", url: \"" + JsStringUtil.stringLiteral("http://youtrack.acme.example/newIssue?project=JT&clearDraft=true") + "\"}, {\"middot\": 1}, {label: \"" + JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Help", new Object[0])) + "\", url: \"" + JsStringUtil.stringLiteral(YouTrackInit.helpBaseUrl) + "\"}]], \"right\": [\"" + JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Created_in_{time}", new Object[0])) + "\", (function () {");
    contentBuilder.appendNewLine();
    contentBuilder.increaseIndent();
    contentBuilder.appendIndent();
    // The feed array starts empty and gains entries only from blocks whose server-written
    // condition is true; the function's result becomes the last item of the right section.
    contentBuilder.append("var feed = [];");
    contentBuilder.appendNewLine();
    contentBuilder.appendIndent();
    // The condition is decided on the server and written as a literal: showExtras true with no
    // issue emits if (true) {, and any other combination emits if (false) {, so the browser only
    // sees a constant.
    contentBuilder.append("if (" + Boolean.toString((Boolean)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("showExtras") && EntityOperations.equals((Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) + ") {");
    contentBuilder.appendNewLine();
    contentBuilder.increaseIndent();
    contentBuilder.appendIndent();
    // Issues and Comments RSS links for the current folderId and query, both built with the same p
    // and q parameters and separated by a middot entry.
    contentBuilder.append("feed.push({\"label\": \"" + JsStringUtil.stringLiteral(((FooterContent_HtmlTemplateComponent)contentBuilder.getCurrentTemplateComponent()).getIssuesFeedTitle()) + "\", \"url\": \"" + JsStringUtil.stringLiteral(UrlUtil.getRssTemplateUri("Issues", new QueryParameter[]{QueryParameter.newQueryParameter("p", (String)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("folderId")), QueryParameter.newQueryParameter("q", (String)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("query"))})) + "\"}, {\"middot\": 1}, {\"label\": \"" + JsStringUtil.stringLiteral(((FooterContent_HtmlTemplateComponent)contentBuilder.getCurrentTemplateComponent()).getCommentsFeedTitle()) + "\", \"url\": \"" + JsStringUtil.stringLiteral(UrlUtil.getRssTemplateUri("Comments", new QueryParameter[]{QueryParameter.newQueryParameter("p", (String)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("folderId")), QueryParameter.newQueryParameter("q", (String)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("query"))})) + "\"});");
    contentBuilder.appendNewLine();
    contentBuilder.decreaseIndent();
    contentBuilder.appendIndent();
    contentBuilder.append("}");
    contentBuilder.appendNewLine();
    contentBuilder.appendNewLine();
    contentBuilder.appendIndent();
    // Also a server-computed literal, true exactly when an issue parameter is set; because the
    // previous block needs the issue to be absent, at most one of the two blocks emits true.
    contentBuilder.append("if (" + Boolean.toString(EntityOperations.equals((Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null) == false) + ") {");
    contentBuilder.appendNewLine();
    contentBuilder.increaseIndent();
    contentBuilder.appendIndent();
    contentBuilder.append("if (feed.length > 0) {");
    contentBuilder.appendNewLine();
    contentBuilder.increaseIndent();
    contentBuilder.appendIndent();
    contentBuilder.append("feed.push({\"middot\": 1});");
    contentBuilder.appendNewLine();
    contentBuilder.decreaseIndent();
    contentBuilder.appendIndent();
    contentBuilder.append("}");
    contentBuilder.appendNewLine();
    contentBuilder.appendNewLine();
    contentBuilder.appendIndent();
    // The issue comments feed is keyed by the issue's id, read through the Issue persistent class
    // for the issue entity.
    contentBuilder.append("feed.push({\"label\": \"" + JsStringUtil.stringLiteral(((FooterContent_HtmlTemplateComponent)contentBuilder.getCurrentTemplateComponent()).getIssueCommentsFeedTitle()) + "\", \"url\": \"" + JsStringUtil.stringLiteral(UrlUtil.getRssTemplateUri("IssueComments", new QueryParameter[]{QueryParameter.newQueryParameter("issueId", ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity)contentBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")))})) + "\"});");
    contentBuilder.appendNewLine();
    contentBuilder.decreaseIndent();
    contentBuilder.appendIndent();
    contentBuilder.append("}");
    contentBuilder.appendNewLine();
    contentBuilder.appendNewLine();
    contentBuilder.appendIndent();
    contentBuilder.append("return feed;");
    contentBuilder.appendNewLine();
    contentBuilder.decreaseIndent();
    contentBuilder.appendIndent();
    // Closes the initFooter call: null goes as the second argument, and the third is true when the
    // current user's profile has propertiesOnTheLeft set or the user is a guest.
    contentBuilder.append("})()]}, null, " + Boolean.toString((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "propertiesOnTheLeft", Boolean.class, null) || ((UserImpl)DnqUtils.getPersistentClassInstance((Entity)CurrentUserResidence.getResident(), "User")).isGuest((Entity)CurrentUserResidence.getResident())) + ");");
    contentBuilder.appendNewLine();
    // Ends the script block opened by startContentBlock; output after this point is ordinary
    // template content.
    contentBuilder.endContentBlock();
    contentBuilder.appendIndent();
    contentBuilder.append("");
    contentBuilder.appendNewLine();
  }

  private String getFooterPoweredByTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Powered_by_{MPS}", new Object[0]);
  }
  

  /**
   * Localized labels for the three feed links, each looked up from the localizer bean on every
   * call; renderTemplate reaches these private getters by casting the current template component
   * back to this class.
   */
  private String getIssuesFeedTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Issues", new Object[0]);
  }
  

  private String getCommentsFeedTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Comments", new Object[0]);
  }
  

  private String getIssueCommentsFeedTitle() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FooterContent.Issue_Comments", new Object[0]);
  }
}
