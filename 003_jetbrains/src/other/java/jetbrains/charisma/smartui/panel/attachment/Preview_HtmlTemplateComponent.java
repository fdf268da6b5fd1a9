/*
 * Renders an attachment preview panel as HTML. The output is an outer div with an id, an inner
 * content div, a nested child template chosen at runtime, and a block with the attachment's author
 * and creation date. The template parameters must hold "attachment" (an Entity) and "template" (an
 * AttachmentPreviewTemplate). renderTemplate and doBuildComponentTree resolve the child in the
 * same way under the ref name "ptp": they reuse the builder context's old child when one exists
 * and only replace its parameters. The static getTemplateComponent applies the same reuse rule to
 * this component itself, keyed by template name.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.plugins.AttachmentPreviewTemplate;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the template named "Preview". The constructors only forward to
 * TemplateComponent, and those that take no template name pass "Preview".
 */
public class Preview_HtmlTemplateComponent extends TemplateComponent {
  public Preview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Preview_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Preview_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Preview_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Preview", templateParameters);
  }

  public Preview_HtmlTemplateComponent() {
    super(null, null, "Preview");
  }

  /**
   * Replaces the inherited executor field with a new InheritTransactionExecutor on each call.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The default id is the full labeled input name of "previewPanel", resolved through the "id"
    // parameter. It is registered as the refresh element id before any markup is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel")});
    this.setRefreshElementId(id);

    // When tryRenderHidden returns true, the method returns before writing markup, so the child
    // template is neither built nor registered on that path.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same default as the id above, and its result is HTML-escaped before it goes
    // into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    TemplateComponent childTemplateComponent0;
    Map<String, Object> childTemplateParameters0 = new StringHashMap<String, Object>();
    // The child template receives the attachment under the key "file". This cast throws
    // ClassCastException if "attachment" holds something other than an Entity.
    childTemplateParameters0.put("file", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"));

    TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
    // The child's template name comes from the "template" parameter, so a missing parameter throws
    // NullPointerException here.
    String childTemplateName0 = ((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
    if (currentTemplateComponent0 != null) {
      String childTemplateRefName0 = "ptp";
      // If the context still holds a child from an earlier build under "ptp", that instance is
      // kept and only its parameters are replaced. Otherwise a new child is created with this
      // component as its parent.
      childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateRefName0);
      if (childTemplateComponent0 == null) {
        childTemplateComponent0 = TemplateComponent.create(childTemplateName0, currentTemplateComponent0, childTemplateRefName0, childTemplateParameters0);
      } else {
        childTemplateComponent0.setTemplateParameters(childTemplateParameters0);
      }
    } else {
      // With no current component, the child is created standalone and receives its parameters
      // afterwards.
      childTemplateComponent0 = TemplateComponent.create(childTemplateName0);
      childTemplateComponent0.setTemplateParameters(childTemplateParameters0);
    }

    // Script dependencies are added for the template name resolved above, so they follow whichever
    // preview template was chosen.
    LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName0);
    childTemplateComponent0.setRefName("ptp");
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent2 != null) {
      // The child is registered under its template name, not under the ref name "ptp".
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent0.getTemplateName(), childTemplateComponent0);
    }
    // The child's markup lands inside the content div, before the author block.
    TemplateComponent.buildTemplateComponent(childTemplateComponent0, builderContext);

    builderContext.appendIndent();
    builderContext.append("<div class=\"attach-author\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Added by ");
    // The "author" to-one link is read twice: once to wrap the entity as a UserImpl and once as
    // the argument to getVisibleName. The resulting name is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "author"), "User")).getVisibleName(AssociationSemantics.<Entity>getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "author"))));
    builderContext.append("<br/>");
    // "created" is read as a Long, converted in the JVM default time zone, formatted with the
    // "humanDate" formatter, then escaped.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "created", null), DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Each decreaseIndent pairs with an earlier increaseIndent. The divs close in order:
    // attach-author, content, then the outer panel.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Mirrors the child lookup in renderTemplate but only builds the component tree. It skips
    // script dependencies and addChildTemplateComponent, so a change to how the child is chosen or
    // parameterised must be made in both places.
    TemplateComponent childTemplateComponent0;
    Map<String, Object> childTemplateParameters0 = new StringHashMap<String, Object>();
    childTemplateParameters0.put("file", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"));

    TemplateComponent currentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
    String childTemplateName0 = ((AttachmentPreviewTemplate) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getTemplateName();
    if (currentTemplateComponent0 != null) {
      String childTemplateRefName = "ptp";
      childTemplateComponent0 = builderContext.getOldChildTemplateComponent(childTemplateRefName);
      if (childTemplateComponent0 == null) {
        childTemplateComponent0 = TemplateComponent.create(childTemplateName0, currentTemplateComponent0, childTemplateRefName, childTemplateParameters0);
      } else {
        childTemplateComponent0.setTemplateParameters(childTemplateParameters0);
      }
    } else {
      childTemplateComponent0 = TemplateComponent.create(childTemplateName0);
      childTemplateComponent0.setTemplateParameters(childTemplateParameters0);
    }

    childTemplateComponent0.setRefName("ptp");
    TemplateComponent.buildComponentTree(childTemplateComponent0, builderContext);
  }

  /**
   * This component declares no bindings, so there is nothing to populate.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * templateName serves both as the key for finding an old child and as the new component's
   * template name. The given parameters are always set, including on a reused instance.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Preview_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Preview_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
