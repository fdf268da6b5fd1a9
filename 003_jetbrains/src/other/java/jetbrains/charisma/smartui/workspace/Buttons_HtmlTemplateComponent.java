/*
 * Renders a two-item button list: a submit link whose text comes from the submitLabel template
 * parameter and a fixed cancel link. Each link carries a component reference path in its cn
 * attribute and an id passed through checkId. The renderer writes HTML text into the
 * TBuilderContext and pairs every increaseIndent with a decreaseIndent, so nesting ends where it
 * began. The static factory reuses a child component left over from the previous render when one
 * exists under the same name, otherwise it creates one, and in both cases it then assigns the
 * parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Buttons_HtmlTemplateComponent extends TemplateComponent {
	public Buttons_HtmlTemplateComponent(
			TemplateComponent parentTemplateComponent, String templateName,
			Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public Buttons_HtmlTemplateComponent(
			TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public Buttons_HtmlTemplateComponent(
			TemplateActionController templateActionController,
			String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public Buttons_HtmlTemplateComponent(
			TemplateActionController templateActionController,
			TemplateComponent parentTemplateComponent, String templateName,
			Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName,
				templateParameters);
	}

	/**
	 * Root constructors have no parent or action controller, and the template name is fixed to
	 * Buttons.
	 */
	public Buttons_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "Buttons", templateParameters);
	}

	public Buttons_HtmlTemplateComponent() {
		super(null, null, "Buttons");
	}

	public void createExecutor() {
		this.executor = new InheritTransactionExecutor();
	}

	/**
	 * The map argument is not read. Values come from the current template component's parameters,
	 * reached through builderContext.
	 */
	protected void renderTemplate(Map<String, Object> map,
			TBuilderContext builderContext) {
		builderContext.appendIndent();
		builderContext.append("<ul class=\"buttons\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<li>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" cn=\"");
		// The cn value is the reference path of the submitLink child. The id is checked against
		// the component's full labeled input name and then escaped.
		builderContext.append(builderContext.getCurrentTemplateComponent()
				.getRefPath("submitLink"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
				builderContext.getCurrentTemplateComponent()
						.getFullLabeledInputName("submitLink"))));
		builderContext.append("\"");
		builderContext.append(" class=\"submitButton\"");
		builderContext.append(" href=\"javascript:void(0)\">");
		// The label falls back to the literal submit when submitLabel is null or empty, since
		// isNotEmpty is false for both. For example, submitLabel Save renders Save, escaped by
		// html().
		builderContext.append(HtmlStringUtil.html(StringUtils
				.isNotEmpty((String) builderContext
						.getCurrentTemplateComponent().getTemplateParameters()
						.get("submitLabel")) ? (String) builderContext
				.getCurrentTemplateComponent().getTemplateParameters().get(
						"submitLabel") : "submit"));
		builderContext.append("</a>");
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
		builderContext.append(builderContext.getCurrentTemplateComponent()
				.getRefPath("discardLink"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
				builderContext.getCurrentTemplateComponent()
						.getFullLabeledInputName("discardLink"))));
		builderContext.append("\"");
		builderContext.append(" class=\"discardButton\"");
		// Unlike the submit label, the discard link's text is the fixed word cancel and takes no
		// parameter.
		builderContext.append(" href=\"javascript:void(0)\">cancel</a>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</li>");
		builderContext.appendNewLine();
		// This decrease matches the increase made after the ul tag, returning the indent to its
		// depth on entry.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</ul>");
		builderContext.appendNewLine();
	}

	/**
	 * Left empty: this template binds no values.
	 */
	protected void doPopulateBindings(Map<String, Object> map,
			PopulateParameters populateParameters) {
	}

	/**
	 * Returns the component to render for templateName in the current builder context, with
	 * templateParameters assigned.
	 */
	public static TemplateComponent getTemplateComponent(
			TBuilderContext builderContext, String templateName,
			Map<String, Object> templateParameters) {
		TemplateComponent currentTemplateComponent = builderContext
				.getCurrentTemplateComponent();
		TemplateComponent templateComponent;
		// When a current component exists, a same-named child kept from the previous render is
		// reused, so the same instance carries across renders. Only when none is found is a new
		// child created under the current component.
		if (currentTemplateComponent != null) {
			templateComponent = builderContext
					.getOldChildTemplateComponent(templateName);
			if (templateComponent == null)
				templateComponent = new Buttons_HtmlTemplateComponent(
						currentTemplateComponent, templateName);
		} else {
			// With no current component, a standalone root named Buttons is created and
			// templateName is ignored.
			templateComponent = new Buttons_HtmlTemplateComponent();
		}
		// Parameters are set in every branch, so a reused component renders with the caller's
		// current values.
		templateComponent.setTemplateParameters(templateParameters);
		return templateComponent;
	}
}
