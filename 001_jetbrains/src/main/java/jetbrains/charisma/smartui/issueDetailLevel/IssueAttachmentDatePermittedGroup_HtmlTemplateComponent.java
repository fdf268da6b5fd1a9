/*
 * Renders an issue's attachment control and its last-update stamp. When the "issue" parameter has
 * attachments, renderTemplate writes a link and a "popupComponent" div that holds a thumbnail
 * preview list child named "tpl". doBuildComponentTree creates or reuses that same child without
 * writing markup, and the two must keep matching children. onEnter supplies the
 * "descriptionExpanded" default and the user's time zone, and both are read later while rendering.
 * The "methodCall_showPopup" event runs showPopup, which reloads the "tpl" child and shows the
 * popup.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueListDTO;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachmentDatePermittedGroup_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set by onEnter from IssueListDTO and used for every update date printed in renderTemplate. The
   * dates are converted into this zone before formatting, so the field stays null until onEnter
   * has run.
   */
  private DateTimeZone userTimeZone;

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentDatePermittedGroup", templateParameters);
  }

  public IssueAttachmentDatePermittedGroup_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentDatePermittedGroup");
  }

  /**
   * Ties the "methodCall_showPopup" event path to showPopup, so a request on that path opens the
   * attachment popup.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
      public void handle() {
        IssueAttachmentDatePermittedGroup_HtmlTemplateComponent.this.showPopup();
      }
    });
  }

  protected void onEnter() {
    // The default is set only when the key is absent, so a value the caller passed is kept.
    // renderTemplate unboxes this entry as a Boolean, and a null there would throw a
    // NullPointerException.
    if (this.getTemplateParameters().get("descriptionExpanded") == null) {
      this.getTemplateParameters().put("descriptionExpanded", false);
    }
    userTimeZone = IssueListDTO.get().getMyTimeZone();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The link and the popup div are written only for an issue with attachments. The update span
    // further down is written in every case.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {

      {

        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the reference path of "previewAttachedFiles", linking the
        // element to this component.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
        builderContext.append("\"");


        builderContext.append(" class=\"issue-attachment\"");
        // The javascript:void(0) href keeps the anchor from navigating anywhere on its own.
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        {

          builderContext.appendIndent();
          // A non-breaking space gives the anchor some content, since it has no text of its own.
          builderContext.append("&nbsp;");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }

      {

        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        // This div is the popup body. showPopup later finds its widget by the "attachedFilesPopup"
        // name.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
        builderContext.append("\"");

        HtmlComponentUtil.addTemplateParamAttributes(builderContext);

        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup"))));
        builderContext.append("\"");


        builderContext.append(" class=\"jt-panel popupComponent\"");
        builderContext.append(">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        {

          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-panel-content\">");


          // The child gets a fresh map holding only "issue", so no other parameter of this
          // component reaches the preview list.
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));


          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          String childTemplateName = "tpl";
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // If the previous build left a child named "tpl", that instance is reused with the new
            // parameters. Otherwise a new one is created with this component as its parent.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, a standalone child is created and its parameters are set
            // afterwards.
            childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

          // showPopup fetches the child from this component's children under the key "tpl".
          childTemplateComponent.setRefName("tpl");

          {
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              // Registers the child with the current component, which is what
              // getChildrenTemplateComponents in showPopup reads.
              parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
          }

          // the child is never rendered unwrapped
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };

          // The child's markup is written into the same builder, inside the "jt-panel-content" div
          // opened above.
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);


          builderContext.append("</div>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }

    {

      builderContext.appendIndent();
      // The title shows the updater's full name and the update time. The time uses the
      // "humanDateTime" format in the user's zone, and both values are HTML-escaped.
      builderContext.append("<span title=\"Recently updated by ");
      // Reads "fullName" through the issue's "updatedBy" link, passing null as the default.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updatedBy"), "fullName", String.class, null)));
      builderContext.append(" at ");
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null))), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      {
        // The visible text depends on "descriptionExpanded". When true, the "humanDate" form is
        // written on its own indented line, followed by a space. When false, the "gmailLike" form
        // is written without indent or newline.
        if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded"))) {

          {

            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null))), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
            builderContext.append(" ");
            builderContext.appendNewLine();
          }
        } else {

          {
            // Appended straight after the opening tag with no indent, so in the collapsed case the
            // date sits on the tag's line.
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "updated", null))), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), null)));
          }
        }
      }

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds only the component tree, without output. It uses the same attachment check and the same
   * "tpl" reuse as renderTemplate, so both passes see the same child. Here the child is always
   * registered when a current component exists. Without one, the child is built directly with its
   * parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {


      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));


      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String childTemplateName = "tpl";
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters);
      }

      // Continues the tree build into the child, so the child's own subcomponents exist before any
      // rendering.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Sends two command responses in order: first the reloaded "tpl" preview list, then the show
   * command for the popup widget. This lets the popup open over fresh content. It needs a tree
   * built while the issue had attachments, because only then was a "tpl" child registered.
   */
  public void showPopup() {
    Widget.addCommandResponseSafe((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl"), HtmlTemplate.load((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl")));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
  }
}
