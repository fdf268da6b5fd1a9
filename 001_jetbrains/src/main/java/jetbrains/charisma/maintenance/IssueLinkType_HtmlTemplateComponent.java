/*
 * Renders one HTML table row describing an issue link prototype entity supplied in the
 * "linkPrototype" template parameter, and handles edit and remove actions on it. Before each
 * render, a handler counts the prototype's usages into a field. renderTemplate reads that field to
 * decide whether to show the remove icon and to print the count. Clicking the edit link passes the
 * entity to a caller-supplied "onEdit" callback. Removing deletes the entity, flushes the session,
 * shows a message and refreshes the parent component.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueLinkType_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Written by the before-render handler and read twice by renderTemplate, so it only holds a
     * fresh count if that handler runs before each render.
     */
    private long usages;

    public IssueLinkType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refId, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, refId, templateParameters);
    }

    public IssueLinkType_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refId) {
        super(null, parentTemplateComponent, refId);
    }

    public IssueLinkType_HtmlTemplateComponent(TemplateActionController templateActionController, String refId, Map<String, Object> templateParameters) {
        super(templateActionController, null, refId, templateParameters);
    }
    
    public IssueLinkType_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refId, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, refId, templateParameters);
    }

    public IssueLinkType_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "IssueLinkType", templateParameters);
    }

    public IssueLinkType_HtmlTemplateComponent() {
        super(null, null, "IssueLinkType");
    }


    /**
     * Registers four handlers: the before-render usage count, clicks on the removeLink and
     * editLink widgets, and the "methodCall_remove" event path. Two of these paths end in
     * remove().
     */
    protected void initEventHandlers() {
        beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
                // Looks up the entity's IssueLinkPrototypeImpl persistent class instance and asks
                // it to count usages of that same entity. A missing "linkPrototype" parameter
                // would reach these calls as null.
                usages = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("linkPrototype"), "IssueLinkPrototype")).countUsages((Entity) getTemplateParameters().get("linkPrototype"));

            }
        };
        addEventHandler(new TemplateEventHandler(getWidget("removeLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                remove();
            }
        }));
        // The "onEdit" parameter must hold a one-argument function. Any other value fails the cast
        // with ClassCastException, and a missing one throws NullPointerException on invoke.
        addEventHandler(new TemplateEventHandler(getWidget("editLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("onEdit")).invoke((Entity) getTemplateParameters().get("linkPrototype"));

            }
        }));
        // Lets remove() run from the "methodCall_remove" event path as well as from a click, with
        // the same effect.
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_remove")) {
            public void handle() {
                remove();
            }
        });
    }

    /**
     * If "odd" is absent or null on entry, it is stored as false, so the map holds a Boolean for
     * it from then on.
     */
    protected void onEnter() {
        if ((getTemplateParameters().get("odd") == null)) {
            getTemplateParameters().put("odd", false);
        }
    }

    /**
     * Writes one tr with five cells: the name (edit link plus optional remove icon), the
     * source-to-target text, the target-to-source text only for directed links, the direction type
     * name, and the usage count.
     */
    protected void renderTemplate(final Map<String, Object> rootObjectMap, final TBuilderContext builderContext) {

        final String __refreshElementId__ = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("type"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype")});
        this.setRefreshElementId(__refreshElementId__);
        // When tryRenderHidden returns true, it has handled this render and no row markup is
        // written.
        if (tryRenderHidden(rootObjectMap, builderContext, __refreshElementId__)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("type"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 carries the entity converted to a string by the typeConvertManager bean, HTML-escaped
        // so it is safe inside the quoted attribute.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"))));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("type"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype")})));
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
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editLink")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // The link text is the prototype's name presentation, escaped before it is appended.
        builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), "IssueLinkPrototype")).getNamePresentation((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // The remove icon appears only when the count is zero and the prototype is not protected
        // from edit. For example, usages 3 gives no icon, usages 0 on a protected prototype gives
        // no icon, and usages 0 on an unprotected one shows it.
        if ((usages == 0) && !(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), "IssueLinkPrototype")).isProtectedFromEdit((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype")))) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeLink"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeLink")})));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The tooltip text comes from the localizer under "IssueLinkType.Remove", with the
            // builder context passed as its single argument.
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType.Remove", new Object[]{builderContext})));
            builderContext.append("\"");
            builderContext.append(" class=\"ring-font-icon ring-font-icon_trash table__actions_icon\"");
            builderContext.append(" href=\"javascript:void(0)\"></a>");
            builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        // Second cell: the source-to-target presentation, escaped.
        builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), "IssueLinkPrototype")).getSourceToTargetPresentation((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"))));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Reads the primitive "directed" property as a Boolean. When it is false, the cell is left
        // empty.
        if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), "directed", Boolean.class, null)) {
            builderContext.append(HtmlStringUtil.html(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"), "IssueLinkPrototype")).getTargetToSourcePresentation((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype"))));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        // Fourth cell: the name of the LinkDirectionType resolved from the entity.
        builderContext.append(HtmlStringUtil.html(LinkDirectionType.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("linkPrototype")).getName()));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"align-center\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Prints the count stored by the before-render handler, so it matches the value used to
        // decide on the remove icon in this same render.
        builderContext.append(HtmlStringUtil.html(Long.valueOf(usages)));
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

    /**
     * Deletes the prototype and flushes the current transient session before queuing any
     * responses, so the deletion is written before the parent is refreshed.
     */
    private void remove() {
        EntityOperations.remove((Entity) getTemplateParameters().get("linkPrototype"));
        DnqUtils.getCurrentTransientSession().flush();
        // Queues a localized info message on this component to confirm the removal.
        Widget.addCommandResponseSafe(IssueLinkType_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(IssueLinkType_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkType_TemplateController.Issue_link_type_removed", new Object[0])));
        // Refreshes the parent rather than this component, because the parent re-renders the rows
        // and this row's entity has just been removed.
        Widget.addCommandResponseSafe(IssueLinkType_HtmlTemplateComponent.this.getParentTemplateComponent(), HtmlTemplate.refresh(IssueLinkType_HtmlTemplateComponent.this.getParentTemplateComponent()));
    }

}
