/*
 * Renders one issue comment as HTML, but only when the comment is accessible to the viewer. The
 * comment's wiki text goes through the wiki processor and is written out. A comment flagged as
 * deleted is wrapped in a "comment_deleted" block and may get localized restore and
 * permanent-delete links. When "show" is true and a non-empty "change" list is passed, a child
 * "ch" component is attached for the related change. onEnter supplies false for a missing "show".
 * The before-render handler caches permission flags in fields that renderTemplate reads.
 * renderTemplate writes markup and builds the child, while doBuildComponentTree builds only the
 * child, under the same combined condition.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for a single comment. It reads all its inputs from the template parameters
 * "comment", "show", "change", "attachmentUpdated" and "attachmentDeleted", so callers must put
 * them there under those exact keys.
 */
public class CommentContent_HtmlTemplateComponent extends TemplateComponent {

  private Entity permittedGroup;
  /**
   * Set by the before-render handler; true only when "show" is true and the viewer may update or
   * delete the comment. It decides whether the restore controls are written for a deleted comment.
   */
  private boolean showControls;
  private boolean canUpdate;
  private boolean canDelete;

  /**
   * The constructors differ only in which of action controller, parent and name they pass up; the
   * last two take the fixed name "CommentContent" and have neither parent nor controller.
   */
  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public CommentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> templateParameters) {
    super(templateActionController, null, name, templateParameters);
  }

  public CommentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  public CommentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentContent", templateParameters);
  }

  public CommentContent_HtmlTemplateComponent() {
    super(null, null, "CommentContent");
  }

  /**
   * The handler is rebuilt here and recomputes its fields from the current "comment" parameter on
   * every render, so the flags never carry over from an earlier comment bound to the same
   * component.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        permittedGroup = AssociationSemantics.<Entity>getToOne(((Entity) getTemplateParameters().get("comment")), "permittedGroup");
        // "show" is unboxed from the parameter map, so it must hold a Boolean. The && skips the
        // two permission lookups in changesAllowed whenever "show" is false.
        showControls = (Boolean) getTemplateParameters().get("show") && changesAllowed();
        // Both flags come from the comment's persistent class, asking for UPDATE and DELETE on
        // this exact comment entity.
        canUpdate = ((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).isAccessible(Operation.UPDATE, ((Entity) getTemplateParameters().get("comment")));
        canDelete = ((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).isAccessible(Operation.DELETE, ((Entity) getTemplateParameters().get("comment")));
      }
    };
  }

  /**
   * Fills in false when the caller gave no "show" value, because the handler and both build
   * methods cast and unbox that parameter.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("show") == null) {
      getTemplateParameters().put("show", false);
    }
  }

  /**
   * Nothing at all is written, child component included, unless the comment passes the
   * operation-less accessibility check.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).isAccessible(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
      // An unset "deleted" property reads as false, so only comments explicitly marked deleted
      // take this branch.
      if ((Boolean) PrimitiveAssociationSemantics.<Boolean>get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "deleted", Boolean.class, false)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"comment_deleted\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The comment text is processed with links resolved against the comment's issue and an
        // attribute filter built for that issue. Exceptions show expanded unless the current
        // user's profile has "exceptionsCollapsed" set; the processed result is appended inside
        // the indented block.
        builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getText(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))))).setIssueLinkissue(AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue")).setCharismaWikiProcessor_exceptionsExpanded(!((Boolean) PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.<Entity>getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue"))).processSafe(builderContext));
        builderContext.appendNewLine();
        if (showControls) {
          builderContext.appendIndent();
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.{Restore}{_conditional__or_delete_permanently}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              // The anchor gets the ref path of "restoreCommentLink" as cn and the HTML-escaped
              // string form of the comment as p0. Template parameter attributes and an id made
              // unique per comment via checkId follow, and href javascript:void(0) keeps the
              // browser from navigating.
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("restoreCommentLink"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("restoreCommentLink"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
              builderContext.append("\"");
              builderContext.append(" href=\"");
              builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.Restore", builderContext);
              builderContext.append("</a>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              // The permanent-delete clause needs the stricter DELETE_NOT_OWN permission. Without
              // it this placeholder writes nothing and the sentence carries only the restore link.
              if (((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).isAccessible(Operation.DELETE_NOT_OWN, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))) {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent._or_{delete_permanently}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    // Same attribute layout as the restore link, but keyed by
                    // "permanentCommentDelete" for both the ref path and the id, so the two links
                    // stay distinguishable for the same comment.
                    builderContext.append("<a");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permanentCommentDelete"));
                    builderContext.append("\"");
                    builderContext.append(" p0=\"");
                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permanentCommentDelete"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")))));
                    builderContext.append("\"");
                    builderContext.append(" href=\"");
                    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
                    builderContext.append("\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentContent.delete_permanently", builderContext);
                    builderContext.append("</a>");
                  }
                }});
              }
            }
          }});
          builderContext.appendNewLine();
        }
        // Undoes the indent added when the div was opened, so the closing tag lines up with the
        // opening one.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        // A comment that is not deleted gets the same wiki processing but no wrapper and no
        // controls, whatever showControls holds.
        builderContext.appendIndent();
        builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).getText(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))))).setIssueLinkissue(AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue")).setCharismaWikiProcessor_exceptionsExpanded(!((Boolean) PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.<Entity>getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue"))).processSafe(builderContext));
        builderContext.appendNewLine();
      }
      // The current component is cast back to this class so the private hasChange can be called.
      // With "show" false or no changes, no child is added on this render.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show") && ((jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
        // The child gets the comment's issue plus the caller's change list and both attachment
        // callbacks, passed on unchanged under the same keys.
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue"));
        childTemplateParameters.put("change", ((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));
        childTemplateParameters.put("attachmentUpdated", ((_FunctionTypes._void_P1_E0<? super Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
        childTemplateParameters.put("attachmentDeleted", ((_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted")));
        TemplateComponent childTemplateComponent = null;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateComponentName = "ch";
          // A child built under the name "ch" in an earlier pass is reused with its parameters
          // replaced; otherwise a new child is created with this component as its parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateComponentName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new jetbrains.charisma.smartui.comments.CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateComponentName, childTemplateParameters);
          }
        } else {
          // With no current component the child is created detached, with null controller, parent
          // and name, and it is not registered below.
          childTemplateComponent = new jetbrains.charisma.smartui.comments.CommentRelatedChange_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // The ref name is set in both cases, and the child is then registered under its template
        // name before being rendered into the same context.
        childTemplateComponent.setRefName("ch");
        if (builderContext.getCurrentTemplateComponent() != null) {
          builderContext.getCurrentTemplateComponent().addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Builds the component tree without writing markup. Its single condition matches the nesting in
   * renderTemplate: accessible, "show" true and at least one change. Keep the two methods in step
   * when changing that condition or the child's parameters.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "IssueComment")).isAccessible(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))) && (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("show") && ((jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasChange()) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", AssociationSemantics.<Entity>getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")), "issue"));
      childTemplateParameters.put("change", ((List<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));
      childTemplateParameters.put("attachmentUpdated", ((_FunctionTypes._void_P1_E0<? super Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated")));
      childTemplateParameters.put("attachmentDeleted", ((_FunctionTypes._void_P0_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted")));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateComponentName = "ch";
        // Reuses the earlier "ch" child exactly as renderTemplate does, so both paths end up
        // sharing one child instance under that name.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateComponentName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.comments.CommentRelatedChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateComponentName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // This detached case uses the one-argument constructor, unlike the four-argument one in
        // renderTemplate.
        childTemplateComponent = new jetbrains.charisma.smartui.comments.CommentRelatedChange_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * True when either DELETE or UPDATE is permitted on the comment. DELETE is checked first, and
   * UPDATE is looked up only when DELETE is refused.
   */
  private boolean changesAllowed() {
    return (((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).isAccessible(Operation.DELETE, ((Entity) getTemplateParameters().get("comment"))) || ((IssueCommentImpl) DnqUtils.<Entity>getPersistentClassInstance(((Entity) getTemplateParameters().get("comment")), "IssueComment")).isAccessible(Operation.UPDATE, ((Entity) getTemplateParameters().get("comment"))));
  }

  /**
   * A missing "change" parameter and an empty list both yield false. For example, change = []
   * gives false, while a list holding one entity gives true.
   */
  private boolean hasChange() {
    return (((List<Entity>) getTemplateParameters().get("change")) != null) && ListSequence.fromList(((List<Entity>) getTemplateParameters().get("change"))).isNotEmpty();
  }
}
