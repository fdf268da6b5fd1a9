/*
 * Renders the header of one comment on the mobile issue screen as HTML: the author's avatar, the
 * author's visible name and the creation time, plus a localized visibility note naming a group
 * only when the comment has one. Every value comes from the "comment" entity in the template
 * parameters, which the caller must supply. Each piece of text goes through HtmlStringUtil.html
 * before it is appended. The constructors differ only in which of action controller, parent and
 * parameters they pass to TemplateComponent.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileCommentInfo_HtmlTemplateComponent extends TemplateComponent {

  public MobileCommentInfo_HtmlTemplateComponent(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    // For nested use a parent is given and the action controller stays null.
    super(null, parent, templateName, templateParameters);
  }

  public MobileCommentInfo_HtmlTemplateComponent(TemplateComponent parent, String templateName) {
    super(null, parent, templateName);
  }

  public MobileCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileCommentInfo_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parent, templateName, templateParameters);
  }

  public MobileCommentInfo_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // For standalone use the template name defaults to "MobileCommentInfo".
    super(null, null, "MobileCommentInfo", templateParameters);
  }

  public MobileCommentInfo_HtmlTemplateComponent() {
    super(null, null, "MobileCommentInfo");
  }

  /**
   * Writes each element on its own indented line. The root map is not read here, and the comment
   * is fetched again from the current component's parameters each time it is needed.
   */
  protected void renderTemplate(Map<String, Object> root, TBuilderContext builder) {
    builder.appendIndent();
    builder.append("<img class=\"");
    builder.append("m-avatar");
    builder.append("\" src=\"");
    // The User wrapper and the avatar URL both come from the comment's "author" link. The 28 asked
    // for equals the width and height written next, so the requested and declared sizes agree.
    builder.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getAvatarUrl(28, AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    builder.append("\" width=\"28\" height=\"28\"/>");
    builder.appendNewLine();
    builder.appendIndent();
    builder.append("<strong");
    builder.append(" class=\"m-comment-username\"");
    builder.append(">");
    builder.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "author"))));
    builder.append("</strong>");
    builder.appendNewLine();
    builder.appendIndent();
    builder.append("<em");
    builder.append(" class=\"m-comment-date\"");
    builder.append(">");
    // The "created" property is read as a Long, with null as the default. It is converted into the
    // time zone of the current resident user, then printed with the "humanDateTime" formatter in
    // the localizer's locale.
    builder.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    builder.append("</em>");
    builder.appendNewLine();
    // If the comment has no "permittedGroup" link, the whole visibility element is left out.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "permittedGroup"), null))) {
      builder.appendIndent();
      builder.append("<em");
      builder.append(" class=\"m-comment-visibility\"");
      // The message key has a {group} slot. The localizer fills it by calling the callback below
      // with a builder, so the group name markup lands inside the localized sentence.
      builder.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileCommentInfo.visible_to_{group}", builder, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builder) {
          builder.append("<strong");
          builder.append(">");
          // The callback's builder parameter shadows the outer one. When the group has no "name"
          // value, the all-users group name in the current locale is printed instead.
          builder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("comment"), "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
          builder.append("</strong>");
        }
      }});
      builder.append("</em>");
      builder.appendNewLine();
    }
  }
}
