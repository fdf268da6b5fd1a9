/*
 * Renders a mobile full-screen view of one issue and keeps it current while it is open. onEnter
 * resolves the issue from the "issueId" template parameter, derives its project and registers an
 * entity listener on the issue, which onDestroy removes. Rendering first emits a deferred script
 * that wires client page loads to server events, then builds three child components under the ref
 * names "mp", "mt" and "m", and finally emits an init script and MobileUtil.setIds call using
 * those children's widget ids. Client events are routed by initEventHandlers to the load and
 * refresh methods. These methods, like the listener, queue load or refresh responses for child
 * components, sometimes followed by JavaScript that switches the visible page.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.fullScreenIssueMobile.comments.MobileComments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileIssueContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.main.MobileMain_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.properties.MobilePropertiesList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.properties.MobileProperties_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileAddTag_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileTagList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileTags_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Child components are found by ref name: "mp", "mt" and "m" directly under this component, and
 * "c" under "m", with "w", "mtl", "mpl" and "mcl" under "c", "p" under "mp" and "tl" under "mt".
 * Renaming any of them breaks the lookups in the handlers, refresh methods and listener.
 */
public class IssueMobile_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Set in onEnter from the "issueId" parameter. It is read by the layout parameters, the access
   * check, rendering, the child parameters and the listener registration, so it is null until
   * onEnter has run.
   */
  private Entity issue;
  /**
   * Derived from the issue in onEnter. It is passed only to the "m" child.
   */
  private Entity project;
  /**
   * The instance registered for the issue in onEnter. onDestroy removes this same instance, so the
   * field must not be reassigned while the component is alive.
   */
  private IEntityListener listener;

  /**
   * Child constructor: there is no action controller, and the parent and name come from the
   * enclosing template.
   */
  public IssueMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueMobile_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when an action controller drives this component as a root; it has no parent component.
   */
  public IssueMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueMobile_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root without a controller, using the fixed template name "IssueMobile"; the no-argument form
   * below also uses it without parameters.
   */
  public IssueMobile_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueMobile", templateParameters);
  }

  public IssueMobile_RootHtmlTemplateComponent() {
    super(null, null, "IssueMobile");
  }

  @Override
  protected void initEventHandlers() {
    // The event name is derived from the "watch" widget's click under the path m → c → w. On that
    // click the tag-adding component "tl" inside "mt" is refreshed, so it reflects the new watch
    // state.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "m"), "c"), "w").getWidget("watch").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((MobileAddTag_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt")).get("tl")), HtmlTemplate.refresh(((MobileAddTag_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt")).get("tl"))));
      }
    }));
    // On a click of the "tagList" widget under m → c → mtl, the "mt" component is loaded and then
    // the client is switched to the tags page. The load response is queued before the page-change
    // script, so the content is in place when the page changes. No reverse flag is passed here,
    // unlike in loadTags.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "m"), "c"), "mtl").getWidget("tagList").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt")), HtmlTemplate.load(((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt"))));
        IssueMobile_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-tags\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, IssueMobile_RootHtmlTemplateComponent.this)));
      }
    }));
    // The "methodCall_" events are the targets of the Webr.Event.callMethod calls written by
    // renderTemplate. For the three load events, "__param__reverse" is read as a Boolean and
    // passed straight to the matching load method.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_loadProperties")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.loadProperties(((Boolean) ControllerOperations.getEventParameter("__param__reverse", Boolean.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_loadTags")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.loadTags(((Boolean) ControllerOperations.getEventParameter("__param__reverse", Boolean.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_loadMain")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.loadMain(((Boolean) ControllerOperations.getEventParameter("__param__reverse", Boolean.class)));
      }
    });
    // The refresh events carry no parameters. The init script's callbacks invoke refreshProperties
    // and refreshMainPagePropertiesList through these handlers.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshProperties")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshProperties();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshMainPagePropertiesList")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshMainPagePropertiesList();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshPropertiesPageList")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshPropertiesPageList();
      }
    });
    // Routes the client event to refreshMainPageTags, which returns a callback rather than queuing
    // a refresh itself.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshMainPageTags")) {
      public void handle() {
        IssueMobile_RootHtmlTemplateComponent.this.refreshMainPageTags();
      }
    });
  }

  @Override
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Sets the page body class and the window title. The title is built from a localized pattern
    // with the summary and issue id, and both are HTML-escaped before substitution.
    MapSequence.fromMap(templateParameters).put("bodyClassName", "m-body");
    // The argument array starts with the builder context, followed by the summary and then the id.
    // The component is cast from the builder context, so this assumes the current component is
    // this class.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueMobile.{issue_summary}_{issue_id}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue, "summary", String.class, null)), HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue, "Issue")).getId(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue))}));
    MapSequence.fromMap(templateParameters).put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
  }

  /**
   * Grants access only when the issue allows the READ operation. It depends on onEnter having
   * already set the issue.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue, "Issue")).isAccessible(Operation.READ, ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
  }

  @Override
  protected void onEnter() {
    // The order matters here. The issue must be resolved before the project can be derived and
    // before the listener can be registered against it.
    issue = IssueImpl.fromId((String) getTemplateParameters().get("issueId"));
    project = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue);
    // createListener captures the logged-in user at this moment, so the listener only reacts to
    // updates by that user.
    listener = createListener();
    EventsMultiplexer.getInstance().addListener(issue, listener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      EventsMultiplexer.removeListenerSafe(issue, listener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Opens a script tag marked with the framework's defer string, so the setup runs after the
    // page has been parsed.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("youtrack.mobile.Mobile.getInstance();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The handler array is in the order properties, tags, main. Each entry forwards its argument
    // as "__param__reverse" to the matching "methodCall_load…" event handled in initEventHandlers.
    builderContext.append("youtrack.mobile.Mobile.LOAD_TEMPLATE_HANDLER = [");
    builderContext.append("function (param) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // stringLiteral escapes the event path so it stays valid inside the surrounding double-quoted
    // JavaScript string.
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_loadProperties")));
    builderContext.append("\", {");
    builderContext.append("__param__reverse: param");
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.append(", ");
    builderContext.append("function (param) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_loadTags")));
    builderContext.append("\", {");
    builderContext.append("__param__reverse: param");
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.append(", ");
    builderContext.append("function (param) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_loadMain")));
    builderContext.append("\", {");
    builderContext.append("__param__reverse: param");
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.append("];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(window).bind(\"hashchange\", youtrack.mobile.Mobile.processHashChange());");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters;
    TemplateComponent currentTemplateComponent;
    {
      // Builds the properties child "mp". An existing child from the previous build is reused and
      // given fresh parameters; otherwise a new one is created with this component as its parent.
      childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "mp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MobileProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
      } else {
        // With no current component, the child is created detached, with no controller, parent or
        // name.
        childTemplateComponent = new MobileProperties_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "mp" is what the later lookups via
      // getChildrenTemplateComponents(...).get("mp") depend on.
      childTemplateComponent.setRefName("mp");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registers the child under its template name so it can be found again on the next build
        // and by event paths.
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters1;
    TemplateComponent currentTemplateComponent1;
    {
      childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
      // "tagsChanged" receives the callback from refreshMainPageTags. The tags child can then
      // invoke it with true, which refreshes the watches component, or false, which refreshes the
      // tag list.
      childTemplateParameters1.put("tagsChanged", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshMainPageTags());
      currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "mt";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new MobileTags_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new MobileTags_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      // Sets the "mt" ref name used by loadTags, the tag-list click handler, the watch-click
      // handler and setIds.
      childTemplateComponent1.setRefName("mt");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      new AbstractWrapper(childTemplateComponent1) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    Map<String, Object> childTemplateParameters2;
    TemplateComponent currentTemplateComponent2;
    {
      childTemplateParameters2 = new StringHashMap();
      // Unlike the first two children, this one uses the fields directly. It also receives the
      // project, which only this child gets.
      childTemplateParameters2.put("issue", issue);
      childTemplateParameters2.put("project", project);
      currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "m";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new MobileMain_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new MobileMain_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("m");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      // Unlike "mp" and "mt", "m" is built without the AbstractWrapper step.
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The init script is written only after all three children are built, because it looks up
    // widget ids inside "m" and "mp"; moving it earlier would find no such children.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The arguments to Mobile.init are, in order: the "main" widget of "m", the "propertyList"
    // widget of m → c → mpl, a callback firing methodCall_refreshMainPagePropertiesList, the
    // "propertyList" widget of mp → p, an empty callback, and a callback firing
    // methodCall_refreshProperties.
    builderContext.append("youtrack.mobile.Mobile.init(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "m"), "main"))));
    builderContext.append("\", []), cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "m"), "c"), "mpl"), "propertyList"))));
    builderContext.append("\", []), function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshMainPagePropertiesList")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "mp"), "p"), "propertyList"))));
    builderContext.append("\", []), function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This callback body is left empty; only indentation and blank lines are written.
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshProperties")));
    builderContext.append("\", {");
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    // Passes the widget ids of "main" in "m", "properties" in "mp" and "tags" in "mt" to
    // MobileUtil. This needs all three children to be built and registered under those ref names.
    MobileUtil.setIds(((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("m")).getWidget(ParameterUtil.getParameterString("main", new Object[0])).getWidgetId(), ((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("mp")).getWidget(ParameterUtil.getParameterString("properties", new Object[0])).getWidgetId(), ((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("mt")).getWidget(ParameterUtil.getParameterString("tags", new Object[0])).getWidgetId());
  }

  /**
   * Builds the same three children as renderTemplate without writing output. Differences: the
   * child is added to the current component inside the non-null branch, detached children use the
   * single-argument constructors, and no ref name or wrapper is set.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    TemplateComponent currentTemplateComponent;
    {
      childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "mp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MobileProperties_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new MobileProperties_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters1;
    TemplateComponent currentTemplateComponent1;
    {
      childTemplateParameters1 = new StringHashMap();
      childTemplateParameters1.put("issue", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
      // As during rendering, the tags child gets the callback returned by refreshMainPageTags.
      childTemplateParameters1.put("tagsChanged", ((IssueMobile_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshMainPageTags());
      currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "mt";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new MobileTags_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
        }
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new MobileTags_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    Map<String, Object> childTemplateParameters2;
    TemplateComponent currentTemplateComponent2;
    {
      childTemplateParameters2 = new StringHashMap();
      // Again uses the fields directly, so onEnter must have run before the tree is built.
      childTemplateParameters2.put("issue", issue);
      childTemplateParameters2.put("project", project);
      currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "m";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new MobileMain_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new MobileMain_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
  }

  /**
   * Queues a load of "mp", then JavaScript that switches to the properties page. For example,
   * reverse = true yields youtrack.mobile.Mobile.changePage("m-page-properties", true);. The
   * script is rendered with this component as the current one.
   */
  public void loadProperties(final boolean reverse) {
    // The load is queued before the page change so the client receives the content first.
    Widget.addCommandResponseSafe(((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")), HtmlTemplate.load(((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp"))));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-properties\", ");
        builderContext.append(Boolean.toString(reverse));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Same pattern as loadProperties, but loads "mt" and switches to "m-page-tags" with the reverse
   * flag.
   */
  public void loadTags(final boolean reverse) {
    Widget.addCommandResponseSafe(((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt")), HtmlTemplate.load(((MobileTags_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mt"))));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-tags\", ");
        builderContext.append(Boolean.toString(reverse));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Same pattern, but loads "m" and switches to "m-page-main"; for example, reverse = false gives
   * changePage("m-page-main", false).
   */
  public void loadMain(final boolean reverse) {
    Widget.addCommandResponseSafe(((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")), HtmlTemplate.load(((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m"))));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("youtrack.mobile.Mobile.changePage(\"m-page-main\", ");
        builderContext.append(Boolean.toString(reverse));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Refreshes both property lists, m → c → mpl on the main page and mp → p on the properties page,
   * and emits no JavaScript.
   */
  public void refreshProperties() {
    Widget.addCommandResponseSafe(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl")), HtmlTemplate.refresh(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl"))));
    Widget.addCommandResponseSafe(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p")), HtmlTemplate.refresh(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p"))));
  }

  /**
   * Refreshes only the main page's list m → c → mpl. It then asks MobileUtil.refreshListView to
   * redraw that widget, passing 500 as the second argument.
   */
  public void refreshMainPagePropertiesList() {
    Widget.addCommandResponseSafe(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl")), HtmlTemplate.refresh(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl"))));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("MobileUtil.refreshListView($(cr.findGlobal(\"");
        // The widget id is resolved inside the script builder, starting from the current
        // component, which ContentBuilder sets to this because it is passed as the last argument.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "m"), "c"), "mpl"), "propertyList"))));
        builderContext.append("\", []), 500));");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Mirror of refreshMainPagePropertiesList for the properties page list mp → p.
   */
  public void refreshPropertiesPageList() {
    Widget.addCommandResponseSafe(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p")), HtmlTemplate.refresh(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p"))));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("MobileUtil.refreshListView($(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "mp"), "p"), "propertyList"))));
        builderContext.append("\", []), 500));");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Does not refresh anything itself; it returns a callback. Invoking it with true refreshes the
   * watches component m → c → w, and invoking it with false refreshes the tag list m → c → mtl.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> refreshMainPageTags() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {
      public void invoke(Boolean isStar) {
        // isStar is unboxed, so the caller chooses which of the two components is refreshed.
        if (isStar) {
          Widget.addCommandResponseSafe(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("w")), HtmlTemplate.refresh(((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("w"))));
        } else {
          Widget.addCommandResponseSafe(((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl")), HtmlTemplate.refresh(((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl"))));
        }
      }
    };
  }

  private IEntityListener createListener() {
    // The user is captured once, when the listener is created in onEnter, and is not re-read for
    // each event.
    final Entity loggedUser = CurrentUserResidence.getResident();
    final IssueMobile_RootHtmlTemplateComponent template = this;
    return new EntityAdapter<Entity>() {
      @Override
      public void updatedSync(Entity old, Entity current) {
        // Updates whose "updatedBy" is not the captured user are ignored entirely, so changes made
        // by others trigger none of the refreshes below.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(current, "updatedBy"), loggedUser)) return;
        // A change in resolved state refreshes the whole issue content m → c and the properties
        // page "mp". The tag check below runs only when the resolved state is unchanged.
        if (IssueStateService.isResolved(current) != IssueStateService.isResolved(old)) {
          Widget.addCommandResponseSafe(((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")), HtmlTemplate.refresh(((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c"))));
          Widget.addCommandResponseSafe(((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")), HtmlTemplate.refresh(((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp"))));
        } else if ((((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasTagsChanges(loggedUser, old))) {
          Widget.addCommandResponseSafe(((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl")), HtmlTemplate.refresh(((MobileTagList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mtl"))));
        }
        // Checked independently of the branch above. For example, an update that both resolves the
        // issue and changes properties refreshes m → c and "mp", then mp → p and m → c → mpl.
        if ((((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(loggedUser, old))) {
          Widget.addCommandResponseSafe(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p")), HtmlTemplate.refresh(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("mp")).get("p"))));
          Widget.addCommandResponseSafe(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl")), HtmlTemplate.refresh(((MobilePropertiesList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mpl"))));
        }
        // When visible comments not written by the captured user were added, the comment list m →
        // c → mcl is refreshed.
        if ((((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasNotOwnVisibleCommentsAdd(loggedUser, old))) {
          Widget.addCommandResponseSafe(((MobileComments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mcl")), HtmlTemplate.refresh(((MobileComments_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileIssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((MobileMain_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(IssueMobile_RootHtmlTemplateComponent.this).get("m")).get("c")).get("mcl"))));
        }
      }
    };
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, only "issueId" is taken from the action parameters,
    // converted through the type convert manager to a String, and it becomes the sole template
    // parameter.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      return rootMap;
    }
    // Without a controller, the parameters come from the base class. onEnter still expects them to
    // contain "issueId".
    return super.initTemplateParameters();
  }
}
