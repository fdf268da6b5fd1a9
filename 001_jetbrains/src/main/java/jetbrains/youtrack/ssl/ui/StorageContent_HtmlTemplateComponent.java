/*
 * Renders the entries of the storage entity given in the "storage" template parameter as a
 * one-column table of rename links inside a refreshable div. When the storage has no entries, only
 * the empty div is written. Each link carries its entry as request parameter p0, and a click
 * handler passes that entity to the "onEdit" callback parameter. Callers can mark entries with
 * setNewEntryAliases, and those rows get the "outline" CSS class until resetNew or property
 * initialization clears the set. A before-render handler resets the odd flag to true on each
 * render, and isOdd flips it.
 */
package jetbrains.youtrack.ssl.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StorageContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Boxed flag set to true by the before-render handler and flipped by isOdd.
   */
  private Boolean odd;
  /**
   * Entries to highlight as new; null means none are highlighted. The set is held by reference,
   * not copied here.
   */
  private Set<Entity> newEntries;

  public StorageContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StorageContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StorageContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StorageContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StorageContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StorageContent", templateParameters);
  }

  public StorageContent_HtmlTemplateComponent() {
    super(null, null, "StorageContent");
  }

  /**
   * Registers a before-render reset of the odd flag and the click handler for the per-row
   * renameLink.
   */
  @SuppressWarnings("unchecked")
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        // Resetting here makes the alternation restart at the same point on every render,
        // including partial refreshes.
        StorageContent_HtmlTemplateComponent.this.odd = true;
      }
    };
    // The click reads request parameter 0 as an Entity, which is the entry written into the link's
    // p0 attribute. It then invokes the "onEdit" callback, which must be present in the template
    // parameters with that function type.
    addEventHandler(new TemplateEventHandler(getWidget("renameLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        ((_FunctionTypes._void_P1_E0<Entity>)getTemplateParameters().get("onEdit")).invoke(HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
  }

  protected void initTemplateProperties() {
    // Each property initialization clears the highlighted set, so highlights last only until the
    // component is initialized again.
    newEntries = null;
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The div's id comes from the component's full labeled input name for "content". Registering
    // it as the refresh element lets this block be re-rendered on its own.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content")});
    setRefreshElementId(id);
    // If the runtime renders the component hidden, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The table, including its header, is written only when the storage has at least one entry;
    // otherwise only the empty div is produced.
    if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage")), "entries")))) {
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("storageTable"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("storageTable")})));
      builderContext.append("\"");
      builderContext.append(" class=\"table\"");
      builderContext.append(" style=\"border-collapse: separate\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StorageContent.{entry_name}_alias", builderContext, new Object[]{HtmlStringUtil.html(((StorageImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage")), "Storage")).entryDisplayName(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage"))))});
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody");
      builderContext.append(" cn=\"");
      // The tbody gets its own component path "f" and its own id.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("f"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f")})));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Walks the same "entries" association that was tested above. The raw cast only adapts the
      // returned iterable's type.
      for (Entity entry : (Iterable<Entity>) (Iterable) AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage")), "entries")) {

        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(" class=\"");
        // Rows for entries in newEntries get class "outline"; all other rows get an empty class
        // attribute.
        builderContext.append(((StorageContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defineRowCss(entry));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("renameLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the entry converted to a string by the type converter. The click handler
        // converts it back with HtmlComponentUtil.getParameter(0, Entity.class).
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(entry)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The entry is included in the id arguments so that each row's link gets a distinct id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("renameLink"), entry})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // The entry's "name" property is HTML-escaped; the default value passed for a missing name
        // is null.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(entry, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();

      }
      // Indentation is decreased to match the increase made when the tbody was opened.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Matches the increase made when the div was opened, so this happens whether or not the table
    // was written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Replaces the highlighted set, which takes effect on the next render.
   */
  public void setNewEntryAliases(Set<Entity> newEntries) {
    this.newEntries = newEntries;
  }

  public void resetNew() {
    newEntries = null;
  }

  /**
   * Null-safe: with no set given, no entry counts as new.
   */
  private boolean isNew(Entity entry) {
    return newEntries != null && QueryOperations.contains(newEntries, entry);
  }

  /**
   * Flips the flag and returns the new value. After the before-render reset to true, successive
   * calls return false, true, false, and so on.
   */
  private boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * Returns only "outline" or "".
   */
  private String defineRowCss(Entity entry) {
    if (isNew(entry)) {
      return "outline";
    }
    return "";
  }
}
