/*
 * Renders the entries in template parameter "roles" as HTML. When there are none it writes a
 * localized note; otherwise it writes a table with one row per entry, giving the role name linked
 * to the EditRole template, its projects and, when "editable" is true, Edit and Unassign action
 * links. onEnter fills in "editable" so that it is not null where renderTemplate unboxes it. For
 * rows with projects, renderTemplate and doBuildComponentTree both create or reuse a ProjectUsages
 * child under the same derived name, so the component tree and the output agree. The field _odd0
 * is shared between the before-render handler and isOdd.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserRole_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Alternation state for isOdd. The before-render handler sets it to true, so the first isOdd
     * call of each render returns false, the second true, and so on.
     */
    private boolean _odd0 = false;

    public UserRole_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public UserRole_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public UserRole_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public UserRole_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public UserRole_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "UserRole", templateParameters);
    }

    public UserRole_HtmlTemplateComponent() {
        super(null, null, "UserRole");
    }

    @Override
    protected void initEventHandlers() {
        // Installed as the before-render handler. Resetting _odd0 here means the alternation
        // starts afresh each render, whatever an earlier render left behind.
        beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                _odd0 = true;
            }
        };
    }

    @Override
    protected void onEnter() {
        // Defaults "editable" to false when the caller passed none. renderTemplate casts this
        // value to Boolean and unboxes it in three places, which would throw a
        // NullPointerException on null. An explicit true or false from the caller is kept.
        if (getTemplateParameters().get("editable") == null) {
            getTemplateParameters().put("editable", false);
        }
    }

    @Override
    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // An empty "roles" iterable gives only a localized note paragraph, so no table or header
        // row is written.
        if (QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("roles"))) {
            builderContext.appendIndent();
            builderContext.append("<p class=\"note\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole.No_roles_assigned", builderContext);

            builderContext.append("</p>");
            builderContext.appendNewLine();
        } else {
            // Every increaseIndent below is matched by a decreaseIndent before the closing tag of
            // the same element, so the table ends at the indent level it started from. Any added
            // markup must keep that pairing.
            builderContext.appendIndent();
            builderContext.append("<table class=\"table\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<th>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole.Role_{count_total_assigned}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                    builderContext.append("<span class=\"lightText\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole._{0}_total_assigned", builderContext, QueryOperations.getSize((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("roles")));

                    builderContext.append("</span>");
                }
            });

            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<th>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole.Projects", builderContext);

            builderContext.append("</th>");
            builderContext.appendNewLine();
            // With "editable" true, the header gains one Operation cell spanning two columns,
            // which sits over the separate Edit and Unassign cells each row adds under the same
            // condition. With false, the table has just the Role and Projects columns.
            if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
                builderContext.appendIndent();
                builderContext.append("<th colspan=\"2\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole.Operation", builderContext);

                builderContext.append("</th>");
                builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
            // One row per entry in "roles". Each entry ur is an entity whose "role" link supplies
            // the name and whose "projects" link supplies the projects cell.
            for (Entity ur : (Iterable<Entity>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("roles")) {
                builderContext.appendIndent();
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                // Links to the EditRole template with the role name, converted through
                // typeConvertManager, as the "name" query parameter. "<no role>" is the default
                // value passed for the name, and the whole URI is HTML-escaped before it goes into
                // the attribute.
                builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));

                builderContext.append("\">");
                // The same name, HTML-escaped, is the link text.
                builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>")));
                builderContext.append("</a>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                // An entry with no linked projects is shown as applying to all projects, and no
                // child component is created for it. doBuildComponentTree skips the same entries.
                if (QueryOperations.isEmpty(AssociationSemantics.getToMany(ur, "projects"))) {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole.All_projects", builderContext);
                } else {
                    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                    childTemplateParameters.put("projects", AssociationSemantics.getToMany(ur, "projects"));
                    childTemplateParameters.put("defaultTab", "Main");

                    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    TemplateComponent childTemplateComponent = null;
                    if (currentTemplateComponent != null) {
                        // The child name is derived from "pu" and the row entity, so each row gets
                        // its own name and the same row maps to the same name on the next render.
                        String childTemplateName = ParameterUtil.getParameterString("pu", new Object[]{ur});
                        // A child found under that name is reused, with only its parameters
                        // replaced, instead of a new component being constructed.
                        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

                        if (childTemplateComponent == null) {
                            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                        } else {
                            childTemplateComponent.setTemplateParameters(childTemplateParameters);
                        }
                    } else {
                        // Without a current component there is no parent to attach to, so a
                        // detached child is built from the parameters alone.
                        childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                    }
                    // The reference name and call parameter tie the child to "pu" and to this
                    // row's entity.
                    childTemplateComponent.setRefName("pu");
                    childTemplateComponent.setCallParam(ur);

                    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
                    if (parentTemplateComponent != null) {
                        // Attaches the child to the current component under the child's own
                        // template name before it is built into the output.
                        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                    }

                    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
                if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
                    builderContext.appendIndent();
                    builderContext.append("<td>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    // cn carries this component's reference path for the editRole action, and p0
                    // carries the row entity converted to a string. Together they identify both
                    // the action and the row it applies to.
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editRole"));
                    builderContext.append("\"");
                    builderContext.append(" p0=\"");
                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ur)));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    // checkId gets the labeled input name plus the row entity, so each row's Edit
                    // link gets an id of its own.
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRole"), ur})));
                    builderContext.append("\"");
                    builderContext.append(" href=\"javascript:void(0)\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole.Edit", builderContext);
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                }
                if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
                    builderContext.appendIndent();
                    builderContext.append("<td>");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unassignRole"));
                    builderContext.append("\"");
                    builderContext.append(" p0=\"");
                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(ur)));
                    builderContext.append("\"");
                    // Unassign passes the role name as a second argument p1, and the same name
                    // joins the entity among the id inputs.
                    builderContext.append(" p1=\"");
                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>"))));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unassignRole"), ur, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ur, "role"), "name", String.class, "<no role>")})));
                    builderContext.append("\"");
                    builderContext.append(" href=\"javascript:void(0)\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserRole.Unassign", builderContext);
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                }
                // Closes the row at the indent level it was opened at, after two cells when
                // "editable" is false or four when it is true.
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
            }

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
        }
    }

    @Override
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // Builds the child components without writing markup. It walks the same entries in the
        // same order as renderTemplate and uses the same "pu" names and parameters, so the tree
        // matches what rendering produces.
        if (!QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("roles"))) {
            for (Entity ur : (Iterable<Entity>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("roles")) {
                // Entries without projects get no child, matching the all-projects text that
                // renderTemplate writes for them.
                if (QueryOperations.isEmpty(AssociationSemantics.getToMany(ur, "projects")))
                    continue;

                Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                childTemplateParameters.put("projects", AssociationSemantics.getToMany(ur, "projects"));
                childTemplateParameters.put("defaultTab", "Main");

                TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
                TemplateComponent childTemplateComponent = null;
                if (currentTemplateComponent != null) {
                    String childTemplateName = ParameterUtil.getParameterString("pu", new Object[]{ur});
                    childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);

                    // Reuse versus creation follows the same rule as in renderTemplate, and the
                    // child is then attached to the current component.
                    if (childTemplateComponent != null) {
                        childTemplateComponent.setTemplateParameters(childTemplateParameters);
                    } else {
                        childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                    }

                    currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                } else {
                    // With no current component, the child is created detached through the
                    // constructor that takes only the parameters.
                    childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
                }

                // Recurses so the child builds its own children in turn.
                TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
            }
        }
    }

    /**
     * Flips _odd0 and returns the new value, giving false, true, false and so on from the start of
     * each render. Every call changes the state, so calling it twice for one row shifts the
     * pattern for all later rows.
     */
    public boolean isOdd() {
        _odd0 = !(_odd0);
        return _odd0;
    }
}
