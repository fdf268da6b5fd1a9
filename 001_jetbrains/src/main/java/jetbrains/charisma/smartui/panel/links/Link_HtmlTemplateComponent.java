/*
 * Renders one issue link as a list item that shows the target issue's id. In full mode the item
 * also carries a delete control and a popup container holding a LinkPreview child; in light mode
 * it holds only a span with the id. onEnter fills in default flags and stores READ access to the
 * target issue in a field. renderTemplate and doBuildComponentTree both read that field, so
 * onEnter has to run before either of them. The "delete" click handler unlinks the link and
 * refreshes the parent. The showPreview handler loads the child registered as "p" and then shows
 * the "pu" popup.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.Link;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Link_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds whether the current user may READ the link's target ("to") issue. onEnter sets it, and
   * it stays false until then. It decides the "resolved" class, whether the anchor href is a real
   * issue URL, and the child's "hasAccess" parameter.
   */
  private boolean hasAccessToTargetIssue;

  public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Link_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Link_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Link_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, this constructor uses "Link" and passes no action controller or
   * parent.
   */
  public Link_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Link", templateParameters);
  }

  public Link_HtmlTemplateComponent() {
    super(null, null, "Link");
  }

  protected void initEventHandlers() {
    // The first function removes the link and refreshes the parent. The second function, passed
    // alongside it, returns canDelete(), the same rule renderTemplate uses to decide whether to
    // emit the delete anchor.
    addEventHandler(new TemplateEventHandler(getWidget("delete").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((Link)getTemplateParameters().get("link")).unlink();
        // The parent is refreshed rather than this component, so the surrounding list renders
        // again without the removed link.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return canDelete();
      }
    }));
    // Binds the "methodCall_showPreview" event path to showPreview().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPreview")) {
      public void handle() {
        showPreview();
      }
    });
  }

  protected void onEnter() {
    // Missing flags default to false. renderTemplate and doBuildComponentTree cast "lightVersion"
    // to Boolean and unbox it, so a null there would throw.
    if (getTemplateParameters().get("expanded") == null) {
      getTemplateParameters().put("expanded", false);
    }
    if (getTemplateParameters().get("lightVersion") == null) {
      getTemplateParameters().put("lightVersion", false);
    }
    if (getTemplateParameters().get("isIe7") == null) {
      getTemplateParameters().put("isIe7", false);
    }
    // Access is computed once per entry, checking Operation.READ on the link's "to" issue. A
    // "link" parameter must be present, because a null link fails here.
    hasAccessToTargetIssue = ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) getTemplateParameters().get("link")).getTo(), "Issue")).isAccessible(Operation.READ, ((Link) getTemplateParameters().get("link")).getTo());
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the "linkKey" parameter. The same value becomes the refresh element id
    // and, through checkId, the li's id, so a refresh targets exactly this item.
    String id = ParameterUtil.getParameterString("link", new Object[]{(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")))});
    setRefreshElementId(id);
    {
      // When tryRenderHidden returns true, no markup for this item is written.
      if (tryRenderHidden(rootMap, builderContext, id)) return;
    }
    builderContext.appendIndent();
    builderContext.append("<li id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("link", new Object[]{(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")))})));
    builderContext.append("\" class=\"");
    // The && short-circuits, so isResolved is queried only when the target is readable. An
    // inaccessible target never gets the "resolved" class.
    if (hasAccessToTargetIssue && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).isResolved(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo())) {
      builderContext.append("resolved");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // When lightVersion is true, the else branch writes only a span. No delete anchor, popup or
    // preview child is produced.
    if (!((Boolean) ((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))) {
      {
        // The delete anchor appears only when canDelete() holds. Its cn ref "delete" is the widget
        // whose click event the handler from initEventHandlers listens to.
        if (((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canDelete()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"))})));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The tooltip text comes from the "localizer" bean under key "Link.Remove_link" and is
          // HTML-escaped before it is placed in the attribute.
          builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Link.Remove_link", new Object[]{builderContext})));
          builderContext.append("\"");
          builderContext.append(" class=\"delete\"");
          builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tl"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tl"))})));
      builderContext.append("\"");
      builderContext.append(" class=\"link\"");
      builderContext.append(" href=\"");
      // A readable target gets the "Issue" template URI with an issueId query parameter, converted
      // through the "typeConvertManager" bean. Otherwise the href is a no-op javascript URL, while
      // the id text inside the anchor is still rendered.
      builderContext.append(HtmlStringUtil.html((hasAccessToTargetIssue ? UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).getId(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))}) : "javascript:void(0)")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).getId(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo())));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This div is the "pu" widget that showPreview later shows as a popup.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pu"))})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent issueContainer ");
      // Uses the same resolved check as the li above, so the popup container and the list item
      // carry the "resolved" class together.
      if (hasAccessToTargetIssue && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).isResolved(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo())) {
        builderContext.append("resolved");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      // These four parameters match the ones doBuildComponentTree builds for the same child, so
      // both paths configure the preview the same way.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo());
      childTemplateParameters.put("key", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")));
      childTemplateParameters.put("hasAccess", hasAccessToTargetIssue);
      childTemplateParameters.put("isIe7", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // When a previous child named "p" exists, it is reused and given the new parameter map. Only
      // when none exists is a new LinkPreview component constructed under this component.
      if (currentTemplateComponent != null) {
        String childTemplateName = "p";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new LinkPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created with no controller, parent or template
        // name.
        childTemplateComponent = new LinkPreview_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("p");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name so that
        // getChildrenTemplateComponents(this).get("p") can find it in showPreview.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The preview's markup is written inside the jt-panel-content div, between the opening and
      // closing tags appended around this call.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"link\"");
      builderContext.append(">");
      // Light mode always shows the target's id, whether or not hasAccessToTargetIssue is true,
      // but never as a link.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo(), "Issue")).getId(((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Follows the render path: the preview child is built only when lightVersion is false.
    if (!((Boolean) ((Link_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((Link) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("link")).getTo());
      childTemplateParameters.put("key", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkKey")));
      childTemplateParameters.put("hasAccess", hasAccessToTargetIssue);
      childTemplateParameters.put("isIe7", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isIe7")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "p";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses an existing "p" child with the new parameters, otherwise creates one. Either way
        // it is added as a child of the current component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LinkPreview_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component, the child comes from the constructor that takes only the
        // parameter map.
        childTemplateComponent = new LinkPreview_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  public boolean canDelete() {
    // Deleting requires Operation.LINK on both the "from" and "to" issues. A null "link" parameter
    // short-circuits to false before either issue is looked up.
    return (Link) getTemplateParameters().get("link") != null && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) getTemplateParameters().get("link")).getFrom(), "Issue")).isAccessible(Operation.LINK, ((Link) getTemplateParameters().get("link")).getFrom()) && ((IssueImpl) DnqUtils.getPersistentClassInstance(((Link) getTemplateParameters().get("link")).getTo(), "Issue")).isAccessible(Operation.LINK, ((Link) getTemplateParameters().get("link")).getTo());
  }

  public void showPreview() {
    // Looks up the preview child by the name "p" registered during rendering or tree building.
    // That registration happens only when lightVersion is false.
    Widget.addCommandResponseSafe((LinkPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p"), HtmlTemplate.load((LinkPreview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p")));
    // The preview content is loaded first, then the "pu" popup is shown through its widget id.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("pu", new Object[0])), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("pu", new Object[0])).getWidgetId()));
  }
}
