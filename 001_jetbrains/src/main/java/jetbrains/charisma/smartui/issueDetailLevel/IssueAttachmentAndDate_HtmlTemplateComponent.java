/*
 * Renders one issue's attachment-and-date fragment: a permitted-group icon child, then an
 * attachment link and popup when the issue has attachments, and finally a span with the last
 * update time. onEnter prepares the expanded flag and the user's time zone before renderTemplate
 * writes the markup. doBuildComponentTree builds the same child components without emitting HTML,
 * so their registration matches the rendered output. showPopup is bound to a named event; it sends
 * back the thumbnail list's HTML followed by a command that shows the popup widget.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachmentAndDate_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Cached per entry in onEnter and used by every date conversion in renderTemplate.
   */
  private DateTimeZone userTimeZone;
  
  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  
  public IssueAttachmentAndDate_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without a parent, the template name is fixed to IssueAttachmentAndDate.
    super(null, null, "IssueAttachmentAndDate", templateParameters);
  }
  
  public IssueAttachmentAndDate_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentAndDate");
  }
  
  protected void initEventHandlers() {
    // Binds the methodCall_showPopup event path of this component to showPopup.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
      public void handle() {
        IssueAttachmentAndDate_HtmlTemplateComponent.this.showPopup();
      }
    });
  }
  
  protected void onEnter() {
    // renderTemplate unboxes this value as a Boolean, so a missing parameter would fail there with
    // a NullPointerException; it defaults to collapsed.
    if (getTemplateParameters().get("descriptionExpanded") == null) {
      getTemplateParameters().put("descriptionExpanded", false);
    }
    userTimeZone = IssueRequestDataHolder.get().getMyTimeZone();
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Reassigned for each child block below; the last assignment is the one registered and built.
    Map<String, Object> childTemplateParameters;
    TemplateComponent childTemplateComponent;
    {
      childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent !=null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        // Reuses the child that the builder context holds under this name when there is one,
        // giving it fresh parameters; otherwise a new child is created.
        childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent ==null) {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component the child is created detached, with no parent or name.
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("IssuePermittedGroupIcon");
    }
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 !=null) {
      // Registering under the template name is what lets showPopup find the thumbnail child by
      // looking up tpl.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The same attachment check guards the thumbnail child in doBuildComponentTree, so both passes
    // agree on which children exist.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"),"Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn attribute carries this component's ref path for the element, and the id is checked
      // by the context and HTML-escaped.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles")})));
      builderContext.append("\"");
      builderContext.append(" class=\"issue-attachment-ico\"");
      // The link goes nowhere by itself; the non-breaking space inside gives it content to show
      // the attachment icon class.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&nbsp;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Popup container whose attachedFilesPopup widget id is what showPopup later asks to show;
      // its content is the thumbnail list built below.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      {
        childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent2 !=null) {
          String childTemplateName = "tpl";
          childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent ==null) {
            childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("tpl");
      }
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 !=null) {
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      // The thumbnail list's markup is emitted inside the jt-panel-content div opened above.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span title=\"");
    // Tooltip text: a localized message filled with the updater's full name and the update time in
    // humanDateTime format, each escaped, and the whole result escaped again for the attribute.
    // The builder context is passed as the first message argument.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("IssueAttachmentAndDate.Recently_updated_by_{0}_at_{1}", new Object[] {builderContext, HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "fullName", String.class, null)), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated",null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale()))})));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Expanded mode prints the date alone in humanDate format on its own indented line; collapsed
    // mode prints the gmailLike format inline without indentation or a newline.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated",null), userTimeZone), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.appendNewLine();
    } else {
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated",null), userTimeZone), DateFormats.INSTANCE.getFormatter("gmailLike"), ((Localizer)ServiceLocator.getBean("localizer")).getLocale())));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
  
  
  /**
   * Mirrors renderTemplate's child setup without markup. Here the child is registered inside the
   * branch that has a current component, and a detached child uses the parameters-only
   * constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;
    TemplateComponent childTemplateComponent;
    {
      childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent !=null) {
        String childTemplateName = "IssuePermittedGroupIcon";
        childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent !=null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registering here keeps the tpl lookup in showPopup working after a tree-only build.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssuePermittedGroupIcon_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    if (((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"),"Issue")).hasAttachments((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      {
        childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 !=null) {
          String childTemplateName = "tpl";
          childTemplateComponent = (TemplateComponent)builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent !=null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ThumbnailPreviewList_HtmlTemplateComponent(childTemplateParameters);
        }
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  
  /**
   * Relies on a tpl child registered during build or render, which exists only when the issue had
   * attachments. The thumbnail HTML is queued first, then the command that shows the popup by its
   * widget id.
   */
  public void showPopup() {
    Widget.addCommandResponseSafe((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl"), HtmlTemplate.load((ThumbnailPreviewList_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("tpl")));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup", new Object[0])), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup", new Object[0])).getWidgetId()));
  }
}
