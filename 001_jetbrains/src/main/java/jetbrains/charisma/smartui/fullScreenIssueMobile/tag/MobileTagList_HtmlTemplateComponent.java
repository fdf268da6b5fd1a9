/*
 * Renders the issue's explicit tags as a compact list, cutting long names short, and adds an "edit
 * tags" item when the current user may tag the issue with at least one tag. The before-render hook
 * loads the explicit tags and sets the hasTags flag. renderTemplate and getEditTagsLabel both read
 * those fields, so the label depends on the hook having run first. onEnter sets a default for the
 * "all" parameter.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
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

public class MobileTagList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by the before-render hook from IssueImpl.getExplicitTags for the "issue" parameter.
   */
  private Iterable<Entity> explicitTags;
  /**
   * Decides whether tag items are rendered and which label the edit item shows; it stays false
   * until the hook runs.
   */
  private boolean hasTags;

  public MobileTagList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileTagList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileTagList", templateParameters);
  }

  public MobileTagList_HtmlTemplateComponent() {
    super(null, null, "MobileTagList");
  }

  protected void initEventHandlers() {
    // Runs before each render so that the fields match the issue's current tags, including right
    // after a change made elsewhere.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        MobileTagList_HtmlTemplateComponent.this.explicitTags = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)MobileTagList_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).getExplicitTags((Entity)MobileTagList_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
        MobileTagList_HtmlTemplateComponent.this.hasTags = !(QueryOperations.isEmpty(MobileTagList_HtmlTemplateComponent.this.explicitTags));
      }
    };
  }

  /**
   * Makes sure "all" is present as Boolean.FALSE when the caller did not pass it, without
   * overwriting a value that was supplied.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("all") == null) {
      getTemplateParameters().put("all", Boolean.FALSE);
    }
  }

  /**
   * Writes a wrapper div holding a ul: one li per explicit tag, then an optional li for editing
   * tags.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsWrapper")});
    // The wrapper div is the refresh target, so a refresh re-renders both the tags and the edit
    // item.
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagsWrapper"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsWrapper")})));
    builderContext.append("\"");
    builderContext.append(" class=\"m-tags-wrapper\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagList")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no explicit tags, the ul can still contain the edit item below.
    if (((MobileTagList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasTags) {
      for (Entity tag : ((MobileTagList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).explicitTags) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"m-list-item\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"m-tag-item ");
        // The tag's color class comes from its persistent class instance and is appended after the
        // fixed m-tag-item class.
        builderContext.append(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Names longer than 20 characters are cut to their first 20, escaped, and passed to the
        // "{tag_name}_dots" message. For example, a 25-character name shows 20 characters plus the
        // message's suffix, while a name of exactly 20 is printed in full.
        if (((String)PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())).length() > 20) {
          ((jetbrains.mps.internationalization.runtime.Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileTagList.{tag_name}_dots", builderContext, new Object[]{HtmlStringUtil.html(StringUtils.substring((String)PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()), 0, 20))});
        } else {
          // Short names are escaped and written directly; a missing name falls back to
          // IssueFolderImpl.getNullName().
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    // This query is evaluated here at render time: the item appears only if at least one of the
    // user's tags passes canTagUntagIssue for this issue.
    if (!(QueryOperations.isEmpty(Sequence.fromIterable(IssueTagImpl.getTags(CurrentUserResidence.getResident())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return IssueTagImpl.canTagUntagIssue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), it, CurrentUserResidence.getResident());
      }
    })))) {
      builderContext.appendIndent();
      // Contains only the edit label and an arrow entity; the item has no cn or id.
      builderContext.append("<li");
      builderContext.append(" class=\"m-show-tags\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("");
      // The label is HTML-escaped. The &rsaquo; entity after it is appended unescaped, so it
      // renders as an arrow.
      builderContext.append(HtmlStringUtil.html(((MobileTagList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEditTagsLabel()));
      builderContext.append("&rsaquo;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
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
   * With tags, the label is the "MobileTagList.Change" message; without tags, it is
   * "commands.Add_tag" followed by a space, which separates it from the arrow that renderTemplate
   * appends.
   */
  public String getEditTagsLabel() {
    return hasTags ? ((jetbrains.mps.internationalization.runtime.Localizer)ServiceLocator.getBean("localizer")).localizedMsg("MobileTagList.Change", new Object[]{}) : ((jetbrains.mps.internationalization.runtime.Localizer)ServiceLocator.getBean("localizer")).localizedMsg("commands.Add_tag", new Object[]{}) + " ";
  }
}
