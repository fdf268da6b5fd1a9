/*
 * Builds one RSS item element for the issue held in the issue field: a title made of the issue id
 * and summary, a link to the issue for the current resident user, a CDATA description rendered by
 * the IssueRssDescription HTML component, and a UTC publication date. doGenerateText pushes a
 * placeholder component around the root map so the child description component has a parent to
 * attach to, and pops it at the end.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.dates.runtime.PredefinedFormats;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.TextBuilder;

public class Issue_RssItemTemplate extends TextBuilder {

	/**
	 * Set through set$Issue before text generation; doGenerateText reads it without a null check.
	 */
	private Entity issue;

	public Issue_RssItemTemplate() {
	}

	/**
	 * Both static accessors return null instead of failing when the instance is null; set$Issue
	 * returns the stored value.
	 */
	public static Entity get$Issue(final Issue_RssItemTemplate instance) {
		if (instance != null) {
			return instance.issue;
		}
		return null;
	}

	public static Entity set$Issue(final Issue_RssItemTemplate instance, final Entity value) {
		if (instance != null) {
			return instance.issue = value;
		}
		return null;
	}

	public void doGenerateText(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
		// The placeholder only holds rootMap and acts as parent for children; it is never rendered
		// itself, which is why its renderTemplate throws.
		builderContext.pushCurrentTemplateComponent(new TemplateComponent(null, null, null, rootMap) {

			protected void renderTemplate(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
				throw new UnsupportedOperationException();
			}
		});

		builderContext.appendIndent();
		builderContext.append("<item>");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<title>");
		builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
		builderContext.append(": ");
		builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
		builderContext.append("</title>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<link>");
		builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getUrl(CurrentUserResidence.getResident(), issue)));
		builderContext.append("</link>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<description><![CDATA[");
		builderContext.appendNewLine();
		// The child component reads the issue only under the key "issue".
		Map<String, Object> childTemplateParameters = new StringHashMap();
		childTemplateParameters.put("issue", issue);
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent;
		// With a current component, a child left from an earlier render under the same name is
		// reused with fresh parameters, or else a new child is made under that parent; without
		// one, a standalone child gets the parameters directly.
		if (currentTemplateComponent != null) {
			String childTemplateName = "IssueRssDescription";
			childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent == null) {
				childTemplateComponent = new IssueRssDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
			} else {
				childTemplateComponent.setTemplateParameters(childTemplateParameters);
			}
		} else {
			childTemplateComponent = new IssueRssDescription_HtmlTemplateComponent();
			childTemplateComponent.setTemplateParameters(childTemplateParameters);
		}
		childTemplateComponent.setRefName("IssueRssDescription");
		TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
		if (currentComponent != null) {
			// Registering the child under its template name is what lets a later render find it
			// through getOldChildTemplateComponent.
			currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
		}
		// The child's HTML is written straight into the CDATA section, so it needs no escaping for
		// the XML feed.
		TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
		builderContext.appendNewLine();
		builderContext.append("]]></description>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<pubDate>");
		// The publication date is converted to UTC and printed in the RSS date format, then every
		// "UTC" is replaced with "UT", the RFC 822 zone name, so a time ending in UTC ends in UT.
		builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getPubDate(issue), DateTimeZone.UTC), PredefinedFormats.rssDate(), null).replaceAll("UTC", "UT")));
		builderContext.append("</pubDate>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</item>");
		builderContext.appendNewLine();
		// Pops the placeholder pushed at the start, keeping the builder's component stack
		// balanced.
		builderContext.popCurrentTemplateComponent();
	}
}
