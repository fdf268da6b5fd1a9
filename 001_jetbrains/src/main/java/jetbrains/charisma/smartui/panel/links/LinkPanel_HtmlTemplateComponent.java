/*
 * Renders an issue's links as an HTML panel, with one list per link role and direction, one child
 * Link_HtmlTemplateComponent per link, and a "more" anchor when the view reports hidden links. The
 * before-render handler resolves an IssuesView, loads it and records whether it has links.
 * renderTemplate and doBuildComponentTree then walk that same view, one to write markup and the
 * other to build the matching child component tree. Clicking a "more" anchor raises that link's
 * limit in the show map, reinitialises the view and requests a refresh, which runs the
 * before-render step again.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.Link;
import jetbrains.youtrack.links.persistent.LinkDirection;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LinkPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Null until the before-render handler has run; rendering, tree building and the show-more
   * handler all read it.
   */
  private jetbrains.charisma.smartui.panel.links.IssuesView view;
  /**
   * Display limit per directed link, created on the first show-more click; a link with no entry
   * falls back to IssuesView.MAX_SHOW when the click is handled.
   */
  private Map<DirectedLink, Integer> show;
  private Entity metaIssue;
  /**
   * True only for Internet Explorer at version 7 or lower; handed to every child link as isIe7.
   */
  private boolean isIE7;
  /**
   * Set from the loaded view's size; chooses the empty CSS class and whether any link lists or
   * child components are produced.
   */
  private boolean hasLinks;

  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refId, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refId, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refId) {
    super(null, parentTemplateComponent, refId);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String refId, Map<String, Object> templateParameters) {
    super(templateActionController, null, refId, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refId, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refId, templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LinkPanel", templateParameters);
  }

  public LinkPanel_HtmlTemplateComponent() {
    super(null, null, "LinkPanel");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() { 
      public void invoke(TBuilderContext builderContext) {
        IssuesView view;
        // A view passed in as permittedLinkedIssues is used as is; only a view built here from the
        // issue is given the current show map.
        view = (IssuesView)getTemplateParameters().get("permittedLinkedIssues");
        if (view == null) {
          view = IssuesView.get((Entity)getTemplateParameters().get("issue"));
          view.show = show;
        }
        LinkPanel_HtmlTemplateComponent.this.view = view;
        // hasLinks is computed after load so that getSize counts the loaded links.
        view.load();
        LinkPanel_HtmlTemplateComponent.this.hasLinks = view.getSize() > 0;
      }
    };
    // Parameters 0 and 1 come from the p0 and p1 attributes written on the showMore anchor: the
    // link prototype entity and the direction.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("showMore").getEventName("click"), new _FunctionTypes._void_P0_E0() { 
      public void invoke() {
        DirectedLink directedLink = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "IssueLinkPrototype")).getDirectedLink(((LinkDirection) HtmlComponentUtil.getParameter(1, LinkDirection.class)), ((Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
        if (show == null) {
          show = MapSequence.fromMap(new HashMap<DirectedLink, Integer>());
        }
        // Each click adds MAX_SHOW to the current limit, and a link with no entry starts at
        // MAX_SHOW, so the first click gives 2 × MAX_SHOW and the second 3 × MAX_SHOW.
        int value = (MapSequence.fromMap(show).containsKey(directedLink) ? MapSequence.fromMap(show).get(directedLink) : IssuesView.MAX_SHOW) + IssuesView.MAX_SHOW;
        MapSequence.fromMap(show).put(directedLink, value);
        // The view is reinitialised and handed the updated map before the refresh, so the next
        // render works from the larger limit.
        view.init();
        view.show = show;
        // Queues a refresh of this component, targeting the element id registered through
        // setRefreshElementId in renderTemplate.
        Widget.addCommandResponseSafe(LinkPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(LinkPanel_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // Missing FSI and lightVersion parameters default to false; lightVersion is later copied into
    // each child's parameters.
    if (this.getTemplateParameters().get("FSI") == null) {
      this.getTemplateParameters().put("FSI", false);
    }
    if (((Boolean)this.getTemplateParameters().get("lightVersion")) == null) {
      this.getTemplateParameters().put("lightVersion", false);
    }
    try {
      // Only the version string is compared, so "7.0" yields true and "8.0" false; a null or
      // non-numeric version makes parseFloat throw, and the catch treats that as not IE7.
      this.isIE7 = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER && Float.parseFloat(UserAgentUtil.getKnownBrowserVersion()) <= 7f;
    } catch (Exception ex) {
      this.isIE7 = false;
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is built from the panel's labeled input name and the issue, the same inputs later
    // given to checkId for the div's id attribute, and it becomes the refresh target.
    String id = ParameterUtil.getParameterString("id", new Object[]{((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("linksPanel"), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))});
    this.setRefreshElementId(id);
    // check for hidden component
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("linksPanel"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue converted to a string by the typeConvertManager bean, HTML-escaped for
    // the attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue")))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("linksPanel"), ((Entity)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("issue"))})));
    builderContext.append("\"");
    builderContext.append(" class=\"links-panel ");
    // links-panel_empty is added only when the view had no links; cssClass is appended when given,
    // otherwise an empty string.
    if (!(((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasLinks)) {
      builderContext.append("links-panel_empty");
    }
    builderContext.append(" ");
    builderContext.append((((String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("cssClass")) != null ? (String)((TemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("cssClass") : ""));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasLinks) {
      // One ul per directed link: a caption item with the capitalized role, one item per link,
      // then a moreLinks item.
      for (DirectedLink directedLink : view.getLinkedIssues().keySet()) {
        builderContext.appendIndent();
        builderContext.append("<ul");
        builderContext.append(" class=\"links\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<li class=\"listCaption\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(directedLink.getCapitalizedRole()));
        builderContext.append(":");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        for (Link link : (List<Link>) (List) view.getLinkedIssues().get(directedLink)) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("linkKey", link.getId());
          childTemplateParameters.put("link", link);
          childTemplateParameters.put("lightVersion", (Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"));
          childTemplateParameters.put("isIe7", this.isIE7);
          TemplateComponent cSubTemp;
          // A child from an earlier build with the id made from "ol" and the link id is reused
          // with fresh parameters; otherwise a new one is created under this component.
          TemplateComponent cp = builderContext.getCurrentTemplateComponent();
          if (cp != null) {
            String id2 = ParameterUtil.getParameterString("ol", new Object[]{link.getId()});
            cSubTemp = builderContext.getOldChildTemplateComponent(id2);
            if (cSubTemp == null) {
              cSubTemp = new jetbrains.charisma.smartui.panel.links.Link_HtmlTemplateComponent(cp, id2, childTemplateParameters);                  
            } else {
              cSubTemp.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component the child is created with no controller, parent or ref
            // id.
            cSubTemp = new jetbrains.charisma.smartui.panel.links.Link_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          cSubTemp.setRefName("ol");
          cSubTemp.setCallParam(link.getId());
          cp = builderContext.getCurrentTemplateComponent();
          if (cp != null) {
            // The child is registered under its template name before it is built, so the tree
            // holds each child that was rendered.
            cp.addChildTemplateComponent(cSubTemp.getTemplateName(), cSubTemp);
          }
          TemplateComponent.buildTemplateComponent(cSubTemp, builderContext);
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<li class=\"moreLinks\">");
        // The anchor appears only when getMore reports hidden links; otherwise the moreLinks item
        // is written empty, so every list ends the same way.
        if (view.getMore(directedLink) > 0) {
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showMore"));
          builderContext.append("\"");
          // p0 and p1 are the prototype and direction that the showMore handler reads back as
          // parameters 0 and 1.
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getPrototype())));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getDirection())));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("showMore"), directedLink.getPrototype(), directedLink.getDirection()})));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\"><span");
          // The loading span inside the anchor carries the same prototype and direction, with an
          // id built from the loading input name.
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loading"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getPrototype())));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(directedLink.getDirection())));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent)builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("loading"), directedLink.getPrototype(), directedLink.getDirection()})));
          builderContext.append("\"");
          builderContext.append(" class=\"loading\"");
          builderContext.append(">&nbsp;</span>");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("LinkPanel.{count}_more", builderContext, new Object[]{view.getMore(directedLink)});
          // The localized count message written just before, filled from getMore, is followed by
          // this ellipsis and the anchor's closing tag.
          builderContext.append("&hellip;</a>");
        }
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child components without writing markup, walking the view in the same order with
   * the same parameters and "ol" ids as renderTemplate, so both produce matching children.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).hasLinks) {
      for (DirectedLink directedLink : view.getLinkedIssues().keySet()) {
        for (Link link : (List<Link>) (List) view.getLinkedIssues().get(directedLink)) {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("linkKey", link.getId());
          childTemplateParameters.put("link", link);
          childTemplateParameters.put("lightVersion", (Boolean)((LinkPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("lightVersion"));
          childTemplateParameters.put("isIe7", this.isIE7);
          TemplateComponent cSubTemp;
          TemplateComponent cp = builderContext.getCurrentTemplateComponent();
          if (cp != null) {
            String id2 = ParameterUtil.getParameterString("ol", new Object[]{link.getId()});
            // Reuses the earlier child for this link id when one exists, replacing its parameters,
            // so per-link component state carries over between builds.
            cSubTemp = builderContext.getOldChildTemplateComponent(id2);
            if (cSubTemp != null) {
              cSubTemp.setTemplateParameters(childTemplateParameters);
            } else {
              cSubTemp = new jetbrains.charisma.smartui.panel.links.Link_HtmlTemplateComponent(cp, id2, childTemplateParameters);
            }
            cp.addChildTemplateComponent(cSubTemp.getTemplateName(), cSubTemp);
          } else {
            // Without a current component the child is created from its parameters alone and
            // attached to no parent.
            cSubTemp = new jetbrains.charisma.smartui.panel.links.Link_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses into the child so its own subcomponents are built as well.
          TemplateComponent.buildComponentTree(cSubTemp, builderContext);
        }
      }
    }
  }

}
