/*
 * Renders one table cell for the mail rule entity passed as template parameter "m". The cell shows
 * the name of the rule's project. When the rule's persistent class reports a warning, the cell
 * also holds a warning icon and a popup panel with the warning text. The cell's id combines the
 * "name" input label with the entity, and the entity, converted to a string, also goes into the p0
 * attribute. The warning text refers to the mailbox log either as an export link or as the plain
 * quoted file name, depending on ConfigurationUtil.isYoutrackHosted().
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MailRuleNameAndState_HtmlTemplateComponent extends TemplateComponent {
    /**
     * The constructors differ only in which of the action controller, parent and template name
     * they pass; the two without a name use "MailRuleNameAndState".
     */
    public MailRuleNameAndState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public MailRuleNameAndState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public MailRuleNameAndState_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public MailRuleNameAndState_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public MailRuleNameAndState_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "MailRuleNameAndState", templateParameters);
    }

    public MailRuleNameAndState_HtmlTemplateComponent() {
        super(null, null, "MailRuleNameAndState");
    }

    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // Unlike the ids of the inner span and panel, this id is built from both the "name" label
        // and the rule entity "m". It becomes the refresh element id even when tryRenderHidden
        // then ends rendering early.
        String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")});
        setRefreshElementId(id);
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the same rule entity the id is derived from, as converted to text by the
        // typeConvertManager bean, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")})));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Follows the rule's project link and reads its name, passing
        // IssueFolderImpl.getNullName() as the default to get; the result is HTML-escaped before
        // output.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "project"), "name", String.class, IssueFolderImpl.getNullName())));
        builderContext.appendNewLine();
        // showWarning is called on the MailRuleImpl instance that DnqUtils resolves for the entity
        // under "MailRule", with the entity passed back in; when it returns false, the cell holds
        // only the project name.
        if (((MailRuleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "MailRule")).showWarning((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("warnIco"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("warnIco")})));
            builderContext.append("\"");
            // The span and the panel below take their ids from the "warnIco" and "warnText" labels
            // alone, without the rule entity.
            builderContext.append(" class=\"warning-ico mailbox-warning\"");
            builderContext.append("></span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("warnText"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("warnText")})));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-panel popupComponent align-left\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The warning text is appended without HtmlStringUtil.html, unlike the project name,
            // so the anchor passed in reaches the page as markup. The first argument is that
            // anchor when ConfigurationUtil.isYoutrackHosted() is true and the literal
            // 'mailbox.log' otherwise.
            builderContext.append(((MailRuleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "MailRule")).getWarningText((ConfigurationUtil.isYoutrackHosted()) ? ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                // ContentBuilder.toString renders this into a separate string rather than into the
                // cell, so it can be handed to getWarningText as an argument.
                public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" href=\"");
                    // Links to the exportMailboxLog action of ExportLog with no query parameters,
                    // HTML-escaped for the href attribute.
                    builderContext.append(HtmlStringUtil.html(UrlUtil.getActionUrl("ExportLog", "exportMailboxLog", true, true, new QueryParameter[0])));
                    builderContext.append("\">mailbox.log</a>");
                    builderContext.appendNewLine();
                }
            }, false) : "'mailbox.log'", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        // Each decreaseIndent matches an earlier increaseIndent, so the closing tags line up with
        // their openers; the warning branch has already closed its two nested divs by this point.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
    }
}
