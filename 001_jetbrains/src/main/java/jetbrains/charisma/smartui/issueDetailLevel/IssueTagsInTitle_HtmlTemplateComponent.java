/*
 * Renders the explicit tags of the issue held in the "i" parameter as a div of tag chips. Each
 * chip has a link that filters issues by that tag and, when the current user may untag the issue,
 * a remove link that raises the "untag" click event. The before-render handler fills issueTag and
 * noTags from the issue and IssueRequestDataHolder, and renderTemplate only reads those fields, so
 * render depends on that handler having run first for the same component. The untag handler
 * removes the tag sent as event parameter 0 and queues a refresh of this component by the element
 * id that renderTemplate registers. Tag names longer than 50 characters are cut short.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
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

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueTagsInTitle_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Explicit tags of the issue, recomputed before each render and iterated while writing the
   * chips.
   */
  private Iterable<Entity> issueTag;
  /**
   * True when issueTag is empty; it marks the div hidden and skips the chip loop.
   */
  private boolean noTags;

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateDeclName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateDeclName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateDeclName) {
    super(null, parentTemplateComponent, templateDeclName);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, String templateDeclName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateDeclName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateDeclName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateDeclName, templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTagsInTitle", templateParameters);
  }

  public IssueTagsInTitle_HtmlTemplateComponent() {
    super(null, null, "IssueTagsInTitle");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext param) {
        // Supplies the star and me values that getExplicitTags needs alongside the issue entity.
        IssueRequestDataHolder dto = IssueRequestDataHolder.get();
        IssueTagsInTitle_HtmlTemplateComponent.this.issueTag = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("i")), "Issue")).getExplicitTags(dto.getStar(), dto.getMe(), ((Entity) IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("i")));
        // Caching emptiness here lets render decide both the div's class and whether to loop
        // without querying again.
        IssueTagsInTitle_HtmlTemplateComponent.this.noTags = QueryOperations.isEmpty(IssueTagsInTitle_HtmlTemplateComponent.this.issueTag);
      }
    };
    // Bound to the click event of the "untag" widget. Each remove link writes that widget's ref
    // path as cn and the tag as p0, which is how HtmlComponentUtil.getParameter(0, Entity.class)
    // gets the tag back.
    addEventHandler(new TemplateEventHandler(getWidget("untag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueTagImpl.removeTag(((Entity) IssueTagsInTitle_HtmlTemplateComponent.this.getTemplateParameters().get("i")), (Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        // The refresh re-runs the before-render handler, so after the last tag is removed noTags
        // becomes true and the div renders hidden.
        Widget.addCommandResponseSafe(IssueTagsInTitle_HtmlTemplateComponent.this, HtmlTemplate.refresh(IssueTagsInTitle_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> __templateComponentTypeParMap, TBuilderContext __builderContext) {
    // The id combines the "tags" labeled input name with the issue, so each issue's tag list has
    // its own id. setRefreshElementId records that id for later refreshes. When tryRenderHidden
    // returns true, nothing more is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tags"), (Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i")});
    setRefreshElementId(id);
    if (tryRenderHidden(__templateComponentTypeParMap, __builderContext, id)) {
      return;
    }
    __builderContext.appendIndent();
    __builderContext.append("<div");
    // cn and p0 name the "tags" widget and the issue, using the same attribute pattern as the
    // links below.
    __builderContext.append(" cn=\"");
    __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("tags"));
    __builderContext.append("\"");
    __builderContext.append(" p0=\"");
    __builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i"))));
    __builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
    __builderContext.append(" id=\"");
    __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tags"), (Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i")})));
    __builderContext.append("\"");
    __builderContext.append(" class=\"tag-list tag-list_issues ");
    // With no tags the div is still written with its id, only given the "hidden" class.
    if (noTags) {
      __builderContext.append("hidden");
    }
    __builderContext.append("\"");
    __builderContext.append(">");
    __builderContext.appendNewLine();
    __builderContext.increaseIndent();
    // Chips appear only if tags exist and the TAG field is visible under the "propertyVisibility"
    // parameter.
    if (!(noTags) && PredefinedField.TAG.isVisible((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility"))) {
      for (Entity tag : issueTag) {
        __builderContext.appendIndent();
        __builderContext.append("<span class=\"yt-tag ");
        __builderContext.append(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        __builderContext.append("\">");
        __builderContext.appendNewLine();
        __builderContext.increaseIndent();
        // The remove link is written only when canTagUntagIssue allows the current resident to
        // untag this tag on this issue.
        if (IssueTagImpl.canTagUntagIssue(((Entity) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("i")), tag, CurrentUserResidence.getResident())) {
          __builderContext.appendIndent();
          __builderContext.append("<a");
          __builderContext.append(" cn=\"");
          __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("untag"));
          __builderContext.append("\"");
          __builderContext.append(" p0=\"");
          __builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag)));
          __builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
          __builderContext.append(" id=\"");
          // Adding the tag to the id seed gives each remove link a distinct id within the same
          // issue.
          __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("untag"), tag})));
          __builderContext.append("\"");
          __builderContext.append(" title=\"");
          __builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTagsInTitle.Remove_tag", new Object[]{__builderContext})));
          __builderContext.append("\"");
          __builderContext.append(" class=\"yt-tag__delete\"");
          __builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
          __builderContext.appendNewLine();
        }
        __builderContext.appendIndent();
        __builderContext.append("<a");
        __builderContext.append(" cn=\"");
        __builderContext.append(__builderContext.getCurrentTemplateComponent().getRefPath("tagLink"));
        __builderContext.append("\"");
        __builderContext.append(" p0=\"");
        __builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag)));
        __builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__builderContext);
        __builderContext.append(" id=\"");
        __builderContext.append(HtmlStringUtil.html(__builderContext.checkId("id", new Object[]{__builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagLink"), tag})));
        __builderContext.append("\"");
        __builderContext.append(" title=\"");
        __builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueTagsInTitle.Filter_issues_by_tag", new Object[]{__builderContext})));
        __builderContext.append("\"");
        __builderContext.append(" class=\"yt-tag__link\"");
        __builderContext.append(" href=\"");
        // The filter link points to the folder from filterData combined with the tag's own query,
        // via SpecialFolders.getUrl.
        __builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(((FilterData) __builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getQuery(tag))));
        __builderContext.append("\">");
        // The visible text is the name as shortened by getTagName, not the raw name.
        __builderContext.append(HtmlStringUtil.html(((IssueTagsInTitle_HtmlTemplateComponent) __builderContext.getCurrentTemplateComponent()).getTagName(tag)));
        __builderContext.append("</a>");
        __builderContext.appendNewLine();
        __builderContext.decreaseIndent();
        __builderContext.appendIndent();
        __builderContext.append("</span>");
        __builderContext.appendNewLine();
      }
    }
    __builderContext.decreaseIndent();
    __builderContext.appendIndent();
    __builderContext.append("</div>");
    __builderContext.appendNewLine();
  }

  /**
   * An unset name falls back to IssueFolderImpl.getNullName() before the length is compared with
   * 50.
   */
  private boolean tagNameIsTooLong(Entity tag) {
    return PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()).length() > 50;
  }

  /**
   * A 60-character name becomes its first 50 characters plus "...", 53 in all. A name of exactly
   * 50 characters is kept whole.
   */
  private String getTagName(Entity tag) {
    return tagNameIsTooLong(tag) ? StringUtils.substring(PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName()), 0, 50) + "..." : PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
  }
}
