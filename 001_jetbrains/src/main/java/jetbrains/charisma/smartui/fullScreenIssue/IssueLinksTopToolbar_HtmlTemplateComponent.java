/*
 * Renders the top toolbar for an issue's links: a view-mode selector, three search links, and a
 * hidden ticker span. Before each render, the handler builds three LinksToolbarItem objects from
 * QueryBuilder queries over the issue's links with localized labels: with comments, with
 * attachments, and all links. It stores them in inProgressItems and resets the separator flag.
 * renderTemplate and doBuildComponentTree both walk that list to create one "searchLink" child per
 * item, so the two keep the same child structure. On each tick of the hidden span, items reporting
 * isReady get a JavaScript response that writes their size into their link and are then dropped
 * from the list. Once the list is empty, the ticker is told to stop.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.content.ViewModeSelect_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinksTopToolbar_HtmlTemplateComponent extends TemplateComponent {

  /**
   * These three items are kept as separate fields and are also shared through inProgressItems.
   */
  private LinksToolbarItem withComments;
  private LinksToolbarItem withAttachments;
  private LinksToolbarItem allLinks;
  /**
   * Items whose size has not yet been sent to the page. The order is the render order, and the
   * tick handler removes entries as they become ready.
   */
  private List<LinksToolbarItem> inProgressItems;
  /**
   * True until the first link of a render pass is written, so a separator goes before every link
   * except the first. The before-render handler resets it to true.
   */
  private boolean first;

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinksTopToolbar", templateParameters);
  }

  public IssueLinksTopToolbar_HtmlTemplateComponent() {
    super(null, null, "IssueLinksTopToolbar");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        // Each query starts from the links of the "issue" entity. This one adds a "has comments"
        // condition and the next adds "has attachments", while allLinks applies no extra
        // condition. Labels come from the "localizer" bean.
        withComments = new LinksToolbarItem(new QueryBuilder().appendLinks(((Entity) getTemplateParameters().get("issue"))).appendHas(PredefinedField.COMMENTS).toQuery(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinksTopToolbar_TemplateController.with_comments"));
        withAttachments = new LinksToolbarItem(new QueryBuilder().appendLinks(((Entity) getTemplateParameters().get("issue"))).appendHas(PredefinedField.ATTACHMENTS).toQuery(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinksTopToolbar_TemplateController.with_attachments"));
        allLinks = new LinksToolbarItem(new QueryBuilder().appendLinks(((Entity) getTemplateParameters().get("issue"))).toQuery(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinksTopToolbar_TemplateController.all"));
        // The fixed order of with comments, with attachments, then all links decides the
        // left-to-right order of the rendered links.
        inProgressItems = ListSequence.fromListAndArray(new ArrayList<LinksToolbarItem>(), withComments, withAttachments, allLinks);
        first = true;
      }
    };
    // Runs on every "tick" event of the toolbarLinksTicker widget and pushes sizes to the page as
    // they become available.
    this.addEventHandler(new TemplateEventHandler(getWidget("toolbarLinksTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // An explicit Iterator is used so i.remove() can drop ready items during the loop without
        // a ConcurrentModificationException.
        Iterator<LinksToolbarItem> i = ListSequence.fromList(inProgressItems).iterator();
        while (i.hasNext()) {
          final LinksToolbarItem toolbarItem = i.next();
          // Items that are not ready stay in the list and are checked again on the next tick.
          if (toolbarItem.isReady()) {
            // The script is built with this toolbar as context, so getCurrentTemplateComponent
            // resolves here and the "searchLink" child's "sizeSpan" widget can be found. The
            // item's text goes in the array passed to cr.findGlobal alongside the widget id.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "searchLink"), "sizeSpan"))));
                builderContext.append("\", [\"");
                builderContext.append(JsStringUtil.stringLiteral(toolbarItem.getText()));
                builderContext.append("\"]).innerHTML = \"");
                // Output of the localized size message is captured between saveBuffer and
                // restoreBuffer and escaped as a string literal, so it fits inside the
                // double-quoted JavaScript string that sets innerHTML.
                builderContext.saveBuffer();
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueLinksTopToolbar_TemplateController._{0}", builderContext, toolbarItem.getSize());
                builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
                builderContext.append("\";");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // The size goes to the page as a string and is parsed there. For example, a size
                // of "0" meets "<= 0": the span text becomes "0", the parent gets the lightText
                // and cursorText classes, and its href becomes javascript:void(0), so an empty
                // result is shown dimmed and does nothing when clicked.
                builderContext.append("if (parseInt(\"");
                builderContext.append(JsStringUtil.stringLiteral(toolbarItem.getSize()));
                builderContext.append("\") <= 0) {");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "searchLink"), "sizeSpan"))));
                builderContext.append("\", [\"");
                builderContext.append(JsStringUtil.stringLiteral(toolbarItem.getText()));
                builderContext.append("\"])).text(\"");
                builderContext.append(JsStringUtil.stringLiteral(toolbarItem.getSize()));
                builderContext.append("\").parent().addClass(\"lightText\" + \" \" + \"cursorText\").attr(\"href\", \"javascript:void(0)\");");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, IssueLinksTopToolbar_HtmlTemplateComponent.this)));
            // remove toolbarItem from inProgress
            i.remove();
          }
        }
        // Stops the ticker only after every item has been delivered. Until then the span keeps
        // firing ticks at its interval.
        if (ListSequence.fromList(inProgressItems).isEmpty()) {
          // stop ticking 
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("toolbarLinksTicker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("toolbarLinksTicker")).getWidgetId()));
        }
      }
    }));
  }

  /**
   * Writes the toolbar div, with the view-mode selector on the right and the search links below
   * it. The hidden ticker span comes after the toolbar div closes.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("topToolbar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("topToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-d-right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"btn-group\">");
      {
        // The "vm" child gets the "searchRequest" entity. An old child under that name is reused
        // with fresh parameters, otherwise a new one is created. With no current component, a
        // detached child is built instead, and it is not registered under any parent.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "vm";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("vm");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-item-d\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // A separator goes before every item except the first. The flag is read and cleared through
      // the current template component cast to this class, so that component must be this toolbar.
      for (LinksToolbarItem item : inProgressItems) {
        if (!(((IssueLinksTopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).first)) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-separator\">&nbsp;</div>");
          builderContext.appendNewLine();
        }
        ((IssueLinksTopToolbar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).first = false;
        {
          // Each item gets a ToolbarSearchLink child named "searchLink", with the item as its only
          // parameter. An old child of that name is reused with the new parameters when one
          // exists.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("item", item);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "searchLink";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("searchLink");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toolbarLinksTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toolbarLinksTicker"))));
    builderContext.append("\"");
    // The interval is 3000 written through the "typeConvertManager" bean. The span's "hidden"
    // class keeps it out of view, while its tick events drive the handler set up in
    // initEventHandlers.
    builderContext.append(" interval=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(3000))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate, in the same order, without writing HTML: first
   * "vm", then one "searchLink" per item in inProgressItems. Here the child is added to the
   * current component directly. With no current component, the one-argument constructors are used,
   * unlike the four-argument ones in renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vm";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ViewModeSelect_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Depends on the list filled by the before-render handler. If tick events have already removed
    // items, fewer "searchLink" children are built.
    for (LinksToolbarItem item : inProgressItems) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("item", item);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "searchLink";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ToolbarSearchLink_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

}
