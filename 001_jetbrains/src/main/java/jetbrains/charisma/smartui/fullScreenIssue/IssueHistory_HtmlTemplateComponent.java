/*
 * Renders an issue's change history as HTML: a root div, then one block per composite history item
 * holding the date in the current user's time zone, the updater's name, the change markup and any
 * related comments shown through nested CommentContent components. renderTemplate writes the
 * markup and builds those comment children inline, while doBuildComponentTree walks the same items
 * and comments to create or reuse the same children without writing anything. Both methods apply
 * the same guard to the "issue" template parameter and loop the same way, so a change to one
 * pass's guard or loops belongs in the other too. The constructors only forward controller,
 * parent, template name and parameters to TemplateComponent.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueCommon.CompositeHistoryItem;
import jetbrains.charisma.smartui.issueCommon.IssueUI;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Expects the template parameter "issue" to hold an Entity; both passes read it from the current
 * template component's parameters, not from $args.
 */
public class IssueHistory_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form with no action controller, where the parent supplies the template name and the
   * parameter map.
   */
  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateNameParam, Map<String, Object> parentTemplateParameters) {
    super(null, parentTemplateComponent, templateNameParam, parentTemplateParameters);
  }

  /**
   * Child form that names the component only by a reference name under its parent, with no
   * parameter map.
   */
  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentComponent, String refName) {
    super(null, parentComponent, refName);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, String templateNameParam, Map<String, Object> parentTemplateParameters) {
    super(templateActionController, null, templateNameParam, parentTemplateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateNameParam, Map<String, Object> parentTemplateParameters) {
    super(templateActionController, parentTemplateComponent, templateNameParam, parentTemplateParameters);
  }

  /**
   * Root form with neither controller nor parent, fixed to the template name "IssueHistory".
   */
  public IssueHistory_HtmlTemplateComponent(Map<String, Object> parentTemplateParameters) {
    super(null, null, "IssueHistory", parentTemplateParameters);
  }

  /**
   * Same root form as above, but without a parameter map.
   */
  public IssueHistory_HtmlTemplateComponent() {
    super(null, null, "IssueHistory");
  }

  protected void renderTemplate(Map<String, Object> $args, TBuilderContext $htmlBuilder) {
    // The id is derived from the "issueHistory" labeled input name and the issue, and is
    // registered as the refresh element before any output, so a hidden render still uses it.
    String id = ParameterUtil.getParameterString("id", $htmlBuilder.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), ((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    this.setRefreshElementId(id);
    // When the component is rendered hidden, nothing below is written, including the closing div.
    if (tryRenderHidden($args, $htmlBuilder, id)) {
      return;
    }
    $htmlBuilder.appendIndent();
    $htmlBuilder.append("<div");
    $htmlBuilder.append(" cn=\"");
    // The cn attribute carries this component's ref path and p0 the issue converted to a string by
    // the type convert manager, HTML-escaped.
    $htmlBuilder.append($htmlBuilder.getCurrentTemplateComponent().getRefPath("issueHistory"));
    $htmlBuilder.append("\"");
    $htmlBuilder.append(" p0=\"");
    $htmlBuilder.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    $htmlBuilder.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($htmlBuilder);
    $htmlBuilder.append(" id=\"");
    // The id attribute is checked with the same three inputs used for the refresh id above.
    $htmlBuilder.append(HtmlStringUtil.html($htmlBuilder.checkId("id", $htmlBuilder.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), ((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    $htmlBuilder.append("\"");
    $htmlBuilder.append(" class=\"issue-history\"");
    $htmlBuilder.append(">");
    $htmlBuilder.appendNewLine();
    // Every increaseIndent is matched by a decreaseIndent before the matching closing tag; an
    // unpaired call shifts the indentation of all later output.
    $htmlBuilder.increaseIndent();
    // History is listed only for an issue that is non-null, not new and has at least one history
    // entry; otherwise a localized no-history message is written inside the root div instead.
    if (!(EntityOperations.equals(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null) || EntityOperations.isNew(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) && !QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      // Each composite item pairs a change with its related comments; the renderer from
      // IssueChangeUtil produces what item.change() later returns.
      for (CompositeHistoryItem item : IssueUI.getHistoryWithRelatedComments(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")), IssueChangeUtil.getChangeRenderer())) {
        $htmlBuilder.appendIndent();
        $htmlBuilder.append("<div");
        $htmlBuilder.append(" class=\"history-item\"");
        $htmlBuilder.append(">");
        $htmlBuilder.appendNewLine();
        $htmlBuilder.increaseIndent();
        $htmlBuilder.appendIndent();
        $htmlBuilder.append("<h3 class=\"history-item-title\">");
        $htmlBuilder.appendNewLine();
        $htmlBuilder.increaseIndent();
        $htmlBuilder.appendIndent();
        $htmlBuilder.append("<span class=\"history-item-date\">");
        // The item time is converted into the current user's time zone, then printed with the
        // "humanDateTime" formatter in the localizer's locale.
        $htmlBuilder.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(item.time(), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
        $htmlBuilder.append("</span>");
        $htmlBuilder.appendNewLine();
        // The updater's name links to their user page only when their profile allows READ;
        // otherwise the escaped name is written without indent or newline.
        if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(item.updater(), "profile"), "UserProfile")).isAccessible(OperationImpl.READ.get(), AssociationSemantics.getToOne(item.updater(), "profile"))) {
          $htmlBuilder.appendIndent();
          $htmlBuilder.append("<a href=\"");
          // The updater's login property becomes the userLogin query parameter of the User page
          // URI, and the whole URI is HTML-escaped.
          $htmlBuilder.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(item.updater(), "login", String.class, "<no user>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
          $htmlBuilder.append("\">");
          $htmlBuilder.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(item.updater(), "User")).getVisibleName(item.updater())));
          $htmlBuilder.append("</a>");
          $htmlBuilder.appendNewLine();
        } else {
          $htmlBuilder.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(item.updater(), "User")).getVisibleName(item.updater())));
        }
        $htmlBuilder.decreaseIndent();
        $htmlBuilder.appendIndent();
        $htmlBuilder.append("</h3>");
        $htmlBuilder.appendNewLine();
        // The change is appended without HtmlStringUtil.html, so it goes in as markup; a null
        // change leaves the block with just its title.
        if (item.change() != null) {
          $htmlBuilder.append(item.change());
        }
        // The comment block appears only for items that have comments, and its title is a
        // localized message given the comment count as its argument.
        if (!(QueryOperations.isEmpty(item.comments()))) {
          $htmlBuilder.appendIndent();
          $htmlBuilder.append("<div class=\"change-comment\">");
          $htmlBuilder.appendNewLine();
          $htmlBuilder.increaseIndent();
          $htmlBuilder.appendIndent();
          $htmlBuilder.append("<div class=\"comment-change-title\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueHistory.{0}", $htmlBuilder, QueryOperations.getSize(item.comments()));
          $htmlBuilder.append("</div>");
          $htmlBuilder.appendNewLine();
          $htmlBuilder.appendIndent();
          $htmlBuilder.append("<div class=\"change-block\">");
          $htmlBuilder.appendNewLine();
          $htmlBuilder.increaseIndent();
          for (Entity comment : item.comments()) {
            $htmlBuilder.appendIndent();
            $htmlBuilder.append("<div");
            $htmlBuilder.append(" class=\"comment-content\"");
            $htmlBuilder.append(">");
            $htmlBuilder.appendNewLine();
            $htmlBuilder.increaseIndent();
            $htmlBuilder.appendIndent();
            {
              Map<String, Object> templateParameters = new StringHashMap<Object>();
              templateParameters.put("comment", comment);
              templateParameters.put("show", false);

              TemplateComponent currentTemplateComponent = $htmlBuilder.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String templateName = "CommentContent";
                childTemplateComponent = $htmlBuilder.getOldChildTemplateComponent(templateName);
                if (childTemplateComponent == null) {
                  childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
                } else {
                  childTemplateComponent.setTemplateParameters(templateParameters);
                }
              } else {
                // With no current component the child is created with no controller and no parent.
                childTemplateComponent = new CommentContent_HtmlTemplateComponent(null, null, null, templateParameters);
              }
              // The ref name is set in both branches, so reused and new children end up named
              // alike.
              childTemplateComponent.setRefName("CommentContent");

              // The current component is read again and the child is registered under its template
              // name before it is built, so it is tracked as this component's child.
              currentTemplateComponent = $htmlBuilder.getCurrentTemplateComponent();
              if (currentTemplateComponent != null) {
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              // Renders the child into the same builder, at the indentation set just above.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, $htmlBuilder);
            }
            $htmlBuilder.appendNewLine();
            $htmlBuilder.decreaseIndent();
            $htmlBuilder.appendIndent();
            $htmlBuilder.append("</div>");
            $htmlBuilder.appendNewLine();
          }
          // Closes the change-block div and then the change-comment div, undoing the two indent
          // levels opened for them.
          $htmlBuilder.decreaseIndent();
          $htmlBuilder.appendIndent();
          $htmlBuilder.append("</div>");
          $htmlBuilder.appendNewLine();
          $htmlBuilder.decreaseIndent();
          $htmlBuilder.appendIndent();
          $htmlBuilder.append("</div>");
          $htmlBuilder.appendNewLine();
        }
        $htmlBuilder.decreaseIndent();
        $htmlBuilder.appendIndent();
        $htmlBuilder.append("</div>");
        $htmlBuilder.appendNewLine();
      }
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueHistory.Issue_has_no_history", $htmlBuilder);
    }
    // Closes the root div in both branches, after the history or the no-history message.
    $htmlBuilder.decreaseIndent();
    $htmlBuilder.appendIndent();
    $htmlBuilder.append("</div>");
    $htmlBuilder.appendNewLine();
  }

  /**
   * Builds only the component tree, writing no markup; the guard and loops mirror renderTemplate
   * so the same CommentContent children exist in both passes.
   */
  protected void doBuildComponentTree(Map<String, Object> $args, TBuilderContext $htmlBuilder) {
    if (!(EntityOperations.equals(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")), null) || EntityOperations.isNew(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) && !QueryOperations.isEmpty(EntityOperations.getHistory(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      for (CompositeHistoryItem item : IssueUI.getHistoryWithRelatedComments(((Entity)$htmlBuilder.getCurrentTemplateComponent().getTemplateParameters().get("issue")), IssueChangeUtil.getChangeRenderer())) {
        // Items without comments add no children here, just as they add no comment block in
        // renderTemplate.
        if (!(QueryOperations.isEmpty(item.comments()))) {
          for (Entity comment : item.comments()) {
            Map<String, Object> templateParameters = new StringHashMap<Object>();
            templateParameters.put("comment", comment);
            templateParameters.put("show", false);

            TemplateComponent currentTemplateComponent = $htmlBuilder.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String templateName = "CommentContent";
              childTemplateComponent = $htmlBuilder.getOldChildTemplateComponent(templateName);
              // Reuses the earlier child with fresh parameters or creates one, the same choice
              // renderTemplate makes in the opposite order.
              if (childTemplateComponent != null) {
                childTemplateComponent.setTemplateParameters(templateParameters);
              } else {
                childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, templateName, templateParameters);
              }
              // Registration happens only when a current component exists, since there is nothing
              // to register the child under otherwise.
              currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
              // Without a current component the child is built from its parameters alone.
              childTemplateComponent = new CommentContent_HtmlTemplateComponent(templateParameters);
            }
            // Recurses into the child so its own sub-components are built as well.
            TemplateComponent.buildComponentTree(childTemplateComponent, $htmlBuilder);
          }
        }
      }
    }
  }
}
