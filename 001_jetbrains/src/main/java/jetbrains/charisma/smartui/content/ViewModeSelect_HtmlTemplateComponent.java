/*
 * Renders a view-mode button and its dropdown menu for the search request passed as
 * "searchRequest". The menu lists a tree-view entry followed by one entry per detail level. The
 * before-render handler reads the request data holder, decides whether hierarchy mode is on, and
 * looks up the request's detail level. renderTemplate reads the three fields that only this
 * handler sets, so it depends on the handler having run first. Each menu item carries a
 * data-view-ord attribute: 0 for the tree entry and the detail level's "ord" otherwise. A check
 * mark goes on the item that matches the active mode.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds per-render state that the before-render handler fills and renderTemplate reads back when
 * it emits the button label, data-view-ord and check marks.
 */
public class ViewModeSelect_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Request data holder for the current request, used only to decide whether hierarchy mode is on.
   */
  private IssueRequestDataHolder dto;
  private Entity detailLevel;
  /**
   * True when the data holder reports hierarchy mode for the search request; it then overrides the
   * detail level for the button label, ord and check mark.
   */
  private boolean isHierarchtMode;

  public ViewModeSelect_HtmlTemplateComponent(TemplateComponent _parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(null, _parentTemplateComponent, templateName, parameters);
  }

  public ViewModeSelect_HtmlTemplateComponent(TemplateComponent _parentTemplateComponent, String templateName) {
    super(null, _parentTemplateComponent, templateName);
  }

  public ViewModeSelect_HtmlTemplateComponent(TemplateActionController _templateActionController, String templateName, Map<String, Object> parameters) {
    super(_templateActionController, null, templateName, parameters);
  }

  public ViewModeSelect_HtmlTemplateComponent(TemplateActionController _templateActionController, TemplateComponent _parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(_templateActionController, _parentTemplateComponent, templateName, parameters);
  }

  /**
   * Standalone instance under the fixed template name "ViewModeSelect", with no action controller
   * or parent component.
   */
  public ViewModeSelect_HtmlTemplateComponent(Map<String, Object> parameters) {
    this(null, null, "ViewModeSelect", parameters);

  }

  public ViewModeSelect_HtmlTemplateComponent() {
    super(null, null, "ViewModeSelect");

  }

  /**
   * The handler fills dto, isHierarchtMode and detailLevel, all from the same "searchRequest"
   * template parameter.
   */
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        dto = IssueRequestDataHolder.get();
        isHierarchtMode = dto.isHierarchyMode((Entity)getTemplateParameters().get("searchRequest"));
        // The detail level comes from the persistent SearchRequest class instance rather than
        // straight from the entity.
        detailLevel = ((SearchRequestImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("searchRequest"), "SearchRequest")).getDetailLevel((Entity)getTemplateParameters().get("searchRequest"));
      }
    };
  }

  /**
   * Defaults "asLinks" to false when the caller did not pass it, because renderTemplate casts it
   * to Boolean and unboxes it, and a null value would throw NullPointerException.
   */
  protected void onEnter() {
    if(getTemplateParameters().get("asLinks") == null) {

      getTemplateParameters().put("asLinks", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The id is registered as the refresh element and then used for the hidden-render check; when
    // tryRenderHidden returns true, no other markup is emitted.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelSelect"));
    setRefreshElementId(id);
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }








    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelSelect"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelSelect"))));
    builderContext.append("\"");
    // The class attribute is built in pieces: with asLinks true it reads "jt-menu-button ring-btn
    // yt-btn_as-link view-mode", and with false it reads "jt-menu-button ring-btn  view-mode",
    // with two spaces.
    builderContext.append(" class=\"jt-menu-button ring-btn ");
    if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("asLinks")) {

      builderContext.append("yt-btn_as-link");
    }

    builderContext.append(" view-mode\"");
    builderContext.append(" data-toggle-onclick=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"view_active\" data-view-ord=\"");
    // Both branches of the conditional are unified to int, so the Integer ord is unboxed; in
    // hierarchy mode the value is 0, otherwise the detail level's ord, e.g. ord 2 gives
    // data-view-ord="2".
    builderContext.append(HtmlStringUtil.html(this.isHierarchtMode ? 0 : ((Integer)PrimitiveAssociationSemantics.get(detailLevel, "ord", Integer.class, null))));
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
    // The button label is the localized tree-view text in hierarchy mode and the current detail
    // level's title otherwise.
    if(this.isHierarchtMode) {

      builderContext.append(HtmlStringUtil.html(((ViewModeSelect_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTreeviewTooltip()));

    }
    else {


      builderContext.append(HtmlStringUtil.html(((DetailLevelImpl)DnqUtils.getPersistentClassInstance(detailLevel, "DetailLevel")).getTitle(detailLevel)));
    }
    builderContext.appendIndent();
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down ring-font-icon_caret-down_indented yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Menu list: the tree-view entry first, then the detail levels; the indent opened here is
    // closed right before "</ul>".
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showHierarchy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showHierarchy"))));
    builderContext.append("\"");
    builderContext.append(" class=\"view hierarchy-mode\"");
    // The fixed ord 0 matches the value the button's active span shows in hierarchy mode, which
    // ties the two together on the client side.
    builderContext.append(" data-view-ord=\"0\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The tree-view entry is checked only in hierarchy mode.
    if(this.isHierarchtMode) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"check-mark\"></span>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(((ViewModeSelect_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTreeviewTooltip()));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();


    // One menu entry per detail level, in the order DetailLevelImpl.getSorted returns them.
    for(Entity dl : DetailLevelImpl.getSorted()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detailLevelLink"));
      builderContext.append("\"");
      {
        // The detail level is turned into a string through the "typeConvertManager" bean and
        // emitted, HTML-escaped, as the p0 attribute of its link.
        Object detailLevelParameter = (((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(dl));

        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(detailLevelParameter));
        builderContext.append("\"");
      }
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // Unlike the button and the tree-view link, checkId is also given the detail level here.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detailLevelLink"), dl)));
      builderContext.append("\"");
      builderContext.append(" class=\"sb-change-dl-btn view\"");
      builderContext.append(" data-view-ord=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(dl, "ord", Integer.class, null)));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The hierarchy-mode guard ensures the tree-view entry and a detail-level entry are never
      // checked at the same time.
      if(EntityOperations.equals(dl, detailLevel) && !this.isHierarchtMode) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"check-mark\"></span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();


      builderContext.append(HtmlStringUtil.html(((DetailLevelImpl)DnqUtils.getPersistentClassInstance(dl, "DetailLevel")).getTitle(dl)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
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
  }

  /**
   * Looks up the "TopToolbar.Tree_view" message through the "localizer" bean; used for both the
   * button label and the tree-view menu entry.
   */
  public String getTreeviewTooltip() {

    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TopToolbar.Tree_view");
  }



}
