/*
 * Renders the page footer as a div holding up to two lists. When the non-layout root component is
 * the issues list root, a right-aligned list offers issue and comment feed links built from the
 * projectKey and query template parameters. When the root is the single-issue root, the list
 * instead offers one comment feed link built from the issue parameter. A main list is always
 * written after that. It holds the tracker link, the application name, version and build from the
 * centralManager bean, then help, feedback and powered-by links and an empty response-time span.
 * Indent increases and decreases are paired, and the static factory reuses a previous child
 * component or creates a new one.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.smartui.fullScreenIssue.Issue_RootHtmlTemplateComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FooterContent_HtmlTemplateComponent extends TemplateComponent {
	public FooterContent_HtmlTemplateComponent(
			TemplateComponent parentTemplateComponent, String templateName,
			Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public FooterContent_HtmlTemplateComponent(
			TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public FooterContent_HtmlTemplateComponent(
			TemplateActionController templateActionController,
			String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public FooterContent_HtmlTemplateComponent(
			TemplateActionController templateActionController,
			TemplateComponent parentTemplateComponent, String templateName,
			Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName,
				templateParameters);
	}

	/**
	 * Root constructors have no parent or action controller, and the template name is fixed to
	 * FooterContent.
	 */
	public FooterContent_HtmlTemplateComponent(
			Map<String, Object> templateParameters) {
		super(null, null, "FooterContent", templateParameters);
	}

	public FooterContent_HtmlTemplateComponent() {
		super(null, null, "FooterContent");
	}

	public void createExecutor() {
		this.executor = new InheritTransactionExecutor();
	}

	/**
	 * The map argument is unused. Values come from the current component's template parameters,
	 * from beans in the ServiceLocator and from a static field.
	 */
	protected void renderTemplate(Map<String, Object> map,
			TBuilderContext builderContext) {
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" class=\"footer\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		// The two root checks are separate if statements rather than else-if. When the root
		// matches neither type, no right-hand list is written and the div opens straight onto the
		// main list.
		if (builderContext.getNonLayoutRootTemplateComponent() instanceof Issues_RootHtmlTemplateComponent) {
			builderContext.appendIndent();
			builderContext.append("<ul class=\"right\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<li class=\"rss\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<a");
			builderContext.append(" cn=\"");
			// Each link follows the same pattern: cn from getRefPath of a fixed name, then the
			// template parameter attributes, then an id checked against the full labeled input
			// name and escaped.
			builderContext.append(builderContext.getCurrentTemplateComponent()
					.getRefPath("rssIssuesLink"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId(
					"id", builderContext.getCurrentTemplateComponent()
							.getFullLabeledInputName("rssIssuesLink"))));
			builderContext.append("\"");
			builderContext.append(" href=\"");
			// The issues action of the feed controller gets p set to projectKey and q set to
			// query, each paired with the converter bean. The whole URL goes through html() like
			// the other computed values.
			builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl(
					"CharismaRss", "issues", true, true, new QueryParameter(
							"p", (String) builderContext
									.getCurrentTemplateComponent()
									.getTemplateParameters().get("projectKey"),
							(TypeConvertManager) ServiceLocator
									.getBean("typeConvertManager")),
					new QueryParameter("q", (String) builderContext
							.getCurrentTemplateComponent().getTemplateParameters().get("query"),
							(TypeConvertManager) ServiceLocator
									.getBean("typeConvertManager")))));
			builderContext.append("\">Issues</a>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</li>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<li class=\"rss\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<a");
			builderContext.append(" cn=\"");
			// The rssCommentsLink reference name is also used in the single-issue branch below, so
			// both branches produce a cn and id from the same name.
			builderContext.append(builderContext.getCurrentTemplateComponent()
					.getRefPath("rssCommentsLink"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId(
					"id", builderContext.getCurrentTemplateComponent()
							.getFullLabeledInputName("rssCommentsLink"))));
			builderContext.append("\"");
			builderContext.append(" href=\"");
			// This link has the same shape as the issues feed link and differs only in the
			// comments action and the reference name.
			builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl(
					"CharismaRss", "comments", true, true, new QueryParameter(
							"p", (String) builderContext
									.getCurrentTemplateComponent()
									.getTemplateParameters().get("projectKey"),
							(TypeConvertManager) ServiceLocator
									.getBean("typeConvertManager")),
					new QueryParameter("q", (String) builderContext
							.getCurrentTemplateComponent().getTemplateParameters().get("query"),
							(TypeConvertManager) ServiceLocator
									.getBean("typeConvertManager")))));
			builderContext.append("\">Comments</a>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</li>");
			builderContext.appendNewLine();
			// This decrease and the one before it unwind the li and ul levels, leaving the indent
			// one level inside the div.
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</ul>");
			builderContext.appendNewLine();
		}
		// For the single-issue root, the right-hand list holds only that issue's comment feed.
		if (builderContext.getNonLayoutRootTemplateComponent() instanceof Issue_RootHtmlTemplateComponent) {
			builderContext.appendIndent();
			builderContext.append("<ul class=\"right\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<li class=\"rss\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			builderContext.append("<a");
			builderContext.append(" cn=\"");
			builderContext.append(builderContext.getCurrentTemplateComponent()
					.getRefPath("rssCommentsLink"));
			builderContext.append("\"");
			HtmlComponentUtil.addTemplateParamAttributes(builderContext);
			builderContext.append(" id=\"");
			builderContext.append(HtmlStringUtil.html(builderContext.checkId(
					"id", builderContext.getCurrentTemplateComponent()
							.getFullLabeledInputName("rssCommentsLink"))));
			builderContext.append("\"");
			builderContext.append(" href=\"");
			// The issue parameter is cast to Entity rather than String and passed to its
			// QueryParameter with the converter bean. The listComments action gets neither the
			// project nor the query value.
			builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl(
					"CharismaRss", "listComments", true, true,
					new QueryParameter("issue", (Entity) builderContext
							.getCurrentTemplateComponent().getTemplateParameters().get("issue"),
							(TypeConvertManager) ServiceLocator
									.getBean("typeConvertManager")))));
			builderContext.append("\">Issue Comments</a>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</li>");
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</ul>");
			builderContext.appendNewLine();
		}
		// The main list is written whichever root is rendering, including neither of the two
		// checked above.
		builderContext.appendIndent();
		builderContext.append("<ul>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<li>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append(" Acme ");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<a");
		builderContext.append(" cn=\"");
		// The tracker link follows the same cn, attribute and id pattern as the feed links, but
		// its href is a constant passed through html().
		builderContext.append(builderContext.getCurrentTemplateComponent()
				.getRefPath("charismaLink"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
				builderContext.getCurrentTemplateComponent()
						.getFullLabeledInputName("charismaLink"))));
		builderContext.append("\"");
		builderContext.append(" href=\"");
		builderContext
				.append(HtmlStringUtil.html("http://www.acme.example/tracker"));
		// This label is written without html(), so its ampersand is already escaped as &amp;. Only
		// the computed values go through html().
		builderContext.append("\">Bug &amp; Issue Tracker</a>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// Application name, version and build each take a separate centralManager lookup and are
		// escaped one by one. For example, name N, version V and build B render as N V (build #B)
		// on one line.
		builderContext
				.append(HtmlStringUtil
						.html(((CentralManager) ServiceLocator
								.getBean("centralManager"))
								.getApplicationName()));
		builderContext.append(" ");
		builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator
				.getBean("centralManager")).getAppicationVersion()));
		builderContext.append(" (build #");
		builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator
				.getBean("centralManager")).getAppicationBuild()));
		builderContext.append(")");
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
		// Help, feedback and the tracker link each carry cn and id attributes. The powered-by link
		// carries only an href.
		builderContext.append(builderContext.getCurrentTemplateComponent()
				.getRefPath("helpLink"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
				builderContext.getCurrentTemplateComponent()
						.getFullLabeledInputName("helpLink"))));
		builderContext.append("\"");
		builderContext.append(" href=\"");
		// The help href is read from a static field of the init class when the footer renders, and
		// then escaped.
		builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
		builderContext.append("\">Help</a>");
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
				.getRefPath("feedBackLink"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id",
				builderContext.getCurrentTemplateComponent()
						.getFullLabeledInputName("feedBackLink"))));
		builderContext.append("\"");
		builderContext.append(" href=\"");
		builderContext
				.append(HtmlStringUtil
						.html("http://tracker.acme.example/dashboard/JT#newissue=yes"));
		// The link text Feedback sits on its own indented line between the opening and closing a
		// tags, so the rendered anchor contains surrounding whitespace.
		builderContext.append("\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("Feedback");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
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
		builderContext.append("Powered by ");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// This anchor is written without cn, template parameter attributes or an id, so it has no
		// component reference.
		builderContext.append("<a");
		builderContext.append(" href=\"");
		builderContext
				.append(HtmlStringUtil.html("http://www.jetbrains.com/mps"));
		builderContext.append("\">MPS</a>");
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
		// The span is written empty under the fixed id __RESPONSE_TIME_CONTENT__, and nothing in
		// this renderer fills it.
		builderContext
				.append("Created in [<span id=\"__RESPONSE_TIME_CONTENT__\"></span>]");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</li>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</ul>");
		builderContext.appendNewLine();
		// After this decrease the indent is back at its depth on entry: the div and the main ul
		// each opened one level, and the ul's level was closed just before.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
	}

	protected void doPopulateBindings(Map<String, Object> map,
			PopulateParameters populateParameters) {
	}

	/**
	 * Returns the footer component to render for templateName in the current builder context, with
	 * templateParameters assigned.
	 */
	public static TemplateComponent getTemplateComponent(
			TBuilderContext builderContext, String templateName,
			Map<String, Object> templateParameters) {
		TemplateComponent currentTemplateComponent = builderContext
				.getCurrentTemplateComponent();
		TemplateComponent templateComponent;
		// When a current component exists, a same-named child from the previous render is reused.
		// Only when none is found is a new child created under the current component.
		if (currentTemplateComponent != null) {
			templateComponent = builderContext
					.getOldChildTemplateComponent(templateName);
			if (templateComponent == null)
				templateComponent = new FooterContent_HtmlTemplateComponent(
						currentTemplateComponent, templateName);
		} else {
			// With no current component, a root named FooterContent is created regardless of
			// templateName.
			templateComponent = new FooterContent_HtmlTemplateComponent();
		}
		// Parameters are assigned in every branch. A reused component therefore renders the
		// caller's current projectKey, query and issue values rather than earlier ones.
		templateComponent.setTemplateParameters(templateParameters);
		return templateComponent;
	}
}
