/*
 * Renders an "Upload a picture" panel with a file input and, when a file exists, a preview of it,
 * and handles the input's change event. Uploading an image replaces the file entity held in the
 * "avatarFile" template variable, resizes it to 60x60 and refreshes the panel. Any other file type
 * highlights the input with an error message through a JavaScript response. getAvatarFile, which
 * feeds the preview, prefers that variable and falls back to the file of the "user" parameter's
 * FileAvatar. It joins or opens a transaction through the executor set up in createExecutor.
 */
package jetbrains.charisma.user.avatar;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AvatarUploadPanel_HtmlTemplateComponent extends TemplateComponent {
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, id, templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id) {
    super(null, parentTemplateComponent, id);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String id, Map<String, Object> templateParameters) {
    super(templateActionController, null, id, templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, id, templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AvatarUploadPanel", templateParameters);
  }
  public AvatarUploadPanel_HtmlTemplateComponent() {
    super(null, null, "AvatarUploadPanel");
  }

  /**
   * Registers two handlers: one for the file input's change event, and one for the
   * "methodCall_getAvatarFile" event path.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("avatarFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
        // Reads the uploaded item bound to the avatarFileInput widget. A null result means nothing
        // was uploaded, and the handler then does nothing.
        org.apache.commons.fileupload.disk.DiskFileItem avFile = ((org.apache.commons.fileupload.disk.DiskFileItem)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("avatarFileInput")).getWidgetId(), org.apache.commons.fileupload.disk.DiskFileItem.class));
        if (avFile != null) {
          // Only content types beginning with "image/" are accepted. For example, "image/png"
          // passes, while "application/pdf" takes the error branch.
          if (avFile.getContentType().startsWith("image/")) {
            // Deletes the previously uploaded file entity before storing a new one, so repeated
            // uploads keep only one pending file in the variable. The user's saved avatar file is
            // not touched here.
            if (!EntityOperations.equals((Entity)getTemplateVariables().get("avatarFile"), null)) {
              EntityOperations.remove((Entity)getTemplateVariables().get("avatarFile"));
            }
            // Creates a new persistent file from the upload and then shrinks it to 60x60 through
            // the PersistentFile class instance. The resize must run after the entity is stored in
            // the variable, because it reads the entity from there.
            getTemplateVariables().put("avatarFile", PersistentFileImpl.constructor(avFile, ((Entity)null)));
            ((PersistentFileImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateVariables().get("avatarFile"), "PersistentFile")).resize(60, 60, (Entity)getTemplateVariables().get("avatarFile"));
            // Re-renders the panel, so the preview now shows the new file through getAvatarFile.
            Widget.addCommandResponseSafe(AvatarUploadPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(AvatarUploadPanel_HtmlTemplateComponent.this));
          } else {
            // Sends JavaScript to the client instead of refreshing the panel. The variable and any
            // earlier upload stay as they were.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                {
                  builderContext.appendIndent();
                  {
                    // Clears any earlier highlight on the input first, then highlights it with the
                    // "not an image" message. The widget id is escaped as a string literal.
                    builderContext.append("cr.findGlobal(\"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("avatarFileInput").getWidgetId()));
                    builderContext.append("\", []).unHighlight();");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("cr.findGlobal(\"");
                    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("avatarFileInput").getWidgetId()));
                    builderContext.append("\", []).highlight(\"Uploaded file is not an image\");");
                    builderContext.appendNewLine();
                  }
                  builderContext.appendNewLine();
                }
              }
            }, false, AvatarUploadPanel_HtmlTemplateComponent.this)));
          }
        }
      }
    }
    }));
    // Lets a client event at this path call getAvatarFile, which runs inside its own transaction
    // handling.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getAvatarFile")) {
      public void handle() {
        getAvatarFile();
      }
    }
    );
  }

  @Override
  protected void createExecutor() {
    // getAvatarFile uses this executor to join the caller's transaction or open one of its own.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Defaults the "active" parameter to false when the caller did not supply it.
    if (getTemplateParameters().get("active") == null) {
      getTemplateParameters().put("active", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's element id is derived from the "uploadPanel" labeled input name. It is also set
    // as the refresh target, so a refresh replaces this whole div.
    String avatarFileInput = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadPanel")});
    setRefreshElementId(avatarFileInput);
    // When tryRenderHidden reports true, rendering stops here and none of the panel markup is
    // written.
    if (tryRenderHidden(rootMap, builderContext, avatarFileInput)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel-active\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">Upload a picture</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // The preview block appears only when getAvatarFile finds a file, either a fresh upload or
        // the user's existing file avatar.
        if (!EntityOperations.equals(((AvatarUploadPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAvatarFile(), null)) {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(((AvatarUploadPanel_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getAvatarFile(), null, null, true)));
            builderContext.append("\" alt=\"Your gravatar\" title=\"Your gravatar\"/>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<input type=\"file\"");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("avatarFileInput"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        // Registers the file input's parameter name with the component, with no initial value,
        // right after the input tag is written.
        builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("avatarFileInput")), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"light\"");
        builderContext.append(">You can upload a JPG, GIF, PNG or ICO file. It will be automatically resized to 60x60 pixels.</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }


  /**
   * Returns the pending uploaded file if there is one; otherwise the file of the user's avatar
   * when that avatar is a FileAvatar; otherwise null, for example for a Gravatar avatar or no
   * avatar.
   */
  public Entity getAvatarFile() {
    ITransactionExecutor __executor__ = executor;
    TransientStoreSession session = __executor__.getThreadSession();
    boolean exec = false;
    // Joins the thread's session only when it is the executor's own. With no session, or a
    // different one, it opens a transaction and records that fact in exec for the cleanup below.
    if (session == null || session != __executor__.getSession()) {
      session = __executor__.prolog();
      __executor__.start();
      exec = true;
    }
    try {
      Entity res = null;
      if (!EntityOperations.equals((Entity)getTemplateVariables().get("avatarFile"), null)) {
        res = (Entity)getTemplateVariables().get("avatarFile");
      } else if (DnqUtils._instanceOf(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "avatar"), "FileAvatar")) {
        res = AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne((Entity)getTemplateParameters().get("user"), "avatar"), "FileAvatar"), "file");
      }
      return res;
    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the failure and a
      // DoNothingException is thrown in its place. Otherwise the error goes back to the caller's
      // transaction, with checked exceptions wrapped in a RuntimeException.
      if (exec) {
        __executor__.handleException(ex);
        throw new DoNothingException();
      }
      throw (ex instanceof RuntimeException) ? (RuntimeException)ex : new RuntimeException(ex);
    } finally {
      // Closes the transaction only if this call opened it, leaving a joined caller session open.
      if (exec) {
        __executor__.epilog(session);
      }
    }
  }

  /**
   * With a parent component, an earlier child with the same id is reused, or a new one is made
   * under that parent. Without a parent, a root panel with the default id is created. The
   * parameters are always replaced, so a reused panel sees the current "user".
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String id, Map<String, Object> templateParameters) {
    TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent retComponent;
    if (parentComponent != null) {
      retComponent = builderContext.getOldChildTemplateComponent(id);
      if (retComponent == null) {
        retComponent = (TemplateComponent)new AvatarUploadPanel_HtmlTemplateComponent(parentComponent, id);
      }
    } else {
      retComponent = new AvatarUploadPanel_HtmlTemplateComponent();
    }
    retComponent.setTemplateParameters(templateParameters);
    return retComponent;
  }


}
