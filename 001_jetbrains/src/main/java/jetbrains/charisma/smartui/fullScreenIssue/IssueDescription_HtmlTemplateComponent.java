/*
 * Renders an issue's description as one div whose body is the description's wiki markup turned
 * into HTML. The before-render handler copies the description text of the "issue" entity into the
 * description field. renderTemplate then reads that field to pick CSS classes and to decide
 * whether to write a body at all. onEnter makes sure the "fsi" flag is present, because
 * renderTemplate unboxes it without a null check.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueDescription_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Description text of the current issue, refreshed by the before-render handler. renderTemplate
   * checks it for both null and zero length, so either state is handled as "no description".
   */
  private String description;

  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueDescription", templateParameters);
  }

  public IssueDescription_HtmlTemplateComponent() {
    super(null, null, "IssueDescription");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext it) {
        // The "issue" template parameter must hold an Entity, or this cast throws
        // ClassCastException. The text comes from that entity's "description" blob, not from a
        // plain string property.
        description = PrimitiveAssociationSemantics.getBlobAsString(((Entity) getTemplateParameters().get("issue")), "description");
      }
    };
  }

  protected void onEnter() {
    // Fills in false when the caller passed no "fsi", so the Boolean cast-and-unbox in
    // renderTemplate never hits null and throws NullPointerException.
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }

  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses the "id" parameter, passing the labelled input name for "description" as the default.
    // The same value becomes the refresh element id, so a partial refresh targets this div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"));
    setRefreshElementId(id);

    // When tryRenderHidden reports it has handled this component, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("description"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("description"))));
    builderContext.append("\"");
    // The class attribute always starts with "description" and gets the two modifiers
    // independently. For example, fsi true with an empty text gives "description description_fsi
    // description_empty", and fsi false with text gives "description  " (with trailing spaces).
    builderContext.append(" class=\"description ");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
      builderContext.append("description_fsi");
    }

    builderContext.append(" ");
    if (isEmpty_5s6ppq_a0d1a2a1a2(description)) {
      builderContext.append("description_empty");
    }

    builderContext.append("\"");
    builderContext.append(" tcd=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The body is written only for non-empty text. The wiki processor shows exceptions expanded
    // unless the current user's profile sets "exceptionsCollapsed". It gets the issue both for
    // issue links and for the attribute filter from AttrManufactures.forIssue.
    if (isNotEmpty_5s6ppq_a0a0a0f0b0c(description)) {
      builderContext.appendIndent();
      builderContext.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(description)).setCharismaWikiProcessor_exceptionsExpanded(!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "exceptionsCollapsed", Boolean.class, null))).setIssueLinkissue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))).processSafe(builderContext));
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * isEmpty_5s6ppq_a0d1a2a1a2 is true for null or zero length. isNotEmpty_5s6ppq_a0a0a0f0b0c below
   * is its exact complement.
   */
  public static boolean isEmpty_5s6ppq_a0d1a2a1a2(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isNotEmpty_5s6ppq_a0a0a0f0b0c(String str) {
    return str != null && str.length() > 0;
  }
}
