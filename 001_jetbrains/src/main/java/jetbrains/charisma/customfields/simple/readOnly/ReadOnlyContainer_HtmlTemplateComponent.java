/*
 * Renders the read-only editor for a custom field as an HTML div. Before rendering, the handler
 * resolves the field's wrapper from the "cf" and "issue" template parameters through IssueListDTO
 * and stores it in a field. renderTemplate reads that field, so it depends on the before-render
 * handler having run first. The div's title joins the prototype name and the value's presentation.
 * Its body repeats the presentation, and both are HTML-escaped.
 */
package jetbrains.charisma.customfields.simple.readOnly;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.smartui.dto.IssueListDTO;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReadOnlyContainer_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Filled in by the before-render handler on each render and null until then. Both uses in
	 * renderTemplate call getPresentation on it.
	 */
	private CustomFieldWrapper wrapper;

    public ReadOnlyContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

	public ReadOnlyContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public ReadOnlyContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public ReadOnlyContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Constructors that take no name fall back to the "ReadOnlyContainer" template name. The
	 * others pass null for whichever controller or parent they are not given.
	 */
	public ReadOnlyContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "ReadOnlyContainer", templateParameters);
	}

	public ReadOnlyContainer_HtmlTemplateComponent() {
		super(null, null, "ReadOnlyContainer");
	}

	@Override
	protected void initEventHandlers() {
		this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
			@Override
			public void invoke(TBuilderContext builderContext) {
				// "cf" is used twice: once to choose the custom field type, then again with
				// "issue" to build the wrapper. The cast fails if that type produces a different
				// wrapper class.
				wrapper = (ReadOnlyFieldWrapper) IssueListDTO.get().getCustomFieldType(
						(Entity) getTemplateParameters().get("cf")).getFieldWrapper(
						(Entity) getTemplateParameters().get("issue"), (Entity) getTemplateParameters().get("cf"));
			}
		};
	}

	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" title=\"");
		// The title reads the "name" property of the field's to-one "prototype" link. String
		// concatenation turns a missing name into the text "null". A prototype named "Build" with
		// presentation "1.2" gives the title "Build: 1.2" before escaping.
		builderContext.append(HtmlStringUtil.html("" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "name", String.class, null) + ": " + wrapper.getPresentation()));
		builderContext.append("\"");
		builderContext.append(" class=\"attribute\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		// This indent increase is paired with the decrease after the body, which puts the value
		// one level inside the div. The two calls must stay balanced.
		builderContext.increaseIndent();

		builderContext.appendIndent();
		builderContext.append(HtmlStringUtil.html(wrapper.getPresentation()));
		builderContext.appendNewLine();

		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
	}
}
