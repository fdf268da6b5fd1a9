/*
 * Renders an issue's tab panel and answers its client events. The panel has fixed Comments,
 * History and Linked Issues tabs, followed by plugin tabs taken from the issueTabs service bean.
 * onEnter filters the plugin tabs for the current issue into the visibleIssueTabs template
 * variable, which renderTemplate, doBuildComponentTree and showTab all read, so onEnter has to run
 * before them. renderTemplate writes each tab's header cell into a navigation row and sends its
 * body into one named content block, which is emitted later at a single placeholder.
 * doBuildComponentTree creates the same child components without writing markup; showTab re-sends
 * one child's content by tab index, and the comments child gets a callback that refreshes the
 * comments title.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.plugins.IssueTabs;
import jetbrains.charisma.smartui.comments.CommentChange;
import jetbrains.charisma.smartui.comments.CommentsTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.comments.Comments_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the IssueTabs template. It reads the template parameters issue, replyTo,
 * getMergedHistory, searchRequest and permittedLinkedIssues, and keeps visibleIssueTabs in its
 * template variables; children are stored under the names ct, c, h, lt, ilc and one key per plugin
 * tab.
 */
public class IssueTabs_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Nested form: no action controller, attached under the given parent with the given template
   * name and parameters.
   */
  public IssueTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form bound to an action controller, with no parent component.
   */
  public IssueTabs_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueTabs_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name IssueTabs with no action controller and no parent; the
   * no-argument constructor below does the same without parameters.
   */
  public IssueTabs_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueTabs", templateParameters);
  }

  public IssueTabs_HtmlTemplateComponent() {
    super(null, null, "IssueTabs");
  }

  /**
   * Registers three handlers. The first listens for the tabactivate event of the issueTabs widget,
   * which renderTemplate links to its outer div through the cn attribute. The other two answer the
   * method-call event paths for showTab and getCommentsChangeHandler.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("issueTabs").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The tab index arrives as the index event parameter and is unboxed into showTab's int
        // parameter, so a null Integer here would throw NullPointerException before showTab runs.
        IssueTabs_HtmlTemplateComponent.this.showTab(ControllerOperations.getEventParameter("index", Integer.class));
      }
    }));


    // On the method-call path the argument comes under the prefixed name __param__index rather
    // than index.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showTab")) {
      @Override
      public void handle() {
        IssueTabs_HtmlTemplateComponent.this.showTab(ControllerOperations.getEventParameter("__param__index", Integer.class));
      }
    });

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getCommentsChangeHandler")) {
      @Override
      public void handle() {
        // The returned callback is not kept; only the method's session handling around creating it
        // runs.
        IssueTabs_HtmlTemplateComponent.this.getCommentsChangeHandler();
      }
    });

  }

  protected void createExecutor() {
    // showTab and getCommentsChangeHandler both use this executor to decide whether to open their
    // own session or run inside the caller's.
    this.executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void onEnter() {
    // Keeps every tab from the bean's getTabs list whose showTab accepts this component's issue,
    // in getTabs order. The position in this list sets the tab index: element 0 becomes tab 3,
    // because the three fixed tabs come first.
    this.getTemplateVariables().put("visibleIssueTabs", ListSequence.fromList(((IssueTabs)ServiceLocator.getBean("issueTabs")).getTabs()).where(new IWhereFilter<IssueTab>() {
      public boolean accept(IssueTab t) {
        // The issue parameter is read and cast on each filter call; a missing issue reaches
        // showTab as null.
        return t.showTab((Entity)IssueTabs_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
      }
    }).toListSequence());
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is derived by ParameterUtil from the id parameter name and the full labeled
    // input name of issueTabs. It is registered as the refresh element before anything is written,
    // so a hidden render and later refreshes target the same element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs"));
    this.setRefreshElementId(id);
    // When tryRenderHidden takes over it returns true and none of the markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // Outer panel div. cn carries the widget ref path that ties this markup to the issueTabs
    // widget, and activeTab is set to 0, the index of the Comments tab.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueTabs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The same labeled input name used for the refresh id is checked and HTML-escaped before it is
    // written as the element id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueTabs"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" activeTab=\"0\" watchState=\"");
    builderContext.append(HtmlStringUtil.html("content-tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // From here the markup nests a navigation table whose single row holds, for each tab, a header
    // cell followed by a separator cell. The tab bodies are written later inside the
    // jt-tabpanel-content div.
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Header cell for tab 0, Comments. Its title shows the presentation of the SwitchToCommentsTab
    // key stroke from the keyContainer bean, escaped for HTML.
    builderContext.append("<td class=\"jt-tabpanel-item\" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToCommentsTab").getPresentation()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");

    {
      // Builds the comments title child ct. It reuses the child left from the previous render
      // under that name and hands it the fresh parameter map, or creates a new one, then sets its
      // ref name, attaches it to the current component and writes it. Every child below, and each
      // one in doBuildComponentTree, follows these steps. Their names must stay in step, because
      // showTab and the comments callback look children up by these names.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // isAttribute is always false for this child.
      childTemplateParameters.put("isAttribute", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentsTitle_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ct");
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
        }
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); 
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Output between startContentBlock and endContentBlock goes into the block named
    // __TAB_PANEL_ITEM_BODY_issueTabs instead of the navigation row. Every tab uses the same block
    // name, so the bodies are collected in tab order and emitted together at
    // addContentPlaceholder.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");

    {
      // Comments body child c: scrolling off, replyTo passed through from this component, plus a
      // change callback.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("scrollable", false);
      childTemplateParameters.put("replyTo", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      // getCommentsChangeHandler is called on the component currently being built, which this cast
      // takes to be an IssueTabs component. The callback refreshes ct when a comment is submitted
      // or deleted.
      childTemplateParameters.put("onCommentsChange", ((IssueTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCommentsChangeHandler());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Comments_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new Comments_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("c");
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
        }
      }
      AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) { 
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return true;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); 
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // A separator cell follows every header cell, including the last one.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Header cell for tab 1, History, titled with the SwitchToHistoryTab key stroke.
    builderContext.append("<td class=\"jt-tabpanel-item\" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToHistoryTab").getPresentation()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">History</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");

    {
      // History child h receives the issue, and this component's getMergedHistory function under
      // the name getHistory.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // The function is passed through uncalled; the cast only fixes its type as a no-argument
      // function returning a value.
      childTemplateParameters.put("getHistory", (_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("getMergedHistory"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueHistory_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("h");
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
        }
      }
      AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) { 
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); 
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Header cell for tab 2, Linked Issues, titled with the SwitchToLinksTab key stroke.
    builderContext.append("<td class=\"jt-tabpanel-item\" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("SwitchToLinksTab").getPresentation()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The static label is followed, inside the same title div, by the LinksTitle child lt.
    builderContext.append("Linked Issues ");
    builderContext.appendNewLine();

    {
      // lt receives only the issue.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "lt";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new LinksTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new LinksTitle_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("lt");
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
        }
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); 
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    {
      // Linked-issues body child ilc receives the issue, the searchRequest, and this component's
      // permittedLinkedIssues under the name permittedIssues.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("permittedIssues", (Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ilc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueLinksContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueLinksContent_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ilc");
      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
        }
      }
      AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) { 
        @Override
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); 
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    // One header cell and one body block for each visible plugin tab, so plugin tab indexes start
    // at 3 in list order. With an empty list only the three fixed tabs are written.
    for (IssueTab t : (List<IssueTab>)(List)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("visibleIssueTabs")) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-tabpanel-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      // The header text is the tab's name for this issue, as returned by getName.
      builderContext.append(t.getName((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_issueTabs");
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-inactive\">");

      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        // The plugin child is created by template name through TemplateComponent.create. The key
        // used to find the previous child is built by ParameterUtil from pluginTab and the same
        // template name, and showTab builds the same key to find this child.
        String childTemplateName = t.getTemplateName();
        if (currentTemplateComponent != null) {
          String childTemplateRefName = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Adds the script dependencies for the dynamically named template to the page;
        // doBuildComponentTree does not repeat this step.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        // All plugin children share the ref name pluginTab and carry their own template name as
        // the call parameter.
        childTemplateComponent.setRefName("pluginTab");
        childTemplateComponent.setCallParam(t.getTemplateName());
        {
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
          }
        }
        AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) { 
          @Override
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext); 
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendIndent();
      builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
      builderContext.appendNewLine();
    }
    // The closing tags below mirror the opening ones. Ten increaseIndent calls in total are
    // matched by ten decreaseIndent calls, so indentation ends where it started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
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
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The placeholder emits every __TAB_PANEL_ITEM_BODY_issueTabs block collected above, in the
    // order the tabs were written.
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_issueTabs");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Creates the same five fixed children and one child per visible plugin tab as renderTemplate,
   * in the same order and with the same names and parameters, but writes no markup. When a child
   * is added, renamed or given new parameters in renderTemplate, change this method to match.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {


    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("isAttribute", false);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Here the child is attached directly to the current component, under the template name it
        // was created or registered with.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
      } else {
        // With no current component the child is built from the parameter-taking constructor and
        // is not attached to anything.
        childTemplateComponent = new CommentsTitle_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext); 
    }

    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("scrollable", false);
      childTemplateParameters.put("replyTo", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
      // A new comments-change callback is created on each build, separate from the one created
      // during rendering.
      childTemplateParameters.put("onCommentsChange", ((IssueTabs_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getCommentsChangeHandler());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "c";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Comments_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
      } else {
        childTemplateComponent = new Comments_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext); 
    }

    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("getHistory", (_FunctionTypes._return_P0_E0)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("getMergedHistory"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueHistory_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
      } else {
        childTemplateComponent = new IssueHistory_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext); 
    }

    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "lt";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LinksTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
      } else {
        childTemplateComponent = new LinksTitle_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext); 
    }

    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("searchRequest", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("permittedIssues", (Iterable)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("permittedLinkedIssues"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ilc";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueLinksContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
      } else {
        childTemplateComponent = new IssueLinksContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext); 
    }
    // Relies on onEnter having filled visibleIssueTabs, the same list renderTemplate walks, so
    // both create the same set of plugin children.
    for (IssueTab t : (List<IssueTab>)(List)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("visibleIssueTabs")) {

      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        String childTemplateName = t.getTemplateName();
        if (currentTemplateComponent != null) {
          // Same lookup key as in renderTemplate, built from pluginTab and the tab's template
          // name.
          String childTemplateRefName = ParameterUtil.getParameterString("pluginTab", t.getTemplateName());
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("pluginTab");
        childTemplateComponent.setCallParam(t.getTemplateName());
        // Unlike the fixed children, attaching is checked separately after the ref name and call
        // parameter are set.
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),  childTemplateComponent);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext); 
      }
    }

  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Answers a tab activation by reloading one child and adding it as a command response. Index 1
   * is History (h), 2 is Linked Issues (ilc), and 3 and above are plugin tabs; index 0, Comments,
   * and negative indexes add no response.
   */
  public void showTab(int index) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Opens its own session through prolog only when the thread has none, or holds one other than
    // the executor's. Otherwise it runs inside the caller's session and leaves start and epilog
    // alone.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {exec.start();}
      if (index == 1) {
        // The child is looked up by the name it was attached under while rendering, and
        // HtmlTemplate.load produces the content sent back for it.
        Widget.addCommandResponseSafe((IssueHistory_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("h"), HtmlTemplate.load((IssueHistory_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("h")));
      } else if (index == 2) {
        Widget.addCommandResponseSafe((IssueLinksContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ilc"), HtmlTemplate.load((IssueLinksContent_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ilc")));
      } else if (index > 2) {
        // Example: with two visible plugin tabs, index 4 maps to element 4 - 3 = 1, the second
        // plugin tab, and its child is found under the key built from pluginTab and that tab's
        // template name. index must stay below 3 plus the list size.
        Widget.addCommandResponseSafe((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ((IssueTab)ListSequence.fromList((List)this.getTemplateVariables().get("visibleIssueTabs")).getElement(index - 3)).getTemplateName())), HtmlTemplate.load((TemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.getParameterString("pluginTab", ((IssueTab)ListSequence.fromList((List)this.getTemplateVariables().get("visibleIssueTabs")).getElement(index - 3)).getTemplateName()))));
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes the session that prolog opened here, whether the body succeeded or failed.
      if (useExec) {exec.epilog(tran);}
    }
  }

  /**
   * Returns the callback handed to the comments child as onCommentsChange. The session set up
   * around it covers only creating the callback. invoke runs later, under whatever session is
   * active then, and is not covered by this method's exception handling.
   */
  public _FunctionTypes._void_P1_E0<? super CommentChange> getCommentsChangeHandler() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {exec.start();}
      return new _FunctionTypes._void_P1_E0<CommentChange>() {
        public void invoke(CommentChange change) {
          // Only SUBMITED and DELETED lead to a refresh; every other CommentChange value is
          // ignored.
          switch (change) {
            case SUBMITED:
            case DELETED:
              {
                // ct is looked up when the callback runs, not when it is created, so it reaches
                // the title child registered at that moment. HtmlTemplate.refresh supplies its new
                // content as a command response.
                Widget.addCommandResponseSafe((CommentsTitle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueTabs_HtmlTemplateComponent.this).get("ct"), HtmlTemplate.refresh((CommentsTitle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IssueTabs_HtmlTemplateComponent.this).get("ct")));
              }
              break;
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {exec.epilog(tran);}
    }
  }

  /**
   * Factory for including this template elsewhere. It reuses the previous child registered under
   * templateName, or else creates one parented to the current component. When no component is
   * current, it creates a parentless instance named IssueTabs.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueTabs_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueTabs_HtmlTemplateComponent();
    }
    // Parameters are set on every path, so a reused component always receives the new map.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
