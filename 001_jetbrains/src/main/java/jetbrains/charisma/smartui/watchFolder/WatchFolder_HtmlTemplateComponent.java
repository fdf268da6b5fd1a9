/*
 * Renders one watch folder, taken from the "folder" template parameter, as an HTML row with a menu
 * toggle link, a link that opens the folder's query, and an issue count read from the "counts"
 * parameter. The one render method writes markup through the shared TBuilderContext, and each
 * attribute value is read from the folder entity at the moment it is written. The static helpers
 * below answer ownership and share-group questions for the toggle link's CSS classes. The
 * component also writes a JavaScript call that registers the rendered settings widget with the
 * client-side highlighter.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The constructors differ only in whether an action controller, a parent component or parameters
 * are supplied; whatever is left out is passed to the superclass as null.
 */
public class WatchFolder_HtmlTemplateComponent extends TemplateComponent {
  public WatchFolder_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public WatchFolder_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public WatchFolder_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public WatchFolder_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without an explicit name, the template name defaults to "WatchFolder".
   */
  public WatchFolder_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatchFolder", templateParameters);
  }
  public WatchFolder_HtmlTemplateComponent() {
    super(null, null, "WatchFolder");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    
    // The refresh id is built from three inputs: the "id" parameter, the labeled input name of the
    // watchFolderSettings widget, and the folder entity. Registering it as the refresh element id
    // lets a later partial refresh find this component's root element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"));
    setRefreshElementId(id);
    // The refresh id is set before this check, so it is registered even when the component renders
    // hidden; in that case the method returns before writing any markup.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // cn carries the widget's reference path, and p0 carries the folder converted to a string by
    // the typeConvertManager bean and HTML-escaped. The two links below repeat this pattern.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderSettings"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The div's id goes through checkId with the same three inputs used for the refresh id at the
    // top of the method.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table class=\"watchFolder\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td class=\"watchType\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleMenuLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleMenuLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
            builderContext.append("\"");
            builderContext.append(" class=\"ico ");
            // The icon class is the folder's CSS class taken from its IssueFolder persistent
            // class, followed by optional flags that are each separated by a space.
            builderContext.append(((IssueFolderImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "IssueFolder")).getCssClass((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder")));
            builderContext.append(" ");
            // "star" is added only when the folder's name is exactly "Star". A folder with no name
            // is read as "<noname>", so it never matches.
            if (objectsEqual(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "name", String.class, "<noname>"), "Star")) {
            builderContext.append("star");
            }
            builderContext.append(" ");
            // "share" is added whenever isOwnerOfFolder is false, and that helper also returns
            // false when the WatchFolder view of the entity is null.
            if (!(isOwnerOfFolder(DnqUtils.as((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "WatchFolder")))) {
            builderContext.append("share");
            }
            builderContext.append(" ");
            // "mine" needs both ownership and a non-null share group. For example, an owned folder
            // with no share group gets neither "share" nor "mine", which leaves only the spaces
            // between the flags.
            if (isOwnerOfFolderChecked(DnqUtils.as((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "WatchFolder")) && !(EntityOperations.equals(getShareGroup(DnqUtils.as((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "WatchFolder")), null))) {
            builderContext.append("mine");
            }
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<span");
              builderContext.append(" class=\"more-arrow ");
              builderContext.append(((IssueFolderImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "IssueFolder")).getCssClass((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder")));
              builderContext.append("\"");
              // &#9660; is the down-pointing triangle that marks the menu toggle.
              builderContext.append(">&#9660;</span>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderLink"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The tooltip is the folder's title from its IssueFolder persistent class,
            // HTML-escaped.
            builderContext.append(HtmlStringUtil.html(((IssueFolderImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "IssueFolder")).getTitle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
            builderContext.append("\"");
            builderContext.append(" class=\"closure-wrapper\"");
            builderContext.append(" href=\"");
            // The link target is built by SpecialFolders.getUrl from the current resident's
            // profile filterFolder and the folder's own query.
            builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder"), ((IssueFolderImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "IssueFolder")).getQuery((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder")))));
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<span class=\"closure-target\">");
              // The visible label is the folder name, shown as "<noname>" when the name is absent.
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"), "name", String.class, "<noname>")));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span id=\"");
            // The count span's id comes from checkId with the "ic" prefix and the folder, which
            // gives each folder's count element its own id.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("ic", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
            builderContext.append("\" title=\"Number of issues\" class=\"light\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
              builderContext.appendIndent();
              // The "counts" parameter must hold a FolderCounts, otherwise this cast fails; the
              // count for this folder is HTML-escaped before it is written.
              builderContext.append(HtmlStringUtil.html(((FolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")).count((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
              builderContext.append("");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the "__JAVASCRIPT_CONTENT__" block rather than inline in the div, so
      // it is emitted wherever the framework places that block.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      // The call passes three arguments: the folder string, the settings widget found by its
      // global widget id, and a one-element array holding the folder string again. Each value is
      // escaped with JsStringUtil.stringLiteral, which makes it safe inside the double quotes.
      builderContext.append("charisma.smartui.WatchFolderHighlighter.register(\"");
      builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
      builderContext.append("\", cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "watchFolderSettings"))));
      builderContext.append("\", [\"");
      builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folder"))));
      builderContext.append("\"]));");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    // The indent is decreased only after the content block has closed, and this matches the
    // increase made right after the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Returns false for a null folder; otherwise it delegates to the WatchFolder persistent class's
   * isOwner check.
   */
  private static boolean isOwnerOfFolder(Entity folder) {
    if (!(EntityOperations.equals(null, folder))) {
      return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isOwner(folder);
    }
    return false;
  }

  /**
   * Its body is identical to isOwnerOfFolder, so both helpers give the same answer for the same
   * folder.
   */
  private static boolean isOwnerOfFolderChecked(Entity folder) {
    if (!(EntityOperations.equals(null, folder))) {
      return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isOwner(folder);
    }
    return false;
  }

  /**
   * Returns null for a null folder, and that null is what the "mine" check tests against.
   */
  private static Entity getShareGroup(Entity folder) {
    if (!(EntityOperations.equals(null, folder))) {
      return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).getShareGroup(folder);
    }
    return null;
  }

  private static boolean objectsEqual(Object a, Object b) {
    // Null-tolerant equality: two nulls are equal, and a null never equals a non-null value.
    return (a != null) ? a.equals(b) : a == b;
  }

}
