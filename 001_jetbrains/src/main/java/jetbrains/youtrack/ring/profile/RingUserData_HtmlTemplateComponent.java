/*
 * Renders an HTML fragment showing a user's Ring login inside a labelled div, linking the login to
 * the user's Ring profile when a profile URL is available and showing plain text otherwise.
 * onEnter must run before renderTemplate: it resolves the "user" template parameter into the Ring
 * data entity that rendering reads. During rendering, the "ringAuthClient" bean turns that
 * entity's ringUserId into a profile URL. Every dynamic value is passed through
 * HtmlStringUtil.html before it is appended.
 */
package jetbrains.youtrack.ring.profile;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RingUserData_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Ring data for the "user" template parameter, set in onEnter; renderTemplate reads its
   * "ringUserId" and "login" properties.
   */
  private Entity data;
  /**
   * Profile URL computed during each render; it is overwritten on every call and decides whether
   * an anchor or a span is emitted.
   */
  private String userProfileLocalVariable;


  public RingUserData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RingUserData_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public RingUserData_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public RingUserData_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller or parent, the template name defaults to "RingUserData".
   */
  public RingUserData_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RingUserData", templateParameters);
  }

  public RingUserData_HtmlTemplateComponent() {
    super(null, null, "RingUserData");
  }

  /**
   * Runs before renderTemplate, so data is populated by the time the login and ringUserId are
   * read.
   */
  protected void onEnter() {
    data = RingUserDataImpl.get((Entity) getTemplateParameters().get("user"));
  }


  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    // Paired with decreaseIndent after the if/else, so the label and the link or span are nested
    // one level inside the div.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label class=\"general__ring-user-label\">Ring Login</label>");
    builderContext.appendNewLine();
    // The URL is assigned and tested in one step: a non-null result renders a link, and a null
    // result falls through to the span branch.
    if ((userProfileLocalVariable = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getUserProfileURL(PrimitiveAssociationSemantics.get(data, "ringUserId", String.class, null))) != null) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"general__ring-user\"");
      builderContext.append(" href=\"");
      // The URL is escaped because it is placed inside a quoted href attribute.
      builderContext.append(HtmlStringUtil.html(userProfileLocalVariable));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(data, "login", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"general__ring-user\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(data, "login", String.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

}
