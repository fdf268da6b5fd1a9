/*
 * Renders the collapsible comments block of an issue's mobile page and handles its two client
 * events, adding a comment and loading the block. onEnter reads the issue's accessible comments
 * and counts them. The before-render handler then uses that count to decide whether the block
 * starts expanded. renderTemplate and doBuildComponentTree apply the same guest-and-count test,
 * and both attach the children "cc" (comment list) and "ac" (add-comment form). addComment and
 * load find those children by name, so the block must have been built with them first.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileComments_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Sorted comments the issue's current reader may see, filled in onEnter and passed unchanged to
   * the "cc" child.
   */
  private Iterable<Entity> issueComments;
  /**
   * Size of issueComments; it is an Integer, so it must be set by onEnter before the before-render
   * handler or a render compares it with 0.
   */
  private Integer total;
  /**
   * True when the block should start expanded; the wrappers around both children and the icon's
   * "m-minus" class read it.
   */
  private boolean showComments;

  public MobileComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileComments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileComments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component registers as "MobileComments"; the no-argument
   * constructor below does the same.
   */
  public MobileComments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileComments", templateParameters);
  }

  public MobileComments_HtmlTemplateComponent() {
    super(null, null, "MobileComments");
  }

  protected void initEventHandlers() {
    // Expands when the "all" parameter is true, or when the user may create comments in the
    // issue's project and there are none yet. With all false, permission granted and total 0, the
    // block opens straight to an empty list and the add form; with total 2 it stays collapsed. The
    // cast of "all" relies on onEnter having replaced a missing value with false.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        MobileComments_HtmlTemplateComponent.this.showComments = ((Boolean) MobileComments_HtmlTemplateComponent.this.getTemplateParameters().get("all")) || (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) MobileComments_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).getProject((Entity) MobileComments_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), CurrentUserResidence.getResident()) && MobileComments_HtmlTemplateComponent.this.total == 0);
      }
    };

    // Client event that submits the new comment's text, passed as the "__param__text" event
    // parameter.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_addComment")) {
      public void handle() {
        MobileComments_HtmlTemplateComponent.this.addComment((String) ControllerOperations.getEventParameter("__param__text", String.class));
      }
    });

    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_load")) {
      public void handle() {
        MobileComments_HtmlTemplateComponent.this.load();
      }
    });
  }

  protected void onEnter() {
    // A missing "all" parameter defaults to false, so later casts to Boolean never meet null.
    if (this.getTemplateParameters().get("all") == null) {
      this.getTemplateParameters().put("all", false);
    }
    this.issueComments = ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) this.getTemplateParameters().get("issue"), "Issue")).getAccessibleCommentsSorted((Entity) this.getTemplateParameters().get("issue"));
    // Cached so rendering and the tree build can test for "no comments" without running the query
    // again.
    this.total = QueryOperations.getSize(this.issueComments);
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id derives from the "comments-container"
    // label. The same id becomes the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments-container"));
    this.setRefreshElementId(id);
    // When the framework renders the component hidden, none of the markup below is produced.
    if (super.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("comments-container"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("comments-container"))));
    builderContext.append("\"");
    builderContext.append(" class=\"m-comments\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A guest with no comments gets only the empty container. A guest with comments, or any
    // signed-in user, gets the collapser button and both children. doBuildComponentTree must keep
    // this same test.
    if (this.total != 0 || !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("collapser"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapser"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button m-btn-decorator m-button m-corners\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("icon"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("icon"))));
      builderContext.append("\"");
      // The class always includes "m-plus" and adds "m-minus" only while expanded, e.g. "m-plus
      // m-minus".
      builderContext.append(" class=\"m-plus ");
      if (((MobileComments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showComments) {
        builderContext.append("m-minus");
      }
      builderContext.append("\"");
      builderContext.append("></span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileComments.Comments_{count}", builderContext, HtmlStringUtil.html(this.total));
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      // Parameters for the comment list: the issue, the comments already loaded here (so the list
      // does not query them again), and the "all" flag.
      Map<String, Object> ccParameters = new StringHashMap<Object>();
      ccParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      ccParameters.put("issueComments", this.issueComments);
      ccParameters.put("all", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"));
      TemplateComponent ccParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent ccComponent;
      if (ccParent != null) {
        String childTemplateName = "cc";
        // A child of the same name kept from an earlier render is reused with fresh parameters, so
        // its state and event paths stay the same.
        ccComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (ccComponent == null) {
          ccComponent = new MobileCommentsContent_HtmlTemplateComponent(ccParent, childTemplateName, ccParameters);
        } else {
          ccComponent.setTemplateParameters(ccParameters);
        }
      } else {
        ccComponent = new MobileCommentsContent_HtmlTemplateComponent(null, null, null, ccParameters);
      }
      ccComponent.setRefName("cc");
      TemplateComponent ccParentForAdd = builderContext.getCurrentTemplateComponent();
      if (ccParentForAdd != null) {
        ccParentForAdd.addChildTemplateComponent(ccComponent.getTemplateName(), ccComponent);
      }
      // The wrapper leaves the child rendered unwrapped only while showComments holds, which ties
      // the child's visibility to the collapser state.
      new AbstractWrapper(ccComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((MobileComments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showComments;
        }
      };
      TemplateComponent.buildTemplateComponent(ccComponent, builderContext);
      // The add-comment form receives only the issue; it follows the same reuse, registration and
      // wrapping steps as "cc".
      Map<String, Object> acParameters = new StringHashMap<Object>();
      acParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent acParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent acComponent;
      if (acParent != null) {
        String childTemplateName = "ac";
        acComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (acComponent == null) {
          acComponent = new MobileAddComment_HtmlTemplateComponent(acParent, childTemplateName, acParameters);
        } else {
          acComponent.setTemplateParameters(acParameters);
        }
      } else {
        acComponent = new MobileAddComment_HtmlTemplateComponent(null, null, null, acParameters);
      }
      acComponent.setRefName("ac");
      TemplateComponent acParentForAdd = builderContext.getCurrentTemplateComponent();
      if (acParentForAdd != null) {
        acParentForAdd.addChildTemplateComponent(acComponent.getTemplateName(), acComponent);
      }
      new AbstractWrapper(acComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return ((MobileComments_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showComments;
        }
      };
      TemplateComponent.buildTemplateComponent(acComponent, builderContext);
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Rebuilds the child tree without producing output, under the same guest-and-count test as
   * renderTemplate. Event handlers can therefore find "cc" and "ac" by name. Unlike rendering, it
   * adds no visibility wrappers.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (this.total != 0 || !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
      Map<String, Object> ccParameters = new StringHashMap<Object>();
      ccParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      ccParameters.put("issueComments", this.issueComments);
      ccParameters.put("all", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"));
      TemplateComponent ccParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent ccComponent;
      if (ccParent != null) {
        String childTemplateName = "cc";
        ccComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (ccComponent != null) {
          ccComponent.setTemplateParameters(ccParameters);
        } else {
          ccComponent = new MobileCommentsContent_HtmlTemplateComponent(ccParent, childTemplateName, ccParameters);
        }
        // Registering under the template name lets addComment and load find the child with a
        // lookup by name.
        ccParent.addChildTemplateComponent(ccComponent.getTemplateName(), ccComponent);
      } else {
        ccComponent = new MobileCommentsContent_HtmlTemplateComponent(ccParameters);
      }
      TemplateComponent.buildComponentTree(ccComponent, builderContext);
      Map<String, Object> acParameters = new StringHashMap<Object>();
      acParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent acParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent acComponent;
      if (acParent != null) {
        String childTemplateName = "ac";
        acComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (acComponent != null) {
          acComponent.setTemplateParameters(acParameters);
        } else {
          acComponent = new MobileAddComment_HtmlTemplateComponent(acParent, childTemplateName, acParameters);
        }
        acParent.addChildTemplateComponent(acComponent.getTemplateName(), acComponent);
      } else {
        acComponent = new MobileAddComment_HtmlTemplateComponent(acParameters);
      }
      TemplateComponent.buildComponentTree(acComponent, builderContext);
    }
  }

  /**
   * Creates the comment as the current user on this issue, then flushes the session so the
   * refreshed list shows the new comment. After that it refreshes only the "cc" child, not the
   * whole block, and sends script that re-enables the form's "addComment" widget.
   */
  public void addComment(String text) {
    IssueCommentImpl.constructor(text, CurrentUserResidence.getResident(), (Entity) this.getTemplateParameters().get("issue"));
    // Without the flush, the new entity could still be pending when "cc" re-reads its comments.
    DnqUtils.getCurrentTransientSession().flush();

    // The refresh targets the "cc" child found by name, so the child must exist from a build in
    // which the guest-and-count test passed.
    Widget.addCommandResponseSafe(((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc")), HtmlTemplate.refresh(((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc"))));

    // Eval response built with this component as context; the "ac" child and its "addComment"
    // widget are looked up from it, and the id is escaped as a JavaScript string literal.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ac"), "addComment"))));
        builderContext.append("\", []).disabled = false;");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Loads both children, then re-enables this component's "collapser" button through an eval
   * response. Like addComment, it depends on "cc" and "ac" being registered.
   */
  public void load() {
    Widget.addCommandResponseSafe((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc"), HtmlTemplate.load(((MobileCommentsContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("cc"))));
    Widget.addCommandResponseSafe((MobileAddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ac"), HtmlTemplate.load(((MobileAddComment_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ac"))));

    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "collapser"))));
        builderContext.append("\", []).disabled = false;");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

}
