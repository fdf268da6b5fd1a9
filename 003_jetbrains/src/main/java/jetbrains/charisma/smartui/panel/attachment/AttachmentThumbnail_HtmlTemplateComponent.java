/*
 * Renders an attachment as a thumbnail link. When previews are allowed and the attachment's
 * preview template reports a preview, it also adds a popup holding a child preview component named
 * "p". The attachment entity and the allowPreview flag arrive as template parameters.
 * initTemplateVariables derives the preview template from the attachment, and renderTemplate and
 * doBuildComponentTree both test it under the same condition. showPreview is reached through the
 * "methodCall_showPreview" event; it uses the "p" child built by doBuildComponentTree to send the
 * preview HTML and then open the popup.
 */
package jetbrains.charisma.smartui.panel.attachment;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AttachmentThumbnail_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent and passes null for any missing controller or
   * parent. The two parentless forms use "AttachmentThumbnail" as the ref name.
   */
  public AttachmentThumbnail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentThumbnail", templateParameters);
  }

  public AttachmentThumbnail_HtmlTemplateComponent() {
    super(null, null, "AttachmentThumbnail");
  }

  @Override
  protected void initEventHandlers() {
    // A client request reaches showPreview only through this binding, under the event path built
    // from "methodCall_showPreview"; the inner handler calls through the enclosing instance.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPreview")) {
      @Override
      public void handle() {
        AttachmentThumbnail_HtmlTemplateComponent.this.showPreview();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // showPreview reads this field for prolog, start, epilog and exception handling, so the
    // executor chosen here decides how its sessions are opened and closed.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> builderContext, TBuilderContext context) {
    // The preview template is derived from the "attachment" parameter and stored as a variable.
    // renderTemplate and doBuildComponentTree both cast it to AttachmentPreviewTemplate and call
    // hasPreview on it.
    getTemplateVariables().put("previewTemplate", FilePreviewFactory.getPreviewForFile((Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("attachment")));
  }

  @Override
  protected void onEnter() {
    // allowPreview defaults to false when the caller omits it, because later code casts the
    // parameter straight to boolean. Unboxing a null there would throw a NullPointerException.
    if (getTemplateParameters().get("allowPreview") == null) {
      getTemplateParameters().put("allowPreview", (boolean) false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> builderContext, TBuilderContext context) {
    // The same element id is registered as the refresh target, so a refresh addresses this outer
    // div.
    String elementId = ParameterUtil.getParameterString("id", new Object[]{context.getCurrentTemplateComponent().getFullLabeledInputName("thumbnail")});
    setRefreshElementId(elementId);
    // When tryRenderHidden returns true it has already dealt with this element id, so nothing more
    // is written.
    if (tryRenderHidden(builderContext, context, elementId)) {
      return;
    }
    context.appendIndent();
    context.append("<div");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("thumbnail"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html((String) context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("thumbnail"))));
    context.append("\"");
    context.append(" class=\"attach-thumb\"");
    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    // The popup branch needs allowPreview true and a template that has a preview. The same test in
    // doBuildComponentTree decides whether the "p" child that showPreview looks up exists at all.
    if (((boolean) (boolean) context.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview")) && (((AttachmentPreviewTemplate) context.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")).hasPreview())) {
      context.appendIndent();
      context.append("<a");
      context.append(" cn=\"");
      context.append(context.getCurrentTemplateComponent().getRefPath("preview"));
      context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(context);
      context.append(" id=\"");
      context.append(HtmlStringUtil.html((String) context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("preview"))));
      context.append("\"");
      context.append(" class=\"pic\"");
      context.append(" href=\"");
      // Both branches link to the attachment's persistent file URL and show its thumbnail. Only
      // this branch gives the link a cn and id, so it can be addressed as "preview".
      context.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(((Entity) (Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("attachment")), null, null, true)));
      context.append("\">");
      context.appendNewLine();
      context.increaseIndent();
      context.appendIndent();
      context.append("<img");
      context.append(" src=\"");
      context.append(HtmlStringUtil.html((((AttachmentPreviewTemplate) context.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")).getThumbnail(((Entity) (Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))))));
      context.append("\"/>");
      context.appendNewLine();
      context.decreaseIndent();
      context.appendIndent();
      context.append("</a>");
      context.appendNewLine();
      context.appendIndent();
      context.append("<div");
      context.append(" cn=\"");
      context.append(context.getCurrentTemplateComponent().getRefPath("previewPopup"));
      context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(context);
      context.append(" id=\"");
      context.append(HtmlStringUtil.html((String) context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("previewPopup"))));
      context.append("\"");
      // The popup container gets the "previewPopup" labeled name, which showPreview uses to find
      // the widget it opens.
      context.append(" class=\"jt-panel popupComponent\"");
      context.append(">");
      context.appendNewLine();
      context.increaseIndent();
      context.appendIndent();
      context.append("<div class=\"jt-panel-content\">");
      context.appendNewLine();
      context.increaseIndent();
      context.appendIndent();
      // The child receives the preview template already computed here and the same attachment, so
      // it does not derive them again.
      Map<String, Object> cur_0TemplateParameters = new StringHashMap<Object>();
      cur_0TemplateParameters.put("template", (AttachmentPreviewTemplate) context.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate"));
      cur_0TemplateParameters.put("attachment", (Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("attachment"));
      {
        TemplateComponent cur_0Parent;
        cur_0Parent = context.getCurrentTemplateComponent();
        TemplateComponent cur_0TemplateComponent;
        if (cur_0Parent != null) {
          String cur_0TemplateName = "p";
          // A "p" child left from the previous build is reused with the new parameters, so it
          // keeps its state; otherwise a new Preview component is created under the current
          // component.
          cur_0TemplateComponent = context.getOldChildTemplateComponent(cur_0TemplateName);
          if (cur_0TemplateComponent == null) {
            cur_0TemplateComponent = new Preview_HtmlTemplateComponent(cur_0Parent, cur_0TemplateName, cur_0TemplateParameters);
          } else {
            cur_0TemplateComponent.setTemplateParameters(cur_0TemplateParameters);
          }
        } else {
          // With no current component, a parentless Preview component is created and its
          // parameters are set afterwards.
          cur_0TemplateComponent = new Preview_HtmlTemplateComponent();
          cur_0TemplateComponent.setTemplateParameters(cur_0TemplateParameters);
        }
        cur_0TemplateComponent.setRefName("p");
        TemplateComponent addParent = context.getCurrentTemplateComponent();
        if (addParent != null) {
          // Registering the child under its template name makes it reachable through
          // getChildrenTemplateComponents.
          addParent.addChildTemplateComponent(cur_0TemplateComponent.getTemplateName(), cur_0TemplateComponent);
        }
        new AbstractWrapper(cur_0TemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        // The child's markup is written into the same context, inside the jt-panel-content div.
        TemplateComponent.buildTemplateComponent(cur_0TemplateComponent, context);
      }
      context.appendNewLine();
      context.decreaseIndent();
      context.appendIndent();
      context.append("</div>");
      context.appendNewLine();
      context.decreaseIndent();
      context.appendIndent();
      context.append("</div>");
      context.appendNewLine();
    } else {
      // Without preview support the thumbnail is a plain link with no cn or id, and no popup is
      // written.
      context.appendIndent();
      context.append("<a");
      context.append(" class=\"pic\"");
      context.append(" href=\"");
      context.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(((Entity) (Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("attachment")), null, null, true)));
      context.append("\">");
      context.appendNewLine();
      context.increaseIndent();
      context.appendIndent();
      context.append("<img");
      context.append(" src=\"");
      context.append(HtmlStringUtil.html((((AttachmentPreviewTemplate) context.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")).getThumbnail(((Entity) (Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("attachment"))))));
      context.append("\"/>");
      context.appendNewLine();
      context.decreaseIndent();
      context.appendIndent();
      context.append("</a>");
      context.appendNewLine();
    }
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> builderContext, TBuilderContext context) {
    // Builds the "p" child in the component tree without writing markup, under the same condition
    // renderTemplate uses; when that condition is false no child is created.
    if (((boolean) (boolean) context.getCurrentTemplateComponent().getTemplateParameters().get("allowPreview")) && (((AttachmentPreviewTemplate) context.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate")).hasPreview())) {
      Map<String, Object> cur_0TemplateParameters = new StringHashMap<Object>();
      cur_0TemplateParameters.put("template", (AttachmentPreviewTemplate) context.getCurrentTemplateComponent().getTemplateVariables().get("previewTemplate"));
      cur_0TemplateParameters.put("attachment", (Entity) context.getCurrentTemplateComponent().getTemplateParameters().get("attachment"));
      TemplateComponent cur_0TemplateComponent;
      TemplateComponent cur_0Parent;
      cur_0Parent = context.getCurrentTemplateComponent();
      if (cur_0Parent != null) {
        String cur_0TemplateName = "p";
        cur_0TemplateComponent = context.getOldChildTemplateComponent(cur_0TemplateName);
        // A previous child is reused so it keeps its state, and in either case it is registered
        // with the parent.
        if (cur_0TemplateComponent != null) {
          cur_0TemplateComponent.setTemplateParameters(cur_0TemplateParameters);
        } else {
          cur_0TemplateComponent = new Preview_HtmlTemplateComponent(cur_0Parent, cur_0TemplateName, cur_0TemplateParameters);
        }
        cur_0Parent.addChildTemplateComponent(cur_0TemplateComponent.getTemplateName(), cur_0TemplateComponent);
      } else {
        // With no parent, the child is created with its parameters and attached to nothing.
        cur_0TemplateComponent = new Preview_HtmlTemplateComponent(cur_0TemplateParameters);
      }
      TemplateComponent.buildComponentTree(cur_0TemplateComponent, context);
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> builderContext, PopulateParameters parameters) {
  }


  public void showPreview() {
    // The thread's session is reused when it is the executor's own session. Otherwise prolog opens
    // one and the flag records this, so start, epilog and exception handling apply only to a
    // session opened here.
    ITransactionExecutor localExecutor = executor;
    boolean createdSession = false;
    TransientStoreSession prevSession;
    if (localExecutor.getThreadSession() != null && localExecutor.getThreadSession() == localExecutor.getSession()) {
      prevSession = localExecutor.getThreadSession();
    } else {
      prevSession = localExecutor.prolog();
      createdSession = true;
    }
    try {
      if (createdSession) {
        localExecutor.start();
      }

      // Two command responses are added in order: first the preview child's loaded HTML, then the
      // command that shows the "previewPopup" widget.
      Widget.addCommandResponseSafe((Preview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p"), HtmlTemplate.load((Preview_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("p")));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("previewPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("previewPopup")).getWidgetId()));

    } catch (Throwable t) {
      // A failure in a session opened here goes to the executor's handler and is replaced with
      // DoNothingException. Inside a reused session, runtime exceptions propagate unchanged and
      // checked ones are wrapped, leaving handling to the session's owner.
      if (createdSession) {
        localExecutor.handleException(t);
        throw new DoNothingException();
      } else {
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else {
          throw new RuntimeException(t);
        }
      }
    } finally {
      // Only a session this call opened is closed, passing back the previous session that prolog
      // returned.
      if (createdSession) {
        localExecutor.epilog(prevSession);
      }
    }
  }

  /**
   * With a current component, this returns that component's old child under refName or a new one
   * with it as parent. Without one it creates a root component. In every case the given parameters
   * replace the old ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext context, String refName, Map<String, Object> templateParameters) {
    TemplateComponent parent = context.getCurrentTemplateComponent();
    TemplateComponent res;
    if (parent != null) {
      res = context.getOldChildTemplateComponent(refName);
      if (res == null) {
        res = new AttachmentThumbnail_HtmlTemplateComponent(parent, refName);
      }
    } else {
      res = new AttachmentThumbnail_HtmlTemplateComponent();
    }
    res.setTemplateParameters(templateParameters);
    return res;
  }
}
