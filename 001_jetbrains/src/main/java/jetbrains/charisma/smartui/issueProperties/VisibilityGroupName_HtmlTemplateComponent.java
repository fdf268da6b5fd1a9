/*
 * Renders the visibility of the issue passed as the "issue" template parameter as a short HTML
 * fragment. The fragment holds the name of the issue's permitted group, then the reporter's
 * visible name if the reporter is not in that group, then a caret icon when the issue may be
 * updated. onEnter supplies a false default for "hideArrow", which renderTemplate later casts to
 * Boolean and unboxes. Each constructor forwards to TemplateComponent; the two without a template
 * name use "VisibilityGroupName".
 */
package jetbrains.charisma.smartui.issueProperties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VisibilityGroupName_HtmlTemplateComponent extends TemplateComponent {
  public VisibilityGroupName_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityGroupName_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone construction with no action controller or parent; the template name is fixed to
   * "VisibilityGroupName".
   */
  public VisibilityGroupName_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityGroupName", templateParameters);
  }

  public VisibilityGroupName_HtmlTemplateComponent() {
    super(null, null, "VisibilityGroupName");
  }

  protected void onEnter() {
    // Only a missing key is filled in, so a caller-supplied true or false is kept; without the
    // default, the unboxing in renderTemplate would fail on a null value.
    if (this.getTemplateParameters().get("hideArrow") == null) {
      this.getTemplateParameters().put("hideArrow", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // The permitted group's "name" is read through the issue's to-one "permittedGroup" link and
    // HTML-escaped; the fourth argument is the localized all-users group name, passed as the value
    // to use when no name is found.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
    // Both conditions must hold: a permitted group is set, and the reporter is not a member of it.
    // For example, a group "Developers" whose members exclude the reporter renders as "Developers,
    // " followed by the reporter's escaped visible name.
    if (!EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), null) && !((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "User")).isInGroup(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "permittedGroup"), AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"))) {
      builderContext.append(", ");
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"))));
    }
    // The caret is emitted only when "hideArrow" is false and the issue reports itself accessible
    // for Operation.UPDATE, so read-only viewers get plain text.
    if (!(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideArrow"))) && ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)((VisibilityGroupName_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE, (Entity)((VisibilityGroupName_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))) {
      builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down yt-icon_caret-down_link\"></span>");
    }
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
