/*
 * Renders an issue's comments for the mobile view as a div wrapping a ul, and keeps a matching
 * tree of child components. For each entity in the "issueComments" template parameter it writes
 * two list items: one filled by a MobileCommentInfo child that gets only the comment, and one
 * filled by a MobileComment child that gets the comment, the issue and the "all" flag. If there
 * are no comments and the current user is a guest, a single localized item is written instead; a
 * non-guest with no comments gets an empty ul. doBuildComponentTree creates or reuses the same
 * children in the same order as renderTemplate, but writes no markup.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileCommentsContent_HtmlTemplateComponent extends TemplateComponent {

  public MobileCommentsContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileCommentsContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileCommentsContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileCommentsContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used by the factory's parameterised create path when no controller or parent exists; the
   * template name is fixed to "MobileCommentsContent".
   */
  public MobileCommentsContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileCommentsContent", templateParameters);
  }

  public MobileCommentsContent_HtmlTemplateComponent() {
    super(null, null, "MobileCommentsContent");
  }

  /**
   * Sets "all" to false only when it is absent or null, so an explicit true or false is kept. Both
   * build methods later cast this value to Boolean and pass it to each MobileComment child.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("all") == null) {
      getTemplateParameters().put("all", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the full labeled input name of "issueComments" and is recorded as
    // the refresh element id. If tryRenderHidden returns true, the method stops here and appends
    // no markup at all.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueComments")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each opening tag is followed by increaseIndent, and each closing tag is preceded by
    // decreaseIndent. Any tag added here must keep that pairing, or the indentation of later
    // output drifts.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueComments"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is then HTML-escaped before it is written into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueComments")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentList")})));
    builderContext.append("\"");
    builderContext.append(" class=\"m-ul m-indent\"");
    builderContext.append(" data-role=\"none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The parameter is cast to Iterable<Entity> and read twice: once for the emptiness test and
    // once for the loop. With one or more comments the guest branch below is skipped entirely.
    if (!(QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))))) {
      for (Entity comment : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"m-li m-bckgr\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // A fresh map is made for each comment, so the MobileCommentInfo child for that comment
        // never shares its parameters with the children of other comments.
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("comment", comment);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "MobileCommentInfo";
          // A child left over from an earlier build under the same name is reused, and only its
          // parameters are replaced. Otherwise a new child is created with this component as its
          // parent. Without a current component, the child is built standalone with no parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The child is registered on the current component under its template name before
        // buildTemplateComponent writes its markup inside the open li.
        childTemplateComponent.setRefName("MobileCommentInfo");
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_1 != null) {
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The second item of each pair has no m-bckgr class, so for every comment the info row and
        // the comment body are rendered as two separate li elements.
        builderContext.append("<li");
        builderContext.append(" class=\"m-li\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        final Map<String, Object> childTemplateParameters_1 = new StringHashMap();
        childTemplateParameters_1.put("comment", comment);
        // Besides the comment, the MobileComment child gets the issue and the "all" flag. Because
        // of onEnter, "all" reaches the child as false rather than null when the caller never set
        // it.
        childTemplateParameters_1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters_1.put("all", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")));
        TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_1;
        if (currentTemplateComponent_2 != null) {
          String childTemplateName_1 = "MobileComment";
          childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
          if (childTemplateComponent_1 == null) {
            childTemplateComponent_1 = new MobileComment_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
          } else {
            childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          }
        } else {
          childTemplateComponent_1 = new MobileComment_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
        }
        childTemplateComponent_1.setRefName("MobileComment");
        TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent_3 != null) {
          currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    } else if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"m-li m-bckgr\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileCommentsContent.Issue_has_no_comments", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // This closes the ul and then the div, undoing the two increaseIndent calls made after their
    // opening tags.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * This method walks issueComments in the same order and with the same parameters as
   * renderTemplate, so the children it reuses or creates line up with the ones rendering expects.
   * The guest branch has no counterpart here because it creates no child component.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))))) {
      for (Entity comment : ((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueComments"))) {
        final Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("comment", comment);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "MobileCommentInfo";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, the child is registered inside the non-null branch. A child
          // built with no current component is never attached to a parent.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MobileCommentInfo_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        final Map<String, Object> childTemplateParameters_1 = new StringHashMap();
        childTemplateParameters_1.put("comment", comment);
        childTemplateParameters_1.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childTemplateParameters_1.put("all", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")));
        TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent_1;
        if (currentTemplateComponent_1 != null) {
          String childTemplateName_1 = "MobileComment";
          childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
          if (childTemplateComponent_1 != null) {
            childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
          } else {
            childTemplateComponent_1 = new MobileComment_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
          }
          currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
        } else {
          childTemplateComponent_1 = new MobileComment_HtmlTemplateComponent(childTemplateParameters_1);
        }
        // buildComponentTree recurses into the MobileComment child so that its own children are
        // prepared as well, without writing any output.
        TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
      }
    }
  }
}
