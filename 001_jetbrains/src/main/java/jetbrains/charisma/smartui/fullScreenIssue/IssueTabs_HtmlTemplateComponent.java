/*
 * Renders the tab strip of a full-screen issue view and decides which tab's content is sent when a
 * tab is chosen. onEnter fills in defaults for printView and allowRegularUiUpdate, keeps the
 * plugin tabs that accept the issue, and works out the voters and watchers flags. renderTemplate
 * and doBuildComponentTree then read those fields to decide which child components exist, using
 * the same conditions and reference names. Each tab header is written as a cell in the navigation
 * row, while each tab body goes into one named content block that is placed inside the content div
 * at the end. When the browser fires tabactivate, showTab maps the tab index back to a child
 * component and returns its loaded template as the command response.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.plugins.IssueTabs;
import jetbrains.charisma.smartui.comments.CommentsTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds per-instance state that onEnter computes and the rendering, tree-building and event code
 * read back, so onEnter has to run before any of them for a given issue.
 */
public class IssueTabs_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Plugin tabs whose showTab accepted the current issue, in the order the IssueTabs bean lists
   * them. It is assigned only when printView is not true, and every reader checks the same
   * condition before iterating it.
   */
  private List<IssueTab> visiblePluginTabs;
  /**
   * True when the current user may perform VIEW_VOTERS on the issue; recomputed on every onEnter.
   */
  private boolean votersTabIsVisible;
  /**
   * True when the current user may perform VIEW_WATCHERS or UPDATE_WATCHES on the issue;
   * recomputed on every onEnter.
   */
  private boolean watchersTabIsVisible;
  /**
   * Child-of-template constructor: no action controller, with the parent template, reference name
   * and parameters passed on to TemplateComponent.
   */
  public IssueTabs_HtmlTemplateComponent(TemplateComponent templateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, templateComponent, refName, templateParameters);
  }
  public IssueTabs_HtmlTemplateComponent(TemplateComponent templateComponent, String refName) {
    super(null, templateComponent, refName);
  }
  /**
   * Controller-owned constructor: no parent template component is passed to the superclass.
   */
  public IssueTabs_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }
  public IssueTabs_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent templateComponent, String refName, Map<String, Object> templateParameters) {
    super(actionController, templateComponent, refName, templateParameters);
  }
  /**
   * Top-level constructor with neither controller nor parent, registering under the fixed
   * reference name "IssueTabs".
   */
  public IssueTabs_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTabs", templateParameters);
  }
  public IssueTabs_HtmlTemplateComponent() {
    super(null, null, "IssueTabs");
  }

  /**
   * Binds the issueTabs widget's tabactivate event to showTab, so switching tabs in the browser
   * comes back here with the zero-based tab index.
   */
  protected void initEventHandlers() {
    TemplateEventHandler handler;
    handler = new TemplateEventHandler(this.getWidget("issueTabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The index parameter is read as an Integer and unboxed into showTab's int argument, so
        // the event must always carry it.
        showTab((Integer)ControllerOperations.getEventParameter("index", Integer.class));
      }
    });
    this.addEventHandler(handler);
  }
  /**
   * Prepares per-request state before rendering. The parameter defaults must be in place first,
   * because later code unboxes both flags as Boolean and a missing value cannot be unboxed.
   */
  protected void onEnter() {
    // A missing printView means the normal interactive view; it is stored as false rather than
    // left null.
    if (this.getTemplateParameters().get("printView") == null) {
      this.getTemplateParameters().put("printView", false);
    }
    // A missing allowRegularUiUpdate is stored as false, which later selects the fsi-tabs class
    // and shows the voters and watchers tabs.
    if (this.getTemplateParameters().get("allowRegularUiUpdate") == null) {
      this.getTemplateParameters().put("allowRegularUiUpdate", false);
    }
    // In print view the plugin list is not rebuilt at all, since neither rendering nor tree
    // building emits plugin tabs there.
    if ((Boolean)this.getTemplateParameters().get("printView") != true) {
      this.visiblePluginTabs = ListSequence.fromList(((IssueTabs)ServiceLocator.getBean("issueTabs")).getTabs()).where(new IWhereFilter<IssueTab>() {
        public boolean accept(IssueTab t) {
          // Each plugin tab decides for itself, from the issue entity, whether it appears; a tab
          // that returns false gets no header, no body and no index.
          return t.showTab((Entity)getTemplateParameters().get("issue"));
        }
      }).toListSequence();
    }
    // Resolves the issue entity to its IssueImpl persistent class and asks whether the VIEW_VOTERS
    // operation is accessible for it.
    this.votersTabIsVisible = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.VIEW_VOTERS, (Entity)this.getTemplateParameters().get("issue"));
    // The watchers tab appears if the user can either view the watchers or update watches, so a
    // user who may only change watches still gets the tab. The issue is resolved to IssueImpl
    // again for each check.
    this.watchersTabIsVisible = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.VIEW_WATCHERS, (Entity)this.getTemplateParameters().get("issue")) || ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).isAccessible(Operation.UPDATE_WATCHES, (Entity)this.getTemplateParameters().get("issue"));
  }
  /**
   * Writes the whole panel markup: a root div, a navigation table with left-hand tabs and
   * right-hand voters and watchers tabs, and a content div that receives every tab body. The
   * conditions used here must match doBuildComponentTree so that both produce the same set of
   * children.
   */
  protected void renderTemplate(Map<String, Object> rootVariables, final TBuilderContext __p) {
    // Uses an explicit "id" parameter if one is given, otherwise the full labeled input name of
    // issueTabs, and records it as the element to refresh.
    String id = ParameterUtil.getParameterString("id", __p.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs"));
    this.setRefreshElementId(id);

    // When the component is rendered hidden, tryRenderHidden writes its own output and nothing
    // below is emitted.
    if (this.tryRenderHidden(rootVariables, __p, id)) {
      return;
    }
    __p.appendIndent();
    __p.append("<div");
    __p.append(" cn=\"");
    __p.append(__p.getCurrentTemplateComponent().getRefPath("issueTabs"));
    __p.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(__p);
    __p.append(" id=\"");
    __p.append(HtmlStringUtil.html(__p.checkId("id", __p.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs"))));
    __p.append("\"");
    // Builds the class list from flags. For example, allowRegularUiUpdate false with the default
    // locale yields "jt-panel fsi-tabs  ", and true with another locale yields "jt-panel
    // fsi__tabs tabs-nondefault-locale". The extra spaces come from the fixed separators between
    // the optional parts.
    __p.append(" class=\"jt-panel ");
if (!((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"))) {
  __p.append("fsi-tabs");
}
__p.append(" ");
if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {
  __p.append("fsi__tabs");
}
__p.append(" ");
// The cast is to this class, since nonDefaultLocale is private and is reached through the
// builder's current component.
if (((IssueTabs_HtmlTemplateComponent)__p.getCurrentTemplateComponent()).nonDefaultLocale()) {
  __p.append("tabs-nondefault-locale");
}
__p.append("\"");
    __p.append(" watchState=\"");
    __p.append(HtmlStringUtil.html("tab"));
    __p.append("\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<div class=\"jt-tabpanel-body\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<div class=\"jt-tabpanel-navigation\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    // The outer table has two cells: the left cell holds comments, history, linked, similar and
    // plugin tabs, and the right cell holds voters and watchers.
    __p.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<tbody>");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<tr>");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<td align=\"left\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<tbody>");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<tr>");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    // Each header cell carries a tabid and, for the built-in tabs that have one, a title showing
    // the keyboard shortcut from the keyContainer bean's keystroke registry.
    __p.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    __p.append(HtmlStringUtil.html("Comments"));
    __p.append("\" title=\"");
    __p.append(HtmlStringUtil.html((((IKeyContainer)ServiceLocator.getBean("keyContainer"))).getKeyStroke("SwitchToCommentsTab").getPresentation()));
    __p.append("\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<div class=\"jt-panel-title\">");
    TemplateComponent ct;
    // Child pattern used for every tab. Build a fresh parameter map, reuse the child already known
    // under the same reference name with new parameters if there is one, and otherwise construct a
    // new child. Then set the reference name, register it with the current component and render it
    // in place.
    Map<String, Object> curTemplateParameters8 = new StringHashMap();
    curTemplateParameters8.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    curTemplateParameters8.put("isAttribute", false);
    // The comments title receives the issue, a fixed isAttribute of false and the same
    // allowRegularUiUpdate flag this component defaulted in onEnter.
    curTemplateParameters8.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent parentComponent8 = __p.getCurrentTemplateComponent();
    String refName8;
    if (parentComponent8 != null) {
      refName8 = "ct";
      // Reusing the previous child keeps its state across re-renders; only its parameters are
      // replaced.
      ct = __p.getOldChildTemplateComponent(refName8);
      if (ct == null) {
        ct = new CommentsTitle_HtmlTemplateComponent(parentComponent8, refName8, curTemplateParameters8);
      } else {
        ct.setTemplateParameters(curTemplateParameters8);
      }
    } else {
      // Without a current component there is nothing to attach to, so a standalone child is built
      // with null controller, parent and reference name.
      ct = new CommentsTitle_HtmlTemplateComponent(null, null, null, curTemplateParameters8);
    }
    ct.setRefName("ct");
    if (__p.getCurrentTemplateComponent() != null) {
      __p.getCurrentTemplateComponent().addChildTemplateComponent(ct.getTemplateName(), ct);
    }
    TemplateComponent.buildTemplateComponent(ct, __p);
    __p.append("</div>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</td>");
    __p.appendNewLine();

    // Everything written between startContentBlock and endContentBlock goes into the named
    // tab-body block instead of the navigation row. The placeholder with the same name in the
    // content div below is where these bodies are placed, in the same order as the headers.
    __p.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
    __p.appendIndent();
    __p.append("<div class=\"jt-panel-inactive\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<div");
    __p.append(">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    TemplateComponent c;
    // The comments body gets the issue, a fixed scrollable false, and passes through replyTo, the
    // attachment callbacks, attachmentActions, printView and allowRegularUiUpdate from this
    // component's own parameters.
    Map<String, Object> curTemplateParameters9 = new StringHashMap();
    curTemplateParameters9.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    curTemplateParameters9.put("scrollable", false);
    curTemplateParameters9.put("replyTo", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    curTemplateParameters9.put("attachmentUpdated", (_FunctionTypes._void_P1_E0)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
    curTemplateParameters9.put("printView", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
    curTemplateParameters9.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
    curTemplateParameters9.put("attachmentActions", (AttachActions_HtmlTemplateComponent)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
    curTemplateParameters9.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
    TemplateComponent parentComponent9 = __p.getCurrentTemplateComponent();
    String refName9;
    if (parentComponent9 != null) {
      refName9 = "c";
      c = __p.getOldChildTemplateComponent(refName9);
      if (c == null) {
        c = new Comments_HtmlTemplateComponent(parentComponent9, refName9, curTemplateParameters9);
      } else {
        c.setTemplateParameters(curTemplateParameters9);
      }
    } else {
      c = new Comments_HtmlTemplateComponent(null, null, null, curTemplateParameters9);
    }
    // showTab finds this child under "c", so this name and the lookup key there must stay the
    // same.
    c.setRefName("c");
    if (__p.getCurrentTemplateComponent() != null) {
      __p.getCurrentTemplateComponent().addChildTemplateComponent(c.getTemplateName(), c);
    }
    AbstractWrapper wrapper8 = new AbstractWrapper(c) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return true;
      }
    };
    TemplateComponent.buildTemplateComponent(c, __p);
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();

    __p.endContentBlock();
    __p.appendIndent();
    // A separator cell follows every tab header, including the last one on each side.
    __p.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    __p.appendNewLine();

    __p.appendIndent();
    __p.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    __p.append(HtmlStringUtil.html("History"));
    __p.append("\" title=\"");
    __p.append(HtmlStringUtil.html((((IKeyContainer)ServiceLocator.getBean("keyContainer"))).getKeyStroke("SwitchToHistoryTab").getPresentation()));
    __p.append("\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<div class=\"jt-panel-title\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<div>");
    // The History title is a plain localized message with no arguments, HTML-escaped before
    // output.
    __p.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueTabs.History", new Object[]{})));
    __p.append("</div>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</td>");
    __p.appendNewLine();

    __p.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
    __p.appendIndent();
    __p.append("<div class=\"jt-panel-inactive\">");
    // The history body only needs the issue; showTab finds it under "h".
    TemplateComponent h;
    Map<String, Object> curTemplateParameters10 = new StringHashMap();
    curTemplateParameters10.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    TemplateComponent parentComponent10 = __p.getCurrentTemplateComponent();
    String refName10;
    if (parentComponent10 != null) {
      refName10 = "h";
      h = __p.getOldChildTemplateComponent(refName10);
      if (h == null) {
        h = new EventsList_HtmlTemplateComponent(parentComponent10, refName10, curTemplateParameters10);
      } else {
        h.setTemplateParameters(curTemplateParameters10);
      }
    } else {
      h = new EventsList_HtmlTemplateComponent(null, null, null, curTemplateParameters10);
    }
    h.setRefName("h");
    if (__p.getCurrentTemplateComponent() != null) {
      __p.getCurrentTemplateComponent().addChildTemplateComponent(h.getTemplateName(), h);
    }
    AbstractWrapper wrapper10 = new AbstractWrapper(h) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(h, __p);
    __p.append("</div>");
    __p.appendNewLine();

    __p.endContentBlock();
    __p.appendIndent();
    __p.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    __p.appendNewLine();

    // Print view drops linked issues, similar issues and all plugin tabs, leaving comments and
    // history on the left side.
    if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView") != true) {
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      __p.append(HtmlStringUtil.html("Linked Issues"));
      __p.append("\" title=\"");
      __p.append(HtmlStringUtil.html((((IKeyContainer)ServiceLocator.getBean("keyContainer"))).getKeyStroke("SwitchToLinksTab").getPresentation()));
      __p.append("\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-title\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      __p.append("<div>");
      __p.appendNewLine();

      __p.increaseIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueTabs.{number}_Linked_Issues", __p, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __p) {
        // Fills the {number} slot of the localized "Linked Issues" title with an empty span whose
        // id comes from checkId("issueLinksCount"). The counter class is added only when
        // allowRegularUiUpdate is true.
        __p.append("<span");if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) {__p.append(" class=\"ring-tabs__btn__counter\"");}__p.append(" id=\"");__p.append(HtmlStringUtil.html(__p.checkId("issueLinksCount")));__p.append("\">&nbsp;</span>");
      }
    }});
      __p.appendIndent();
      __p.append("");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</div>");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</div>");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</td>");
      __p.appendNewLine();

      __p.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-inactive\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      TemplateComponent il;
      Map<String, Object> curTemplateParameters11 = new StringHashMap();
      curTemplateParameters11.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      curTemplateParameters11.put("searchRequest", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      // Parameter keys are renamed for the child: the permittedLinkedIssues parameter is passed as
      // permittedLinks, and attachmentActions is passed as attachActions.
      curTemplateParameters11.put("permittedLinks", (IssuesView)__p.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
      curTemplateParameters11.put("filterData", (FilterData)__p.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      curTemplateParameters11.put("attachActions", (AttachActions_HtmlTemplateComponent)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
      TemplateComponent parentComponent11 = __p.getCurrentTemplateComponent();
      String refName11;
      if (parentComponent11 != null) {
        refName11 = "il";
        il = __p.getOldChildTemplateComponent(refName11);
        if (il == null) {
          il = new IssueLinks_HtmlTemplateComponent(parentComponent11, refName11, curTemplateParameters11);
        } else {
          il.setTemplateParameters(curTemplateParameters11);
        }
      } else {
        il = new IssueLinks_HtmlTemplateComponent(null, null, null, curTemplateParameters11);
      }
      // showTab finds the linked issues body under "il".
      il.setRefName("il");
      if (__p.getCurrentTemplateComponent() != null) {
        __p.getCurrentTemplateComponent().addChildTemplateComponent(il.getTemplateName(), il);
      }
      AbstractWrapper wrapper11 = new AbstractWrapper(il) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(il, __p);
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</div>");
      __p.appendNewLine();

      __p.endContentBlock();
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __p.appendNewLine();

    }
    if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView") != true) {
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      // Unlike comments, history and linked issues, the Similar Issues header has no shortcut
      // title attribute.
      __p.append(HtmlStringUtil.html("Similar Issues"));
      __p.append("\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-title\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      // The title is first rendered into a separate string by ContentBuilder.toString and then
      // appended, so the localized content with its div wrapper lands inline inside the title div.
      __p.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __p) {
        __p.appendIndent();
        __p.append("<div>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueTabs.Similar_Issues", __p, new Object[]{});
        __p.append("</div>");
        __p.appendNewLine();
      }
    }, false));
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</div>");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</td>");
      __p.appendNewLine();

      __p.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-inactive\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      // The similar issues body gets the issue, the search request and the filter data; showTab
      // finds it under "si".
      TemplateComponent si;
      Map<String, Object> curTemplateParameters12 = new StringHashMap();
      curTemplateParameters12.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      curTemplateParameters12.put("searchRequest", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      curTemplateParameters12.put("filterData", (FilterData)__p.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent parentComponent12 = __p.getCurrentTemplateComponent();
      String refName12;
      if (parentComponent12 != null) {
        refName12 = "si";
        si = __p.getOldChildTemplateComponent(refName12);
        if (si == null) {
          si = new SimilarIssues_HtmlTemplateComponent(parentComponent12, refName12, curTemplateParameters12);
        } else {
          si.setTemplateParameters(curTemplateParameters12);
        }
      } else {
        si = new SimilarIssues_HtmlTemplateComponent(null, null, null, curTemplateParameters12);
      }
      si.setRefName("si");
      if (__p.getCurrentTemplateComponent() != null) {
        __p.getCurrentTemplateComponent().addChildTemplateComponent(si.getTemplateName(), si);
      }
      AbstractWrapper wrapper12 = new AbstractWrapper(si) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(si, __p);
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</div>");
      __p.appendNewLine();

      __p.endContentBlock();
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __p.appendNewLine();

    }
    if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView") != true) {
      // Emits one header and one body per visible plugin tab, in list order. Their position in
      // this loop is what showTab's index arithmetic relies on.
      for (final IssueTab t : visiblePluginTabs) {
        __p.appendIndent();
        __p.append("<td class=\"jt-tabpanel-item\" tabid=\"");
        // The plugin's id becomes the tabid attribute, escaped like the fixed ids of the built-in
        // tabs.
        __p.append(HtmlStringUtil.html(t.getId()));
        __p.append("\">");
        __p.appendNewLine();

        __p.increaseIndent();
        __p.appendIndent();
        __p.append("<div class=\"jt-panel-title\">");
        // The header text is asked from the plugin for this specific issue.
        __p.append(t.getName((Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        __p.append("</div>");
        __p.appendNewLine();

        __p.decreaseIndent();
        __p.appendIndent();
        __p.append("</td>");
        __p.appendNewLine();

        __p.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
        __p.appendIndent();
        __p.append("<div class=\"jt-panel-inactive\">");
        TemplateComponent pluginTab;
        Map<String, Object> curTemplateParameters13 = new StringHashMap();
        curTemplateParameters13.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent parentComponent13 = __p.getCurrentTemplateComponent();
        // Plugin bodies are created by template name, not by a fixed class.
        String templateName13 = t.getTemplateName();
        String refName13;
        if (parentComponent13 != null) {
          // The lookup name combines "pluginTab" with the plugin's template name, so each plugin
          // keeps its own old child across re-renders. showTab rebuilds the same key to find the
          // component.
          refName13 = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
          pluginTab = __p.getOldChildTemplateComponent(refName13);
          if (pluginTab == null) {
            // TemplateComponent.create instantiates the template named by the plugin, with this
            // component as parent and the combined reference name.
            pluginTab = TemplateComponent.create(templateName13, parentComponent13, refName13, curTemplateParameters13);
          } else {
            pluginTab.setTemplateParameters(curTemplateParameters13);
          }
        } else {
          // Without a parent, the component is created from its name alone and the parameters are
          // set afterwards.
          pluginTab = TemplateComponent.create(templateName13);
          pluginTab.setTemplateParameters(curTemplateParameters13);
        }
        // Adds the script dependencies of the dynamically named template to the page, since they
        // are not known from this template alone.
        LinkUtil.addDynamicTemplateScriptDependencies(__p, templateName13);
        pluginTab.setRefName("pluginTab");
        // The plugin's template name is stored as the call parameter of the child component.
        pluginTab.setCallParam(t.getTemplateName());
        if (__p.getCurrentTemplateComponent() != null) {
          __p.getCurrentTemplateComponent().addChildTemplateComponent(pluginTab.getTemplateName(), pluginTab);
        }
        AbstractWrapper wrapper13 = new AbstractWrapper(pluginTab) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(pluginTab, __p);
        __p.append("</div>");
        __p.appendNewLine();

        __p.endContentBlock();
        __p.appendIndent();
        __p.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
        __p.appendNewLine();

      }
    }

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</tr>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</tbody>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</table>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</td>");
    __p.appendNewLine();

    __p.appendIndent();
    // The right-hand cell of the navigation row holds only the voters and watchers tabs.
    __p.append("<td align=\"right\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<table cellpadding=\"0\" cellspacing=\"0\">");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<tbody>");
    __p.appendNewLine();

    __p.increaseIndent();
    __p.appendIndent();
    __p.append("<tr>");
    __p.appendNewLine();

    __p.increaseIndent();
    // Voters appear only when allowRegularUiUpdate is false and onEnter found VIEW_VOTERS
    // accessible. The cast reads the flag from this component through the builder's current
    // component.
    if (!((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && (((IssueTabs_HtmlTemplateComponent)__p.getCurrentTemplateComponent()).votersTabIsVisible)) {
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      __p.append(HtmlStringUtil.html("Voters"));
      __p.append("\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-title\">");
      __p.appendNewLine();

      __p.increaseIndent();
      // The voters title gets only the issue and is rendered inside the header cell.
      TemplateComponent VotersTitle;
      Map<String, Object> curTemplateParameters14 = new StringHashMap();
      curTemplateParameters14.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent parentComponent14 = __p.getCurrentTemplateComponent();
      String refName14;
      if (parentComponent14 != null) {
        refName14 = "VotersTitle";
        VotersTitle = __p.getOldChildTemplateComponent(refName14);
        if (VotersTitle == null) {
          VotersTitle = new VotersTitle_HtmlTemplateComponent(parentComponent14, refName14, curTemplateParameters14);
        } else {
          VotersTitle.setTemplateParameters(curTemplateParameters14);
        }
      } else {
        VotersTitle = new VotersTitle_HtmlTemplateComponent(null, null, null, curTemplateParameters14);
      }
      VotersTitle.setRefName("VotersTitle");
      if (__p.getCurrentTemplateComponent() != null) {
        __p.getCurrentTemplateComponent().addChildTemplateComponent(VotersTitle.getTemplateName(), VotersTitle);
      }
      TemplateComponent.buildTemplateComponent(VotersTitle, __p);
      __p.appendIndent();
      __p.append("");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</div>");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</td>");
      __p.appendNewLine();

      __p.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-inactive\">");
      // The voters body gets only the issue; showTab finds it under "ivl".
      TemplateComponent ivl;
      Map<String, Object> curTemplateParameters15 = new StringHashMap();
      curTemplateParameters15.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent parentComponent15 = __p.getCurrentTemplateComponent();
      String refName15;
      if (parentComponent15 != null) {
        refName15 = "ivl";
        ivl = __p.getOldChildTemplateComponent(refName15);
        if (ivl == null) {
          ivl = new IssueVotersList_HtmlTemplateComponent(parentComponent15, refName15, curTemplateParameters15);
        } else {
          ivl.setTemplateParameters(curTemplateParameters15);
        }
      } else {
        ivl = new IssueVotersList_HtmlTemplateComponent(null, null, null, curTemplateParameters15);
      }
      ivl.setRefName("ivl");
      if (__p.getCurrentTemplateComponent() != null) {
        __p.getCurrentTemplateComponent().addChildTemplateComponent(ivl.getTemplateName(), ivl);
      }
      AbstractWrapper wrapper15 = new AbstractWrapper(ivl) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(ivl, __p);
      __p.append("</div>");
      __p.appendNewLine();

      __p.endContentBlock();
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __p.appendNewLine();

    }
    // Watchers appear only when allowRegularUiUpdate is false and onEnter found either watcher
    // permission accessible. Since the flag must be false here, the allowRegularUiUpdate value
    // passed to both watcher children is always false.
    if (!((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && (((IssueTabs_HtmlTemplateComponent)__p.getCurrentTemplateComponent()).watchersTabIsVisible)) {
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-item\" tabid=\"");
      __p.append(HtmlStringUtil.html("Watchers"));
      __p.append("\">");
      __p.appendNewLine();

      __p.increaseIndent();
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-title\">");
      __p.appendNewLine();

      __p.increaseIndent();
      TemplateComponent WatchersTitle;
      Map<String, Object> curTemplateParameters16 = new StringHashMap();
      // The watchers title receives no issue, only the allowRegularUiUpdate flag.
      curTemplateParameters16.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent parentComponent16 = __p.getCurrentTemplateComponent();
      String refName16;
      if (parentComponent16 != null) {
        refName16 = "WatchersTitle";
        WatchersTitle = __p.getOldChildTemplateComponent(refName16);
        if (WatchersTitle == null) {
          WatchersTitle = new WatchersTitle_HtmlTemplateComponent(parentComponent16, refName16, curTemplateParameters16);
        } else {
          WatchersTitle.setTemplateParameters(curTemplateParameters16);
        }
      } else {
        WatchersTitle = new WatchersTitle_HtmlTemplateComponent(null, null, null, curTemplateParameters16);
      }
      WatchersTitle.setRefName("WatchersTitle");
      if (__p.getCurrentTemplateComponent() != null) {
        __p.getCurrentTemplateComponent().addChildTemplateComponent(WatchersTitle.getTemplateName(), WatchersTitle);
      }
      TemplateComponent.buildTemplateComponent(WatchersTitle, __p);
      __p.appendIndent();
      __p.append("");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</div>");
      __p.appendNewLine();

      __p.decreaseIndent();
      __p.appendIndent();
      __p.append("</td>");
      __p.appendNewLine();

      __p.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
      __p.appendIndent();
      __p.append("<div class=\"jt-panel-inactive\">");
      // The watchers body gets the issue and the flag; showTab and the script below find it under
      // "iwl".
      TemplateComponent iwl;
      Map<String, Object> curTemplateParameters17 = new StringHashMap();
      curTemplateParameters17.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      curTemplateParameters17.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));
      TemplateComponent parentComponent17 = __p.getCurrentTemplateComponent();
      String refName17;
      if (parentComponent17 != null) {
        refName17 = "iwl";
        iwl = __p.getOldChildTemplateComponent(refName17);
        if (iwl == null) {
          iwl = new IssueWatchersList_HtmlTemplateComponent(parentComponent17, refName17, curTemplateParameters17);
        } else {
          iwl.setTemplateParameters(curTemplateParameters17);
        }
      } else {
        iwl = new IssueWatchersList_HtmlTemplateComponent(null, null, null, curTemplateParameters17);
      }
      iwl.setRefName("iwl");
      if (__p.getCurrentTemplateComponent() != null) {
        __p.getCurrentTemplateComponent().addChildTemplateComponent(iwl.getTemplateName(), iwl);
      }
      AbstractWrapper wrapper17 = new AbstractWrapper(iwl) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(iwl, __p);
      __p.append("</div>");
      __p.appendNewLine();

      __p.endContentBlock();
      __p.appendIndent();
      __p.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      __p.appendNewLine();

      __p.appendIndent();
      __p.append("");
      __p.appendNewLine();

      __p.appendIndent();
      __p.appendNewLine();

      // Adds a script line to the page's JavaScript block that calls the watchers list's
      // updateCount method through the Webr event path.
      __p.startContentBlock("__JAVASCRIPT_CONTENT__");
      __p.appendIndent();
      __p.append("Webr.Event.callMethod(\"");
      // The child lookup by "iwl" works only because the watchers list was registered just above
      // in the same branch, so this script must stay after that registration.
      __p.append(JsStringUtil.stringLiteral(TemplateComponent.getChildTemplateComponent(__p.getCurrentTemplateComponent(), "iwl").getEventPath("methodCall_updateCount")));
      __p.append("\", {});");
      __p.appendNewLine();

      __p.endContentBlock();
      __p.appendIndent();
      __p.append("");
      __p.appendNewLine();

    }

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</tr>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</tbody>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</table>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</td>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</tr>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</tbody>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</table>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();

    __p.appendIndent();
    // Content area below the navigation table, where all tab bodies collected in the named block
    // end up.
    __p.append("<div class=\"jt-tabpanel-content\">");
    __p.appendNewLine();

    __p.increaseIndent();
    // Places the collected __TAB_PANEL_ITEM_BODY_issueTabs content at this point.
    __p.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_issueTabs");
    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();

    __p.decreaseIndent();
    __p.appendIndent();
    __p.append("</div>");
    __p.appendNewLine();
  }
  /**
   * Builds the same child tree as renderTemplate without writing markup, under the same conditions
   * and reference names. Adding or removing a tab here and not there would leave showTab or a
   * re-render looking for a child that does not exist.
   */
  protected void doBuildComponentTree(Map<String, Object> rootVariables, final TBuilderContext __p) {
    Map<String, Object> ct_curTemplateParameters = new StringHashMap();
    ct_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    ct_curTemplateParameters.put("isAttribute", false);
    // The parameters here must match those renderTemplate passes, or a child would see different
    // values depending on which path built it.
    ct_curTemplateParameters.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

    TemplateComponent ct_parentComponent = __p.getCurrentTemplateComponent();
    String ct_refName;
    TemplateComponent ct_childComponent;
    if (ct_parentComponent != null) {
      ct_refName = "ct";
      ct_childComponent = __p.getOldChildTemplateComponent(ct_refName);
      if (ct_childComponent != null) {
        ct_childComponent.setTemplateParameters(ct_curTemplateParameters);
      } else {
        ct_childComponent = new CommentsTitle_HtmlTemplateComponent(ct_parentComponent, ct_refName, ct_curTemplateParameters);
      }
      // Registers the child on the parent directly; the parent is known to be non-null inside this
      // branch.
      ct_parentComponent.addChildTemplateComponent(ct_childComponent.getTemplateName(), ct_childComponent);
    } else {
      // With no parent, the single-map constructor is used, which registers under the child's
      // default reference name.
      ct_childComponent = new CommentsTitle_HtmlTemplateComponent(ct_curTemplateParameters);
    }
    TemplateComponent.buildComponentTree(ct_childComponent, __p);

    Map<String, Object> c_curTemplateParameters = new StringHashMap();
    c_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    c_curTemplateParameters.put("scrollable", false);
    c_curTemplateParameters.put("replyTo", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    c_curTemplateParameters.put("attachmentUpdated", (_FunctionTypes._void_P1_E0)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentUpdated"));
    c_curTemplateParameters.put("printView", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView"));
    c_curTemplateParameters.put("attachmentDeleted", (_FunctionTypes._void_P0_E0)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentDeleted"));
    c_curTemplateParameters.put("attachmentActions", (AttachActions_HtmlTemplateComponent)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));
    c_curTemplateParameters.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

    TemplateComponent c_parentComponent = __p.getCurrentTemplateComponent();
    String c_refName;
    TemplateComponent c_childComponent;
    if (c_parentComponent != null) {
      c_refName = "c";
      c_childComponent = __p.getOldChildTemplateComponent(c_refName);
      if (c_childComponent != null) {
        c_childComponent.setTemplateParameters(c_curTemplateParameters);
      } else {
        c_childComponent = new Comments_HtmlTemplateComponent(c_parentComponent, c_refName, c_curTemplateParameters);
      }
      c_parentComponent.addChildTemplateComponent(c_childComponent.getTemplateName(), c_childComponent);
    } else {
      c_childComponent = new Comments_HtmlTemplateComponent(c_curTemplateParameters);
    }
    // Comments and history are always built, in print view too, matching the two tabs that
    // rendering always emits.
    TemplateComponent.buildComponentTree(c_childComponent, __p);

    Map<String, Object> h_curTemplateParameters = new StringHashMap();
    h_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    TemplateComponent h_parentComponent = __p.getCurrentTemplateComponent();
    String h_refName;
    TemplateComponent h_childComponent;
    if (h_parentComponent != null) {
      h_refName = "h";
      h_childComponent = __p.getOldChildTemplateComponent(h_refName);
      if (h_childComponent != null) {
        h_childComponent.setTemplateParameters(h_curTemplateParameters);
      } else {
        h_childComponent = new EventsList_HtmlTemplateComponent(h_parentComponent, h_refName, h_curTemplateParameters);
      }
      h_parentComponent.addChildTemplateComponent(h_childComponent.getTemplateName(), h_childComponent);
    } else {
      h_childComponent = new EventsList_HtmlTemplateComponent(h_curTemplateParameters);
    }
    TemplateComponent.buildComponentTree(h_childComponent, __p);

    // Linked issues, similar issues and plugin tabs are skipped in print view, as in
    // renderTemplate.
    if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView") != true) {
      Map<String, Object> il_curTemplateParameters = new StringHashMap();
      il_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      il_curTemplateParameters.put("searchRequest", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      il_curTemplateParameters.put("permittedLinks", (IssuesView)__p.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
      il_curTemplateParameters.put("filterData", (FilterData)__p.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      il_curTemplateParameters.put("attachActions", (AttachActions_HtmlTemplateComponent)__p.getCurrentTemplateComponent().getTemplateParameters().get("attachmentActions"));

      TemplateComponent il_parentComponent = __p.getCurrentTemplateComponent();
      String il_refName;
      TemplateComponent il_childComponent;
      if (il_parentComponent != null) {
        il_refName = "il";
        il_childComponent = __p.getOldChildTemplateComponent(il_refName);
        if (il_childComponent != null) {
          il_childComponent.setTemplateParameters(il_curTemplateParameters);
        } else {
          il_childComponent = new IssueLinks_HtmlTemplateComponent(il_parentComponent, il_refName, il_curTemplateParameters);
        }
        il_parentComponent.addChildTemplateComponent(il_childComponent.getTemplateName(), il_childComponent);
      } else {
        il_childComponent = new IssueLinks_HtmlTemplateComponent(il_curTemplateParameters);
      }
      TemplateComponent.buildComponentTree(il_childComponent, __p);

    }
    if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView") != true) {
      Map<String, Object> si_curTemplateParameters = new StringHashMap();
      si_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      si_curTemplateParameters.put("searchRequest", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      si_curTemplateParameters.put("filterData", (FilterData)__p.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));

      TemplateComponent si_parentComponent = __p.getCurrentTemplateComponent();
      String si_refName;
      TemplateComponent si_childComponent;
      if (si_parentComponent != null) {
        si_refName = "si";
        si_childComponent = __p.getOldChildTemplateComponent(si_refName);
        if (si_childComponent != null) {
          si_childComponent.setTemplateParameters(si_curTemplateParameters);
        } else {
          si_childComponent = new SimilarIssues_HtmlTemplateComponent(si_parentComponent, si_refName, si_curTemplateParameters);
        }
        si_parentComponent.addChildTemplateComponent(si_childComponent.getTemplateName(), si_childComponent);
      } else {
        si_childComponent = new SimilarIssues_HtmlTemplateComponent(si_curTemplateParameters);
      }
      TemplateComponent.buildComponentTree(si_childComponent, __p);

    }
    if ((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("printView") != true) {
      // Only reached outside print view, where onEnter assigned the plugin list.
      for (IssueTab t : visiblePluginTabs) {
        Map<String, Object> pluginTab_curTemplateParameters = new StringHashMap();
        pluginTab_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

        TemplateComponent pluginTab_parentComponent = __p.getCurrentTemplateComponent();
        String pluginTab_templateName = t.getTemplateName();
        String pluginTab_refName;
        TemplateComponent pluginTab_childComponent;
        if (pluginTab_parentComponent != null) {
          // Same combined key as in renderTemplate and showTab, so each plugin finds its own
          // earlier component.
          pluginTab_refName = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
          pluginTab_childComponent = __p.getOldChildTemplateComponent(pluginTab_refName);
          if (pluginTab_childComponent != null) {
            pluginTab_childComponent.setTemplateParameters(pluginTab_curTemplateParameters);
          } else {
            pluginTab_childComponent = TemplateComponent.create(pluginTab_templateName, pluginTab_parentComponent, pluginTab_refName, pluginTab_curTemplateParameters);
          }
        } else {
          pluginTab_childComponent = TemplateComponent.create(pluginTab_templateName);
          pluginTab_childComponent.setTemplateParameters(pluginTab_curTemplateParameters);
        }
        // The reference name and call parameter are set after creation, as in renderTemplate.
        pluginTab_childComponent.setRefName("pluginTab");
        pluginTab_childComponent.setCallParam(t.getTemplateName());
        if (pluginTab_parentComponent != null) {
          pluginTab_parentComponent.addChildTemplateComponent(pluginTab_childComponent.getTemplateName(), pluginTab_childComponent);
        }
        TemplateComponent.buildComponentTree(pluginTab_childComponent, __p);

      }
    }
    // Voters title and voters list are built together under the same condition that renders the
    // voters tab.
    if (!((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && (((IssueTabs_HtmlTemplateComponent)__p.getCurrentTemplateComponent()).votersTabIsVisible)) {
      Map<String, Object> VotersTitle_curTemplateParameters = new StringHashMap();
      VotersTitle_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent VotersTitle_parentComponent = __p.getCurrentTemplateComponent();
      String VotersTitle_refName;
      TemplateComponent VotersTitle_childComponent;
      if (VotersTitle_parentComponent != null) {
        VotersTitle_refName = "VotersTitle";
        VotersTitle_childComponent = __p.getOldChildTemplateComponent(VotersTitle_refName);
        if (VotersTitle_childComponent != null) {
          VotersTitle_childComponent.setTemplateParameters(VotersTitle_curTemplateParameters);
        } else {
          VotersTitle_childComponent = new VotersTitle_HtmlTemplateComponent(VotersTitle_parentComponent, VotersTitle_refName, VotersTitle_curTemplateParameters);
        }
        VotersTitle_parentComponent.addChildTemplateComponent(VotersTitle_childComponent.getTemplateName(), VotersTitle_childComponent);
      } else {
        VotersTitle_childComponent = new VotersTitle_HtmlTemplateComponent(VotersTitle_curTemplateParameters);
      }
      TemplateComponent.buildComponentTree(VotersTitle_childComponent, __p);

      Map<String, Object> ivl_curTemplateParameters = new StringHashMap();
      ivl_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent ivl_parentComponent = __p.getCurrentTemplateComponent();
      String ivl_refName;
      TemplateComponent ivl_childComponent;
      if (ivl_parentComponent != null) {
        ivl_refName = "ivl";
        ivl_childComponent = __p.getOldChildTemplateComponent(ivl_refName);
        if (ivl_childComponent != null) {
          ivl_childComponent.setTemplateParameters(ivl_curTemplateParameters);
        } else {
          ivl_childComponent = new IssueVotersList_HtmlTemplateComponent(ivl_parentComponent, ivl_refName, ivl_curTemplateParameters);
        }
        ivl_parentComponent.addChildTemplateComponent(ivl_childComponent.getTemplateName(), ivl_childComponent);
      } else {
        ivl_childComponent = new IssueVotersList_HtmlTemplateComponent(ivl_curTemplateParameters);
      }
      TemplateComponent.buildComponentTree(ivl_childComponent, __p);

    }
    // Watchers title and watchers list are built together under the same condition that renders
    // the watchers tab.
    if (!((Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate")) && (((IssueTabs_HtmlTemplateComponent)__p.getCurrentTemplateComponent()).watchersTabIsVisible)) {
      Map<String, Object> WatchersTitle_curTemplateParameters = new StringHashMap();
      WatchersTitle_curTemplateParameters.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

      TemplateComponent WatchersTitle_parentComponent = __p.getCurrentTemplateComponent();
      String WatchersTitle_refName;
      TemplateComponent WatchersTitle_childComponent;
      if (WatchersTitle_parentComponent != null) {
        WatchersTitle_refName = "WatchersTitle";
        WatchersTitle_childComponent = __p.getOldChildTemplateComponent(WatchersTitle_refName);
        if (WatchersTitle_childComponent != null) {
          WatchersTitle_childComponent.setTemplateParameters(WatchersTitle_curTemplateParameters);
        } else {
          WatchersTitle_childComponent = new WatchersTitle_HtmlTemplateComponent(WatchersTitle_parentComponent, WatchersTitle_refName, WatchersTitle_curTemplateParameters);
        }
        WatchersTitle_parentComponent.addChildTemplateComponent(WatchersTitle_childComponent.getTemplateName(), WatchersTitle_childComponent);
      } else {
        WatchersTitle_childComponent = new WatchersTitle_HtmlTemplateComponent(WatchersTitle_curTemplateParameters);
      }
      TemplateComponent.buildComponentTree(WatchersTitle_childComponent, __p);

      Map<String, Object> iwl_curTemplateParameters = new StringHashMap();
      iwl_curTemplateParameters.put("issue", (Entity)__p.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      iwl_curTemplateParameters.put("allowRegularUiUpdate", (Boolean)__p.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

      TemplateComponent iwl_parentComponent = __p.getCurrentTemplateComponent();
      String iwl_refName;
      TemplateComponent iwl_childComponent;
      if (iwl_parentComponent != null) {
        iwl_refName = "iwl";
        iwl_childComponent = __p.getOldChildTemplateComponent(iwl_refName);
        if (iwl_childComponent != null) {
          iwl_childComponent.setTemplateParameters(iwl_curTemplateParameters);
        } else {
          iwl_childComponent = new IssueWatchersList_HtmlTemplateComponent(iwl_parentComponent, iwl_refName, iwl_curTemplateParameters);
        }
        iwl_parentComponent.addChildTemplateComponent(iwl_childComponent.getTemplateName(), iwl_childComponent);
      } else {
        iwl_childComponent = new IssueWatchersList_HtmlTemplateComponent(iwl_curTemplateParameters);
      }
      TemplateComponent.buildComponentTree(iwl_childComponent, __p);

    }
  }

  /**
   * Handles tabactivate by index and answers with the loaded template of the matching child.
   * Indexes 0 to 3 are the fixed left tabs, then one per visible plugin tab, then voters and
   * watchers. An index past the last case sends no response.
   */
  public void showTab(int index) {
    // Tab order: comments, history, linked issues, similar issues, plugin tabs, then voters and watchers
    int lastCommonTabsIndex = 3;
    // With two visible plugin tabs, lastLeftTabsIndex is 3 + 2 = 5, so indexes 4 and 5 are
    // plugins, 6 is voters (or watchers), and 7 is watchers.
    int lastLeftTabsIndex = lastCommonTabsIndex + ListSequence.fromList(visiblePluginTabs).count();

    // Each branch finds the child by the reference name set during rendering and sends it together
    // with its loaded template as the command response.
    if (index == 0) {
      Widget.addCommandResponseSafe((Comments_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("c"), HtmlTemplate.load((Comments_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("c")));
    } else if (index == 1) {
      Widget.addCommandResponseSafe((EventsList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("h"), HtmlTemplate.load((EventsList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("h")));
    } else if (index == 2) {
      Widget.addCommandResponseSafe((IssueLinks_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("il"), HtmlTemplate.load((IssueLinks_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("il")));
    } else if (index == 3) {
      Widget.addCommandResponseSafe((SimilarIssues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("si"), HtmlTemplate.load((SimilarIssues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("si")));
    } else if (index <= lastLeftTabsIndex) {
      // Converts the tab index to a plugin list position with index - 3 - 1. For example, index 4
      // gives element 0 and index 5 gives element 1. The position is then turned into the same
      // combined "pluginTab" key that was used to register the child.
      Widget.addCommandResponseSafe((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ((IssueTab)ListSequence.fromList(visiblePluginTabs).getElement(index - lastCommonTabsIndex - 1)).getTemplateName())), HtmlTemplate.load((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ((IssueTab)ListSequence.fromList(visiblePluginTabs).getElement(index - lastCommonTabsIndex - 1)).getTemplateName()))));
    } else if (index == lastLeftTabsIndex + 1) {
      if (votersTabIsVisible) {
        Widget.addCommandResponseSafe((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ivl"), HtmlTemplate.load((IssueVotersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ivl")));
      } else {
        Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl"), HtmlTemplate.load((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl")));
      }
    } else if (index == lastLeftTabsIndex + 2) {
        // Reached only when both voters and watchers are shown, so watchers sit second after the
        // plugins.
        Widget.addCommandResponseSafe((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl"), HtmlTemplate.load((IssueWatchersList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("iwl")));
    }
  }

  /**
   * Reports whether the application locale is other than LocaleUtil.DEFAULT_LOCALE; the comparison
   * is by reference, not by equals. The result adds the tabs-nondefault-locale class to the root
   * div.
   */
  private boolean nonDefaultLocale() {
    return ApplicationMetaDataImpl.getLocale() != LocaleUtil.DEFAULT_LOCALE;
  }


  /**
   * Static accessor for the plugin list of a given instance; a null instance yields null rather
   * than an exception.
   */
  public static List<IssueTab> get$VisiblePluginTabs(IssueTabs_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.visiblePluginTabs;
    }
    return null;
  }
  /**
   * Static mutator that replaces the plugin list of a given instance and returns the value stored.
   * A null instance changes nothing and yields null.
   */
  public static List<IssueTab> set$VisiblePluginTabs(IssueTabs_HtmlTemplateComponent instance, List<IssueTab> value) {
    if (instance != null) {
      instance.visiblePluginTabs = value;
      return value;
    }
    return null;
  }
}
