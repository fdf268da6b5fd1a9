/*
 * Renders a collapsible list of an issue's attachments for the mobile issue page. Before each
 * render, a handler queries the issue's attachments through the attachment permission filter,
 * sorts them by the "created" property and stores both the result and its count in fields.
 * renderTemplate and doBuildComponentTree read those fields. When the count is positive, both
 * build the same "mac" child component over the attachments: one emits HTML, the other only the
 * component tree. A "methodCall_load" event calls load, which sends the child's loaded content and
 * then re-enables the collapser button in the browser.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.attachment;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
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

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileInplaceAttachments_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by the before-render handler; passed as the "attachments" parameter of the "mac"
   * child.
   */
  private Iterable<Entity> allowedAttachments;
  /**
   * Number of permitted attachments. A value of 0 suppresses the button and the child entirely.
   */
  private int size;


  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object>
  templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MobileInplaceAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public MobileInplaceAttachments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileInplaceAttachments", templateParameters);
  }
  public MobileInplaceAttachments_HtmlTemplateComponent() {
    super(null, null, "MobileInplaceAttachments");
  }
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // Gets the issue's attachments, filters them through the attachment permission check and
        // sorts the result by "created" as "IssueAttachment" entities.
        MobileInplaceAttachments_HtmlTemplateComponent.this.allowedAttachments = QueryOperations.query(IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)MobileInplaceAttachments_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity)MobileInplaceAttachments_HtmlTemplateComponent.this.getTemplateParameters().get("issue"))), "IssueAttachment", new SortByProperty(null, "created", true));
        // The size is computed once here, so later checks against zero do not query again.
        MobileInplaceAttachments_HtmlTemplateComponent.this.size = QueryOperations.getSize(MobileInplaceAttachments_HtmlTemplateComponent.this.allowedAttachments);
      }
    };
    // Requests targeting the "methodCall_load" event path are routed to load().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_load")) {
      public void handle() {
        MobileInplaceAttachments_HtmlTemplateComponent.this.load();
      }
    });
  }
  /**
   * Fluent setter that overwrites the cached size and returns this component for chaining.
   */
  public MobileInplaceAttachments_HtmlTemplateComponent append$Size(int size) {
    this.size = size;
    return this;
  }
  /**
   * Defaults "all" to false because the icon class and the wrapper cast it to a primitive boolean.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("all") == null) {
      getTemplateParameters().put("all", false);
    }
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from an explicit "id" parameter, otherwise from the labeled input name for
    // "attachments"; it is also registered as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachments"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div"); {//write tag
      //attributes:begin
      builderContext.append(" cn=\"");
      builderContext.append(//attribute value
        builderContext.getCurrentTemplateComponent().getRefPath("attachments"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(//attribute value
        builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachments"))));
      builderContext.append("\"");
      //attributes:end
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The size check goes through the current template component from the builder context, so it
      // relies on that component being this one when rendering.
      if ((((MobileInplaceAttachments_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).size > 0)) {
        builderContext.appendIndent();
        builderContext.append("<button"); {//write tag
          //attributes:begin
          builderContext.append(" cn=\"");
          builderContext.append(//attribute value
            builderContext.getCurrentTemplateComponent().getRefPath("collapser"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(//attribute value
            builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("collapser"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button m-btn-decorator m-button m-corners\"");
          // data-role="none" is set on the button next to its own button classes.
          builderContext.append(" data-role=\"none\"");
          //attributes:end
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span"); {//write tag
            //attributes:begin
            builderContext.append(" cn=\"");
            builderContext.append(//attribute value
              builderContext.getCurrentTemplateComponent().getRefPath("icon"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(//attribute value
              builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("icon"))));
            builderContext.append("\"");
            // The class value always starts with "m-plus "; e.g. all=false yields "m-plus " and
            // all=true yields "m-plus m-minus".
            builderContext.append(" class=\"m-plus ");
            if (((boolean)(boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"))) {
              builderContext.append("m-minus");
            }
            builderContext.append("\"");
            //attributes:end
            builderContext.append("></span>");
            builderContext.appendNewLine();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileInplaceAttachments.Attachments_{count}", builderContext, ((MobileInplaceAttachments_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).size);
          } builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</button>");//write end tag
          builderContext.appendNewLine();
          // Same child setup as in doBuildComponentTree: both use the name "mac" and pass the same
          // attachments, so the rendered child and the built tree match.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("attachments", allowedAttachments);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "mac";
            // An existing "mac" child from an earlier pass is reused with fresh parameters rather
            // than replaced, so its state carries over.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // Without a current component, the child is built with no controller, no parent and no
            // name.
            childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // The ref name "mac" is what load() later uses to find this child among the children.
          childTemplateComponent.setRefName("mac");
          TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
          if (currentComponent != null) {
            currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The wrapper renders the child unwrapped only when "all" is true; otherwise the
          // wrapper's own handling applies.
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
              return ((boolean)(boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all"));
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
    } builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");//write end tag
    builderContext.appendNewLine();
  }
  /**
   * Builds the component tree without writing HTML, following the same size rule and child reuse
   * as renderTemplate.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if ((((MobileInplaceAttachments_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).size > 0)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("attachments", allowedAttachments);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "mac";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, this path sets no ref name and registers the child only when a
        // current component exists.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new MobileAttachmentContent_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Runs in response to the "methodCall_load" event after rendering; it needs the "mac" child to
   * exist, which happens only when size was positive.
   */
  public void load() {
    // Loads the "mac" child's content and adds it as a command response on that child's widget.
    Widget.addCommandResponseSafe((MobileAttachmentContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mac"), HtmlTemplate.load((MobileAttachmentContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("mac")));
    // Then queues a JavaScript eval response that finds the collapser widget by its escaped id and
    // sets its disabled flag to false.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(//attribute value
          Widget.getWidgetId(TemplateComponent.getWidget((builderContext.getCurrentTemplateComponent()), "collapser"))));
        builderContext.append("\", []).disabled = false;");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
  /**
   * Static null-tolerant getter: returns the instance's size, or 0 for a null instance.
   */
  public static int get$Size(MobileInplaceAttachments_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.size;
    }
    return 0;
  }
  /**
   * Static null-tolerant setter: stores the value and returns it, or does nothing and returns 0
   * for a null instance.
   */
  public static int set$Size(MobileInplaceAttachments_HtmlTemplateComponent instance, int value) {
    if (instance != null) {
      instance.size = value;
      return value;
    }
    return 0;
  }
}
