/*
 * Renders an HTML notification saying that a command from a TeamCity project mapping failed to
 * apply to an issue. It gives a link to the issue, the mapping details, and a footer link to the
 * integration settings page. A caller sets the issue and the mapping through the chained append$
 * setters or the static set$ accessors before rendering, and renderTemplate then reads both
 * fields. The text comes from Localizer message keys taken from the ServiceLocator bean
 * "localizer". Some placeholders are filled with plain escaped strings and others with closures
 * that write markup straight into the same TBuilderContext.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class BadMappingCommand_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Read by both anchors written for the first message, so it has to be set before
     * renderTemplate runs.
     */
    private Entity issue;
    /**
     * Supplies the command, the linked project, the TeamCity project name and the build type name
     * for the second message.
     */
    private Entity mapping;
    private boolean isForJabber;

    /**
     * Child form: there is no action controller, and the component sits under the given parent
     * with the given name.
     */
    public BadMappingCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public BadMappingCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public BadMappingCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public BadMappingCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Standalone root with the fixed template name "BadMappingCommand" and no controller or
     * parent.
     */
    public BadMappingCommand_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "BadMappingCommand", templateParameters);
    }

    public BadMappingCommand_HtmlTemplateComponent() {
        super(null, null, "BadMappingCommand");
    }

    /**
     * Each append$ setter returns this, so a caller can chain new
     * component().append$Issue(i).append$Mapping(m) before rendering.
     */
    public BadMappingCommand_HtmlTemplateComponent append$Issue(Entity issue) {
        this.issue = issue;
        return this;
    }

    public BadMappingCommand_HtmlTemplateComponent append$Mapping(Entity mapping) {
        this.mapping = mapping;
        return this;
    }

    public BadMappingCommand_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
        this.isForJabber = isForJabber;
        return this;
    }

    /**
     * Output order is an opening <p>, two localized messages indented inside it, the closing </p>,
     * the footer message outside the paragraph, and finally an indented empty line.
     */
    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        // Indentation is raised here and lowered just before </p>, so the two calls must stay
        // paired to keep later output aligned.
        builderContext.increaseIndent();

        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.TeamCity_integration_Failed_to_apply_a_command_to_issue_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(final TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" title=\"");
                // The tooltip is the issue's project name, escaped, with
                // IssueFolderImpl.getNullName() as the fallback when the name is unset.
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue), "name", String.class, IssueFolderImpl.getNullName())));
                builderContext.append("\"");
                builderContext.append(" style=\"");
                // For a resolved issue a grey colour and line-through are appended after the base
                // style, and later CSS declarations win. So the result
                // "...color:#105CB6;text-decoration:none;color: #676E75 ; text-decoration:
                // line-through;" renders grey and struck through.
                builderContext.append("margin-left:5px;font-size:15px;color:#105CB6;text-decoration:none;" + ((((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) ? "color: #676E75 ; text-decoration: line-through;" : ""));
                builderContext.append("\"");
                builderContext.append(" href=\"");
                // The URL comes from the project's shortName (default null) plus the issue, and
                // the summary link below uses the identical expression, so both anchors point to
                // the same page.
                builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getInternalUrl((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null), issue)));
                builderContext.append("\">");
                builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
                builderContext.append("</a>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" title=\"");
                // The tooltip is the localized "created by" message, filled with the visible name
                // of the user linked through the issue's "reporter" association.
                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BadMappingCommand.Issue_created_by_{0}", new Object[]{builderContext, HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne(issue, "reporter")))})));
                builderContext.append("\"");
                builderContext.append(" style=\"");
                builderContext.append("font-size:15px;color:#105CB6;text-decoration:none;margin-left:5px;line-height:18px");
                builderContext.append("\"");
                builderContext.append(" href=\"");
                builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getInternalUrl((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "shortName", String.class, null), issue)));
                builderContext.append("\">");
                // The link text is the issue summary, escaped, with null as the default when
                // unset.
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)));
                builderContext.append("</a>");
                builderContext.appendNewLine();

            }
        }});
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.The_command_{0}_was_configured_in_project_mapping_YouTrack_project_name_{1}_TeamCity_project_name_{2}_TeamCity_build_build_name_{3}", builderContext, new Object[]{HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.mapping, "command", String.class, null)), HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.mapping, "project"), "name", String.class, IssueFolderImpl.getNullName())), HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.mapping, "teamcityProjectName", String.class, null)), HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.mapping, "teamcityBuildTypeName", String.class, null))});
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.You_received_this_notification_because_you_are_a_maintainer_of_the_mapping_You_can_configure_it_{here}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a href=\"");
                // Points at the "TeamcityIntegrationSettings" template, with an empty second
                // argument and no query parameters.
                builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("TeamcityIntegrationSettings", "", new QueryParameter[0])));
                builderContext.append("\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadMappingCommand.here", builderContext, new Object[0]);
                builderContext.append("</a>");
            }
        }});
        builderContext.appendIndent();
        // The appended text is empty, so only an indent and a newline close the output.
        builderContext.append("");
        builderContext.appendNewLine();
    }

    /**
     * Each static accessor tolerates a null instance: getters then return null or false, and
     * setters change nothing and return null or false. Otherwise a setter returns the value it
     * stored.
     */
    public static Entity get$Issue(BadMappingCommand_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.issue;
        }
        return null;
    }

    public static Entity set$Issue(BadMappingCommand_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.issue = value;
            return value;
        }
        return null;
    }

    public static Entity get$Mapping(BadMappingCommand_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.mapping;
        }
        return null;
    }

    public static Entity set$Mapping(BadMappingCommand_HtmlTemplateComponent instance, Entity value) {
        if (instance != null) {
            instance.mapping = value;
            return value;
        }
        return null;
    }

    public static boolean get$IsForJabber(BadMappingCommand_HtmlTemplateComponent instance) {
        if (instance != null) {
            return instance.isForJabber;
        }
        return false;
    }

    public static boolean set$IsForJabber(BadMappingCommand_HtmlTemplateComponent instance, boolean value) {
        if (instance != null) {
            instance.isForJabber = value;
            return value;
        }
        return false;
    }
}
