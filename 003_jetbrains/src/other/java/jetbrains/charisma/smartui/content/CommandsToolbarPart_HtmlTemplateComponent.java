/*
 * Renders an issue command toolbar as HTML plus a JavaScript block, and handles two events posted
 * back from it. renderTemplate writes seven toolbar items (Resolve, Assign, Tag, Link, Attach,
 * Comment, Command). Each clickable anchor is bound by its cn attribute to a named widget such as
 * commandItem or fileItem, and most carry their command text in a p0 attribute. The JavaScript
 * then wires keyboard shortcuts to the Attach items and toggles whether that menu is enabled.
 * initEventHandlers routes the addFileActionCall and setVisible events to the public methods of
 * the same names. Both methods run inside the executor's session and open one only when the thread
 * is not already in it. getTemplateComponent is the factory that reuses or creates this component
 * while a parent template renders.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the CommandsToolbarPart template. Its behaviour comes from the
 * TemplateComponent hooks overridden below, plus the two event methods that the generated markup
 * can trigger.
 */
public class CommandsToolbarPart_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take a parent pass a null action controller. Those that take a controller
   * but no parent pass a null parent. The template name is whatever the caller gives.
   */
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public CommandsToolbarPart_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Parameterless-name forms fix the template name to CommandsToolbarPart with no parent and no
   * controller, which is the root case that getTemplateComponent uses when no component is
   * current.
   */
  public CommandsToolbarPart_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommandsToolbarPart", templateParameters);
  }
  public CommandsToolbarPart_HtmlTemplateComponent() {
    super(null, null, "CommandsToolbarPart");
  }
  /**
   * Each handler is keyed by getEventPath of a methodCall_ name and reads its arguments as named
   * event parameters, so renaming a method or parameter means changing these strings too.
   */
  protected void initEventHandlers() {
    // The issue entity arrives as __param__i and the action as __param__action, both converted by
    // ControllerOperations to the requested class before addFileActionCall runs.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_addFileActionCall")) {
      public void handle() {
        addFileActionCall(ControllerOperations.<Entity>getEventParameter("__param__i", Entity.class), ControllerOperations.<FileAction>getEventParameter("__param__action", FileAction.class));
      }
    });
    // __param__visible is read as a Boolean and unboxed into setVisible's primitive parameter, so
    // a null value raises NullPointerException before setVisible is entered.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_setVisible")) {
      public void handle() {
        setVisible(ControllerOperations.<Boolean>getEventParameter("__param__visible", Boolean.class));
      }
    });
  }
  /**
   * addFileActionCall and setVisible both read this executor field, so it must be set before any
   * event is handled.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed: renderTemplate reads its data directly from IssueStateImpl,
   * IssueLinkTypeImpl and service beans, not from rootMap.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  /**
   * Output is written strictly in order into builderContext. Every increaseIndent has a matching
   * decreaseIndent, so adding or removing an element means keeping those pairs balanced or later
   * lines shift.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // The cn value is the reference path of the resolveMenu widget. Menu buttons (resolveMenu,
    // assignMenu, addLinkMenu, addFileMenu) get a cn but no p0, unlike the items inside them.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resolveMenu"));
    builderContext.append("\"");
    // Every widget anchor calls addTemplateParamAttributes right after cn, or after p0 where one
    // is present, and before id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id comes from checkId on the widget's full labeled input name. Menu buttons pass no
    // extra argument, while items pass the same string they put in p0.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resolveMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">Resolve</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One menu entry is produced per entity from IssueStateImpl.getResolved(), in that iteration
    // order. An empty result leaves an empty ul under the Resolve button.
    for (Entity rs : IssueStateImpl.getResolved()) {
      // Both branches emit identical markup except for the command string. The DUPLICATE state
      // gets "state " plus its name with no trailing space, while every other resolved state gets
      // a trailing space; for a state named Fixed, p0 and the id suffix are "state Fixed ".
      if (EntityOperations.equals(rs, IssueStateImpl.DUPLICATE)) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The state name is read as the entity's primitive name property, prefixed with "state ",
        // converted by the typeConvertManager bean and escaped before going inside the quotes.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString("state " + ((String) PrimitiveAssociationSemantics.get(rs, "name", String.class, null)))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId receives exactly the string placed in p0 above, so p0 and the id suffix must be
        // changed together.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "state " + ((String) PrimitiveAssociationSemantics.get(rs, "name", String.class, null)))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // The visible label is the bare, escaped state name, without the "state " prefix.
        builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(rs, "name", String.class, null))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // Trailing space here is the only difference from the DUPLICATE branch; removing it would
        // make the two branches produce the same string.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString("state " + ((String) PrimitiveAssociationSemantics.get(rs, "name", String.class, null)) + " ")));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "state " + ((String) PrimitiveAssociationSemantics.get(rs, "name", String.class, null)) + " ")));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(rs, "name", String.class, null))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Assign menu with two fixed items. Assign to me uses the commandItemInstant widget with "for
    // me", and Assign to... uses commandItem with "for " ending in a space.
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("assignMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("assignMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">Assign</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItemInstant"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 for the commandItemInstant entry is "for me", and the same text is passed to checkId
    // below.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString("for me")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItemInstant"), "for me")));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Assign to me</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // "for " keeps its trailing space in both p0 and the id argument, matching the pattern used by
    // the Resolve and Link items.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString("for ")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "for ")));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Assign to...</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Tag is a single commandItem anchor rather than a menu; its command string "add tag " ends in
    // a space.
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString("add tag ")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "add tag ")));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Tag...</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addLinkMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addLinkMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">Link</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One Link entry per string from IssueLinkTypeImpl.getLinkTypes(). An empty result leaves the
    // Link menu with no items.
    for (String lt : IssueLinkTypeImpl.getLinkTypes()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The link type plus one space is the command string; a type named depends on gives p0
      // "depends on ". The label below shows lt without the space.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(lt + " ")));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), lt + " ")));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append(HtmlStringUtil.html(lt));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Attach menu built on the addFileMenu widget. Its four entries all use the fileItem widget
    // and differ only by the FileAction value in p0, in the id, and in their title shortcut.
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFileMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFileMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">Attach</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // FileAction.UPLOAD_FILE is converted for p0 and reused verbatim as the checkId argument and
    // in the AddFile shortcut handler of the script below, where it selects this item.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(FileAction.UPLOAD_FILE)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.UPLOAD_FILE)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title shows the presentation of the AddFile keystroke from the keyContainer bean;
    // getKeyStroke is called once per titled item at render time.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) (ServiceLocator.getBean("keyContainer"))).getKeyStroke("AddFile").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">File</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // TAKE_SCREENSHOT here must match the value the TakeScreenshot branch of the script passes to
    // cr.findGlobal, or that shortcut would look up a different item.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(FileAction.TAKE_SCREENSHOT)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.TAKE_SCREENSHOT)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) (ServiceLocator.getBean("keyContainer"))).getKeyStroke("TakeScreenshot").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Screenshot</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // PASTE_IMAGE is the only Attach entry with no title attribute and no shortcut branch in the
    // script.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(FileAction.PASTE_IMAGE)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE)));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Image from Clipboard</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString(FileAction.PASTE_IMAGE_NO_PREVIEW)));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileItem"), FileAction.PASTE_IMAGE_NO_PREVIEW)));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The PasteFromClipboard keystroke is shown on the no-preview item, and the script's
    // PasteFromClipboard branch also clicks the PASTE_IMAGE_NO_PREVIEW item, so the two stay
    // paired.
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) (ServiceLocator.getBean("keyContainer"))).getKeyStroke("PasteFromClipboard").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Image from Clipboard Without Preview</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Comment is a single commandItem anchor with command string "comment" and the AddComment
    // keystroke as its title.
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString("comment")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "comment")));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) (ServiceLocator.getBean("keyContainer"))).getKeyStroke("AddComment").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Comment...</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Command... is a single commandItem anchor whose p0 and id argument are both empty strings,
    // unlike every other item, with the CommandDialog keystroke as its title.
    builderContext.append("<div class=\"jt-toolbar-item-d command-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandItem"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) (ServiceLocator.getBean("typeConvertManager"))).toString("")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandItem"), "")));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((IKeyContainer) (ServiceLocator.getBean("keyContainer"))).getKeyStroke("CommandDialog").getPresentation()));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Command...</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything up to endContentBlock is written into the __JAVASCRIPT_CONTENT__ block rather
    // than inline after the HTML.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("//enable/disable attach menu");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("trace(\"CommandToolbar created!\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // registerHandlers receives the addFileMenu menu object followed by two functions. The first
    // function handles key events and the second toggles the menu's enabled state.
    builderContext.append("CommandToolbarGuard.registerHandlers(Webr.component.Menu.getMenu(cr.findGlobal(\"");
    // Widget ids are inserted with stringLiteral because they sit inside a JavaScript
    // double-quoted string, not an HTML attribute.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addFileMenu").getWidgetId()));
    builderContext.append("\", [])), function (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // While a modal dialog is visible the key handler returns true immediately, so none of the
    // shortcut branches below can fire.
    builderContext.append("if (Webr.component.panel.Dialog.isModalVisible()) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each shortcut branch finds the fileItem widget whose parameter array holds the matching
    // FileAction, clicks it as if selected from the menu, and returns false. A key matching no
    // branch falls through to return true.
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"AddFile\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    // The fileItem id with a one-element array is looked up here, while the menu itself is looked
    // up with an empty array; the element must equal the value rendered into that item's p0.
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("fileItem").getWidgetId()));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(FileAction.UPLOAD_FILE));
    builderContext.append("\"])).click();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"TakeScreenshot\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("fileItem").getWidgetId()));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(FileAction.TAKE_SCREENSHOT));
    builderContext.append("\"])).click();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (Webr.util.Key.isApplicable(e, SmartUIShortCuts[\"PasteFromClipboard\"])) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("fileItem").getWidgetId()));
    builderContext.append("\", [\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(FileAction.PASTE_IMAGE_NO_PREVIEW));
    builderContext.append("\"])).click();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return false;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return true;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // The second function only acts when charisma.smartui.App.APP and its issuesList both exist;
    // otherwise it leaves the menu unchanged.
    builderContext.append("}, function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (charisma.smartui.App.APP && charisma.smartui.App.APP.issuesList) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.Menu.getMenu(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addFileMenu").getWidgetId()));
    // The Attach menu is enabled unless several issues are checked. It is still enabled when
    // charisma.smartui.App.newIssueId is non-null, even with multiple issues checked.
    builderContext.append("\", [])).setEnabled(!charisma.smartui.App.APP.issuesList.multipleChecked() || charisma.smartui.App.newIssueId != null);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
  /**
   * Left empty: the two event methods take their arguments from event parameters, not from
   * populated bindings.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  /**
   * Does no file work itself. It looks up the addFileAction template parameter, casts it to a
   * two-argument void function, and calls it with the issue and action.
   */
  public void addFileActionCall(Entity i, FileAction action) {
    // The local copy means prolog, start, handleException and epilog in this call all go to the
    // same executor object.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A new session is opened via prolog only when the thread has none or has one other than the
    // executor's own. A call already inside the executor's session sets useExec false and runs
    // with no start or epilog.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      // start is called only for a session this method opened, and always before the delegate is
      // invoked.
      if (useExec) {
        exec.start();
      }
      ((_FunctionTypes._void_P2_E0<? super Entity, ? super FileAction>) getTemplateParameters().get("addFileAction")).invoke(i, action);
    } catch (Throwable ex) {
      // With its own session, the executor handles the error and DoNothingException replaces it.
      // Inside an outer session the error propagates to the caller instead, with checked
      // exceptions wrapped in RuntimeException.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog receives the session returned by prolog and runs only when this call opened it; an
      // inherited session is not closed here.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Uses the same session handling as addFileActionCall. Its only action is to queue a JavaScript
   * eval response that shows or hides the Attach menu through CommandToolbarGuard.
   */
  public void setVisible(final boolean visible) {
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
      if (useExec) {
        exec.start();
      }
      // The snippet is built with ContentBuilder.toString, which is given this component, and the
      // result becomes an eval response added to the command responses. For false the text is
      // CommandToolbarGuard.get(cr.findGlobal("ID", [])).setVisible(false); with ID being the
      // addFileMenu widget id.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("CommandToolbarGuard.get(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("addFileMenu").getWidgetId()));
          builderContext.append("\", [])).setVisible(");
          // Boolean.toString yields exactly true or false, which are valid JavaScript literals, so
          // the value is appended without quoting.
          builderContext.append((Boolean.toString(visible)));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // Error handling mirrors addFileActionCall: DoNothingException after handleException for an
      // owned session, otherwise the original RuntimeException or a wrapping one.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  /**
   * Called while a parent template renders; it returns either an existing child component for this
   * name or a new one, with the given parameters set.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // With a current component, a child kept from an earlier render under templateName is reused,
    // and a new child is created only when none exists, so the component's state survives
    // re-rendering.
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent =  new CommandsToolbarPart_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // Without a current component a root instance is created, and its name is fixed to
      // CommandsToolbarPart regardless of the templateName argument.
      templateComponent =  new CommandsToolbarPart_HtmlTemplateComponent();
    }
    // Parameters are set on both reused and new components, so a reused child always renders with
    // the latest templateParameters.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
