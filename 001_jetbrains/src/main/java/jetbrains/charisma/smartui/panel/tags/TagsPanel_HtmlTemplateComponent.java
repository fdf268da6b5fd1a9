/*
 * Renders an issue's explicit tags as an HTML tag list, with a "Remove tag" link on each tag the
 * current user may untag. Before each render, a handler loads the issue's tags into a field and
 * records whether the list is empty; renderTemplate then reads both. Clicking a remove link
 * removes that tag, re-renders the panel and calls an optional "tagRemoved" callback. onEnter
 * gives the "plain" and "fsi" flags a default of false, because rendering unboxes them.
 */
package jetbrains.charisma.smartui.panel.tags;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TagsPanel_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {

  /**
   * Tags of the "issue" parameter, reloaded before each render and iterated by renderTemplate.
   */
  private Iterable<Entity> explicitTags;
  /**
   * True when explicitTags is empty; it decides the container's CSS classes and whether any tag
   * items are written.
   */
  private boolean noTags;

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name, "TagsPanel" is used.
   */
  public TagsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TagsPanel", templateParameters);
  }

  public TagsPanel_HtmlTemplateComponent() {
    super(null, null, "TagsPanel");
  }

  @Override
  protected void initEventHandlers() {
    // Reloading here, not once at construction, means a refresh after an untag shows the tag list
    // without the removed tag.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        explicitTags = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getExplicitTags((Entity) getTemplateParameters().get("issue"));
        noTags = QueryOperations.isEmpty(explicitTags);
      }
    };
    // Handles clicks on the "untag" links; the tag to remove arrives as the click's first
    // parameter, read as an Entity.
    addEventHandler(new TemplateEventHandler(getWidget("untag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueTagImpl.removeTag((Entity) getTemplateParameters().get("issue"), HtmlComponentUtil.getParameter(0, Entity.class));
        // The refresh renders the panel again, which runs the before-render handler and so reloads
        // explicitTags and noTags.
        Widget.addCommandResponseSafe(TagsPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(TagsPanel_HtmlTemplateComponent.this));
        // The "tagRemoved" callback is optional; when it is absent, nothing more happens after the
        // refresh.
        if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("tagRemoved")) != null) {
          ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("tagRemoved")).invoke();
        }
      }
    }));
  }

  /**
   * renderTemplate casts "plain" and "fsi" to Boolean and unboxes them, so a missing flag would
   * throw a NullPointerException; the defaults here prevent that.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("plain") == null) {
      getTemplateParameters().put("plain", false);
    }
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, falling back to the labeled input name for
    // "tagsPanel" and the issue; registering it as the refresh element id ties later refreshes to
    // this element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
    setRefreshElementId(id);

    // When tryRenderHidden reports true, the method returns before writing any of the markup
    // below.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagsPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // The container's p0 attribute carries the issue, converted to a string by the
    // typeConvertManager bean and HTML-escaped.
    builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsPanel"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    // Three flags fill the class list; for example, no tags with fsi false gives "tag-list hidden
    // ", tags with fsi true gives "tag-list  fsi-tags ", and no tags with fsi true gives "tag-list
    // fsi-tags fsi-tags_empty".
    builderContext.append(" class=\"tag-list ");
    if (noTags && !(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi")))) {
      builderContext.append("hidden");
    }
    builderContext.append(" ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.append("fsi-tags");
    }
    builderContext.append(" ");
    if (noTags && ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.append("fsi-tags_empty");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // With no tags, only the empty container div is written, so the fsi empty-state class or the
    // hidden class still applies.
    if (noTags == false) {
      for (Entity tag : explicitTags) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"tag-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"yt-tag ");
        // Each tag's CSS class comes from its IssueTag persistent class, alongside the fixed
        // "yt-tag" class.
        builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\"");
        // In plain mode the tag div carries the full name as its title, since plain mode shows
        // only the shortened name and no link.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain"))) {
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()))));
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("plain")) == false) {
          // The remove link is written only when canTagUntagIssue allows the current resident to
          // untag this issue; the tag link below is written either way.
          if (IssueTagImpl.canTagUntagIssue((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), tag, CurrentUserResidence.getResident())) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("untag"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // This p0 holds the tag itself, which the untag click handler receives as its Entity
            // parameter.
            builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // Each tag gets its own id, checked against the "untag" input name and that tag.
            builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("untag"), tag))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(("Remove tag")));
            builderContext.append("\"");
            builderContext.append(" class=\"tag-delete\"");
            // The href does nothing; the click is handled through the "untag" event, and the link
            // shows a multiplication-sign glyph.
            builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html((((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html((builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), tag))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // A name-less tag falls back to IssueFolderImpl.getNullName() for the title.
          builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()))));
          builderContext.append("\"");
          builderContext.append(" class=\"tag-link\"");
          builderContext.append(" href=\"");
          // The link target combines the "folder" parameter with the tag's query via
          // SpecialFolders.getUrl.
          builderContext.append(HtmlStringUtil.html((SpecialFolders.getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag)))));
          builderContext.append("\">");
          // The visible text is shortened by getTagName, while the title above holds the full
          // name.
          builderContext.append(HtmlStringUtil.html((((TagsPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagName(tag))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          // Plain mode writes only the escaped, shortened name, with no links inside the tag div.
          builderContext.append(HtmlStringUtil.html((((TagsPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagName(tag))));
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // Closes the container and undoes the indent added after its opening tag, so nesting stays
    // balanced whether or not any tags were written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Shortens a tag name to 50 characters plus "..." when it is longer: a 60-character name becomes
   * its first 50 characters followed by "...", 53 characters in all, while a name of exactly 50
   * characters is returned unchanged. A missing name is replaced by IssueFolderImpl.getNullName()
   * before the length check.
   */
  public String getTagName(Entity tag) {
    int MAX_LENGHT = 50;
    String name = PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
    return (name.length() > MAX_LENGHT ? StringUtils.substring(name, 0, MAX_LENGHT) + "..." : name);
  }
}
