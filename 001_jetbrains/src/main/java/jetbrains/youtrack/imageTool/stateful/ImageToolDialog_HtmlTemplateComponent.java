/*
 * Edits an image that is already attached and saves the result back to the same attachment entity.
 * showDlg() stores the attachment and callback. It gathers the selected and allowed group names,
 * the image size, its URL and its base name, then sends a script that opens the client image
 * dialog with an onSave function. onSave posts methodCall_save, which the handler routes to
 * save(). save() decodes the data URL, updates the content, name and permitted group, and flushes
 * the session. It then runs the callback and clears both fields, so each showDlg() call pairs with
 * one save.
 */
package jetbrains.youtrack.imageTool.stateful;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.awt.Dimension;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.Base64Attach;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.smartui.panel.attachment.ImageFilePreviewTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;
import jetbrains.youtrack.imageTool.tool.ImageToolDialogTemplate;

import org.apache.commons.io.FilenameUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.TBuilderContext;

public class ImageToolDialog_HtmlTemplateComponent extends TemplateComponent {
  private _FunctionTypes._void_P1_E0<? super Entity> callback;
  private Entity attachment;

  public ImageToolDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, templateId, parameters);
  }

  public ImageToolDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId) {
    super(null, parentTemplateComponent, templateId);
  }

  public ImageToolDialog_HtmlTemplateComponent(TemplateActionController actionController, String templateId, Map<String, Object> parameters) {
    super(actionController, null, templateId, parameters);
  }

  public ImageToolDialog_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameters) {
    super(actionController, parentTemplateComponent, templateId, parameters);
  }

  public ImageToolDialog_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "ImageToolDialog", parameters);
  }

  public ImageToolDialog_HtmlTemplateComponent() {
    super(null, null, "ImageToolDialog");
  }

  /**
   * The three parameter names match the keys sent by onSave in showDlg().
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        ImageToolDialog_HtmlTemplateComponent.this.save((String) ControllerOperations.getEventParameter("__param__resultDataUrl", String.class), (String) ControllerOperations.getEventParameter("__param__imageName", String.class), (String) ControllerOperations.getEventParameter("__param__groupName", String.class));
      }
    });
  }

  protected void renderTemplate(Map<String, Object> __data__, TBuilderContext __builder__) {
    __builder__.appendIndent();
    // Unlike the other dialog components, this one does not exclude the template's dependencies.
    __builder__.append(ImageToolDialogTemplate.build(ImageToolDialogTemplate.ImageToolDialogBuilder.create()).renderToString());
    __builder__.appendNewLine();
  }

  public void showDlg(final Entity attachment, _FunctionTypes._void_P1_E0<? super Entity> callback) {
    this.attachment = attachment;
    this.callback = callback;

    // A null permittedGroup means all users, so the all-users group's name is preselected. A group
    // whose name property is null falls back to the localized all-users name.
    final String selectedGroup = (EntityOperations.equals(AssociationSemantics.getToOne(attachment, "permittedGroup"), null) ? (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("allUsersGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) : (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(attachment, "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
    // The allowed group names come from the project of the attachment's issue and are sent to the
    // client as one string.
    final String groupNames = ((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).permittedGroupNames(AssociationSemantics.getToOne(AssociationSemantics.getToOne(attachment, "issue"), "project"));
    // The width and height are cast to int below, which drops any fraction.
    final Dimension dimension = FileMeta.countDimension(attachment);
    final String path = ((ImageFilePreviewTemplate) ServiceLocator.getBean("imageFilePreviewTemplate")).getAttachmentUrl(attachment);
    // Keeps only the base name; for example "screen.png" becomes "screen". save() appends the
    // stored extension again.
    final String imageName = FilenameUtils.getBaseName((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));

    // this component is passed to ContentBuilder, so the event path below names this instance's
    // save handler.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __builder__) {
        __builder__.appendIndent();
        {
          __builder__.appendIndent();
          // onSave forwards the edited image as a data URL, the new name and the chosen group
          // name.
          __builder__.append("var settings = {onSave: function (resultDataUrl, imageName, group) {");
          __builder__.appendNewLine();
          __builder__.increaseIndent();
          {
            __builder__.appendIndent();
            __builder__.append("Webr.Event.callMethod(\"");
            __builder__.append(JsStringUtil.stringLiteral(__builder__.getCurrentTemplateComponent().getEventPath("methodCall_save")));
            __builder__.append("\", {__param__resultDataUrl: resultDataUrl, __param__imageName: imageName, __param__groupName: group});");
            __builder__.appendNewLine();
          }
          __builder__.decreaseIndent();
          __builder__.appendIndent();
          __builder__.append("}, groupNames: \"");
          __builder__.append(JsStringUtil.stringLiteral(groupNames));
          __builder__.append("\", selectedGroup: \"");
          __builder__.append(JsStringUtil.stringLiteral(selectedGroup));
          __builder__.append("\", width: ");
          __builder__.append(String.valueOf((int) dimension.getWidth()));
          __builder__.append(", height: ");
          __builder__.append(String.valueOf((int) dimension.getHeight()));
          __builder__.append(", imageSrc: \"");
          __builder__.append(JsStringUtil.stringLiteral(path));
          __builder__.append("\", imageName: \"");
          __builder__.append(JsStringUtil.stringLiteral(imageName));
          // The flag is always true because this dialog only edits existing attachments.
          __builder__.append("\", imageIsAlreadyAttached: true};");
          __builder__.appendNewLine();
          __builder__.appendIndent();
          __builder__.append("imageToolDialog.show(settings);");
          __builder__.appendNewLine();
        }
        __builder__.appendNewLine();
      }
    }, false, this)));
  }

  private void save(String resultDataUrl, String imageName, String groupName) {
    // When the data URL cannot be parsed, the content stays unchanged, but the rename and the
    // group change below still apply.
    final Base64Attach dataUrlAttach = Base64Attach.createFromString(resultDataUrl);
    if (dataUrlAttach != null) {
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).updateFromBase64(dataUrlAttach, attachment);
    }

    // Rebuilds the file name from the edited base name and the stored extension; for example
    // "diagram" plus "png" gives "diagram.png".
    PrimitiveAssociationSemantics.set(attachment, "name", String.format("%s.%s", imageName, PrimitiveAssociationSemantics.get(attachment, "extension", String.class, null)), String.class);
    // Takes the first user group whose name equals groupName. When none matches, permittedGroup is
    // left unchanged.
    final Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", groupName)));
    if (!EntityOperations.equals(group, null)) {
      // Choosing the all-users group stores null, the same representation that showDlg() reads as
      // all users.
      DirectedAssociationSemantics.setToOne(attachment, "permittedGroup", (EntityOperations.equals(group, (Entity) ServiceLocator.getBean("allUsersGroup")) ? null : group));
    }

    // Flushes the session before the callback runs, so the callback receives the attachment with
    // its changes stored.
    DnqUtils.getCurrentTransientSession().flush();

    if (callback != null) {
      callback.invoke(attachment);
    }

    // Clears the state so a stale attachment is not reused; a new showDlg() call must precede the
    // next save.
    callback = null;
    attachment = null;
  }
}
