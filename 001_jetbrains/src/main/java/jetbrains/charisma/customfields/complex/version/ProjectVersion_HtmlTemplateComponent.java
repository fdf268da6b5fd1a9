/*
 * Renders one project version as a single table row and handles the clicks that edit, release,
 * archive or delete it. The version entity comes from the "value" template parameter, and the
 * "editable", "isAccessible" and "dragable" parameters decide which cells and links appear.
 * onEnter sets any of those three flags that is null to false before renderTemplate unboxes them.
 * Links written by renderTemplate carry the entity in their p0 attribute, and the matching
 * handlers in initEventHandlers read it back as parameter 0. A handler changes the entity, flushes
 * the transient session and reports the result through the caller-supplied "onVersionChanged"
 * callback, while editing and deletion go to the "edit" callback and JobUtil.deleteField.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ProjectVersion_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter from the to-one "bundle" link of the version held in the "value" parameter.
   */
  private Entity bundle;
  /**
   * Localized tooltip text for the green flag shown on a released version; filled in onEnter so
   * every flag in the row reuses one lookup.
   */
  private String undoReleaseMessage;
  /**
   * Localized tooltip text for the green flag shown on an archived version; filled in onEnter
   * alongside the release text.
   */
  private String undoArchiveMessage;

  /**
   * Child form: passes null for the action controller and keeps the given parent, template name
   * and parameters.
   */
  public ProjectVersion_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectVersion_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form: keeps the given action controller and passes null for the parent component.
   */
  public ProjectVersion_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectVersion_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name fix it to "ProjectVersion" and pass null for both
   * the controller and the parent.
   */
  public ProjectVersion_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectVersion", templateParameters);
  }

  public ProjectVersion_HtmlTemplateComponent() {
    super(null, null, "ProjectVersion");
  }

  /**
   * Registers four handlers: archive toggle, release toggle, edit-name click and the delete method
   * call. The three widget handlers take the version from event parameter 0, which is the p0
   * attribute renderTemplate writes on the matching link.
   */
  protected void initEventHandlers() {
    // Archive toggle, fired by the versionArchived link that renderTemplate emits only when
    // editable and isAccessible are both true.
    addEventHandler(new TemplateEventHandler(getWidget("versionArchived").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the archived flag, negates it and writes it back, so true becomes false and false
        // becomes true.
        PrimitiveAssociationSemantics.set(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "archived", !(PrimitiveAssociationSemantics.get(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "archived", Boolean.class, null)), Boolean.class);
        // The flag is read again after the set so the message matches the new state: archiving
        // shows Version_archived and unarchiving shows Version_unarchived, added to this
        // component's command response.
        Widget.addCommandResponseSafe(ProjectVersion_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(ProjectVersion_HtmlTemplateComponent.this, (PrimitiveAssociationSemantics.get(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "archived", Boolean.class, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectVersion_TemplateController.Version_archived") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectVersion_TemplateController.Version_unarchived"))));
        // The session is flushed before onVersionChanged runs, so the callback is invoked only
        // after the toggled flag has been written; it receives the same version entity.
        DnqUtils.getCurrentTransientSession().flush();
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onVersionChanged")).invoke(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Second closure handed to TemplateEventHandler returns the editable parameter, the same
      // flag that helps decide whether the archive link is rendered.
      public Boolean invoke() {
        return (Boolean) getTemplateParameters().get("editable");
      }
    }));
    // Release toggle, fired by the versionReleased link; it follows the same read, negate, write,
    // message, flush and callback order as the archive handler.
    addEventHandler(new TemplateEventHandler(getWidget("versionReleased").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "released", !(PrimitiveAssociationSemantics.get(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "released", Boolean.class, null)), Boolean.class);
        // releaseDate follows the new released value: becoming released stores the current time in
        // epoch milliseconds, becoming unreleased stores null. Example: released false turns true
        // and releaseDate gets System.currentTimeMillis(); a second click turns it false and
        // clears the date.
        PrimitiveAssociationSemantics.set(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "releaseDate", (PrimitiveAssociationSemantics.get(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "released", Boolean.class, null) ? System.currentTimeMillis() : null));
        // Chooses Version_released or Version_unreleased from the flag as it stands after the
        // toggle.
        Widget.addCommandResponseSafe(ProjectVersion_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(ProjectVersion_HtmlTemplateComponent.this, (PrimitiveAssociationSemantics.get(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), "released", Boolean.class, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectVersion_TemplateController.Version_released") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectVersion_TemplateController.Version_unreleased"))));
        // Flushing here means the onVersionChanged callback sees both the released flag and the
        // releaseDate already written.
        DnqUtils.getCurrentTransientSession().flush();
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onVersionChanged")).invoke(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Returns the editable parameter as the second closure for the release handler, mirroring
      // the archive handler.
      public Boolean invoke() {
        return (Boolean) getTemplateParameters().get("editable");
      }
    }));
    // Clicking the version name hands the entity from p0 to the caller's "edit" callback and
    // changes nothing itself; the link exists only when isAccessible and editable are both true.
    addEventHandler(new TemplateEventHandler(getWidget("editValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("edit")).invoke(((Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
      }
    }));
    // Handles the "methodCall_delete" event path, reading the version from the "__param__v" event
    // parameter rather than from p0, and passing it to delete.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      public void handle() {
        ProjectVersion_HtmlTemplateComponent.this.delete(((Entity) ControllerOperations.getEventParameter("__param__v", Entity.class)));
      }
    });
  }

  /**
   * Runs before rendering to default the flag parameters, load the two undo tooltips and look up
   * the bundle.
   */
  protected void onEnter() {
    // renderTemplate casts these three parameters to Boolean and uses them directly in if
    // conditions, so a null would throw NullPointerException on unboxing. Defaulting to false
    // hides the drag cell, the edit, release and archive links, and the delete cell.
    if (getTemplateParameters().get("dragable") == null) {
      getTemplateParameters().put("dragable", false);
    }
    if (getTemplateParameters().get("editable") == null) {
      getTemplateParameters().put("editable", false);
    }
    if (getTemplateParameters().get("isAccessible") == null) {
      getTemplateParameters().put("isAccessible", false);
    }
    // Resolved here once per entry and reused as the title of each green flag written by
    // renderTemplate.
    undoArchiveMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectVersion.Undo_Archive");
    undoReleaseMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectVersion.Undo_Release");
    bundle = AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("value")), "bundle");
  }

  /**
   * Writes the row in a fixed column order: optional drag handle, name, description, release date,
   * release control, archive control and, when editable, the delete action. Each increaseIndent is
   * paired with a decreaseIndent so nested tags stay aligned.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the labeled input name "version" and registered as the refresh
    // target, so a refresh of this component replaces this table.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("version")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled this component, none of the table is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    // The cn attribute holds the reference path of the "version" widget.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("version"));
    builderContext.append("\"");
    // Adds the shared template-parameter attributes to the opening table tag, as is also done for
    // each action link below.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("version")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    builderContext.append("table sortable-row table__sortable-row");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The drag handle cell is written only when dragable is true; onEnter guarantees the value is
    // not null.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("dragable"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"dragable-title\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span ");
      builderContext.append("class=\"dragable\"");
      builderContext.append(">");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The name cell has three forms: accessible and editable gives a link that fires editValue,
    // accessible but not editable gives a colored span, and not accessible gives a span styled
    // lightText.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible"))) {
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable"))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editValue"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 is the version serialized by typeConvertManager and HTML-escaped; the editValue
        // handler turns it back into an Entity as parameter 0.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id combines the editValue input name with the entity, so each version's link gets a
        // distinct id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValue"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))})));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        // The CSS class comes from getMyColor of the Field persistent class, called with this
        // version entity.
        builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "Field")).getMyColor(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append("javascript:void(0)");
        builderContext.append("\">");
        // The version name is HTML-escaped before it becomes the link text.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"");
        builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "Field")).getMyColor(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "name", String.class, null)));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    } else {
      // Versions the user cannot access show only the escaped name, greyed with lightText and with
      // no link.
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"");
      builderContext.append("lightText");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "name", String.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The description is read with "<no description>" passed as the default; only a null or empty
    // result takes the else branch, which writes the localized ProjectVersion.no_description text
    // into a lightText cell.
    if (ProjectVersion_HtmlTemplateComponent.isNotEmpty_fvxcu4_a0a0i0f0f0c0c(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "description", String.class, "<no description>"))) {
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "description", String.class, "<no description>")));
      builderContext.append("</td>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<td");
      builderContext.append(" class=\"");
      builderContext.append("lightText");
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectVersion.no_description", builderContext);
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<td>");
    // The stored releaseDate milliseconds are converted into the current user's time zone, taken
    // from the User persistent class of the resident user, then printed with the humanDate
    // formatter in the localizer's locale.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "releaseDate", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) CurrentUserResidence.getResident()), "User")).getTimeZone(((Entity) CurrentUserResidence.getResident()))), DateFormats.INSTANCE.getFormatter("humanDate"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Release control: when editable and isAccessible are both true the cell holds a link that
    // fires versionReleased. Its content is a green flag if the version is released, so a click
    // undoes the release, or the localized Release_it text if not.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) && ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionReleased"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionReleased"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("jt-action");
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append("javascript:void(0)");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "released", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // The flag image URI is resolved from the classpath and escaped like every other attribute
        // value.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Undo Release"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip uses the localized undo-release text loaded in onEnter; the alt text stays
        // the fixed English phrase.
        builderContext.append(HtmlStringUtil.html(undoReleaseMessage));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectVersion.Release_it", builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "released", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html("Undo Release"));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(undoReleaseMessage));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Archive control, built the same way as the release control but firing versionArchived and
    // driven by the archived flag.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) && ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("versionArchived"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("versionArchived"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value"))})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      builderContext.append("jt-action");
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append("javascript:void(0)");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // An archived version shows the green flag with the undo-archive tooltip; otherwise the
      // localized Archive_it text becomes the link content.
      if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "archived", Boolean.class, null)) {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html("Undo Archive"));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(undoArchiveMessage));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectVersion.Archive_it", builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "archived", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html("Undo Archive"));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(undoArchiveMessage));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The delete cell exists only when editable is true; inside it, isAccessible chooses between
    // an active link and a disabled span with the same localized General.Delete label.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable"))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"");
      builderContext.append("table__actions");
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isAccessible"))) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The link targets the deleteField reference and carries the entity in p0 and its escaped
        // name in p1.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")))));
        builderContext.append("\"");
        builderContext.append(" p1=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "name", String.class, null))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id includes the deleteField input name, the entity and its name, so each row's
        // delete link gets a distinct id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("value")), "name", String.class, null)})));
        builderContext.append("\"");
        builderContext.append(" class=\"");
        builderContext.append("table__actions_i");
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append("javascript:void(0)");
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else {
        // Non-accessible rows get a span carrying both the normal and the disabled action classes,
        // so the label shows but nothing is clickable.
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"");
        builderContext.append("table__actions_i table__actions_i_disabled");
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete")));
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // Closes the row and the table, undoing the two indent increases made when they were opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Passes deletion to JobUtil.deleteField with the "fdpd" problems dialog, the editable flag and
   * a completion callback. The dialog is found among the children of the grandparent component,
   * which must be a VersionsBundleContent_HtmlTemplateComponent or the cast throws
   * ClassCastException. The callback reports the same version to onVersionChanged, and deleteField
   * decides when it runs.
   */
  public void delete(final Entity version) {
    JobUtil.deleteField(version, ((ProblemsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((VersionsBundleContent_HtmlTemplateComponent) getParentTemplateComponent().getParentTemplateComponent())).get("fdpd")), ((Boolean) getTemplateParameters().get("editable")), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onVersionChanged")).invoke(version);
      }
    });
  }

  /**
   * Returns true only for a non-null string of length one or more; both null and "" return false,
   * and that false sends the description cell to its placeholder branch.
   */
  public static boolean isNotEmpty_fvxcu4_a0a0i0f0f0c0c(String s) {
    return s != null && s.length() > 0;
  }
}
