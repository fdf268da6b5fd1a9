/*
 * Renders a read-only HTML panel showing the permissions of the group passed as template parameter
 * "ug", with one table row per permission listing the roles that grant it and the projects it
 * covers. getPermissions walks the group's groupRoles links and merges them into one
 * PermissionRoleProject per Permission. renderTemplate writes the markup through the
 * TBuilderContext, choosing between a "no permissions" note and the table. The odd flag is shared
 * state: the before-render handler resets it and isOdd toggles it.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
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

public class ViewGroupPermissions_HtmlTemplateComponent extends TemplateComponent {


    /**
     * The constructors differ only in which of action controller and parent they receive, passing
     * null for the other; the two without a template name use "ViewGroupPermissions".
     */
    public ViewGroupPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public ViewGroupPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public ViewGroupPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public ViewGroupPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    public ViewGroupPermissions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "ViewGroupPermissions", templateParameters);
    }

    public ViewGroupPermissions_HtmlTemplateComponent() {
        super(null, null, "ViewGroupPermissions");
    }

    /**
     * Alternation flag kept across one render: set to true before rendering and flipped on every
     * isOdd call.
     */
    private Boolean odd;

    /**
     * Registers the before-render hook, so each render starts with odd reset and the first isOdd
     * call in that render returns false.
     */
    protected void initEventHandlers() {
        beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                odd = true;
            }
        };
    }

    protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // The element id comes from the "id" parameter, falling back to this component's full
        // labeled input name; it is registered as the refresh target before any output.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewGroupPermissions"));
        setRefreshElementId(id);
        // When tryRenderHidden reports true, the panel is left to that call and nothing below is
        // written.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }

        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewGroupPermissions"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id passes through checkId and is HTML-escaped because it lands inside an attribute
        // value.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewGroupPermissions"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<p class=\"note\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewGroupPermissions.This_tab_shows_a_read-only_view_of_group_permissions_A_group_s_permissions_combine_the_permissions_of_all_its_roles", builderContext);
        builderContext.append("</p>");
        builderContext.appendNewLine();
        // getPermissions rebuilds the map from the entity store on every call, so this emptiness
        // test and the row loop below each do a full walk of the group's roles.
        if (!(MapSequence.fromMap(((ViewGroupPermissions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPermissions()).isNotEmpty())) {
            builderContext.appendIndent();
            builderContext.append("<p>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewGroupPermissions.The_group_has_no_permissions", builderContext);
            builderContext.append("</p>");
            builderContext.appendNewLine();
        } else {
            builderContext.appendIndent();
            builderContext.append("<table class=\"table\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<thead>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<th>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewGroupPermissions.Permission", builderContext);
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<th>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewGroupPermissions.Roles", builderContext);
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<th>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewGroupPermissions.Projects", builderContext);
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</thead>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<tbody>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // Rows are the merged map values ordered by the permission's visible name, so the
            // output order does not depend on HashMap iteration order.
            for (final PermissionRoleProject p : Sequence.fromIterable(MapSequence.fromMap(((ViewGroupPermissions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getPermissions()).values()).sort(new ISelector<PermissionRoleProject, Comparable<?>>() {
                public Comparable<?> select(PermissionRoleProject it) {
                    return it.permission.getVisibleName();
                }
            }, true)) {
                builderContext.appendIndent();
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.append(HtmlStringUtil.html(p.permission.getVisibleName()));
                builderContext.append("</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                // Roles are queried as "Role" entities sorted by name; each becomes a link
                // followed by a non-breaking space as separator.
                for(Entity r : QueryOperations.query(p.roles, "Role", new SortByProperty(null, "name", true))) {
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" href=\"");
                    // The EditRole link is keyed by the role name, converted through the
                    // typeConvertManager bean and escaped for the href attribute; "<no role>" is
                    // the fallback passed when the name is absent.
                    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
                    builderContext.append("\">");
                    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                    builderContext.appendIndent();
                    builderContext.append("&nbsp;");
                    builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                // If any group-role behind this permission had no projects, the cell shows only
                // "All Projects" and any projects collected from other group-roles are not listed.
                if (p.allProjects) {
                    builderContext.appendIndent();
                    builderContext.append("<i>");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewGroupPermissions.All_Projects", builderContext);
                    builderContext.append("</i>");
                    builderContext.appendNewLine();
                } else {
                    for(Entity pr : QueryOperations.query(p.projects, "Project", new SortByProperty(null, "name", true))) {
                        builderContext.appendIndent();
                        builderContext.append("<a");
                        builderContext.append(" href=\"");
                        // The project link uses shortName as its key, while the visible label uses
                        // name with IssueFolderImpl.getNullName() as the fallback.
                        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", PrimitiveAssociationSemantics.get(pr, "shortName", String.class, null), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
                        builderContext.append("\">");
                        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(pr, "name", String.class, IssueFolderImpl.getNullName())));
                        builderContext.append("</a>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("&nbsp;");
                        builderContext.appendNewLine();
                    }
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
            }
            builderContext.appendIndent();
            builderContext.append("<tr></tr>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tbody>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</table>");
            builderContext.appendNewLine();
        }
        // Closes the content div and then the outer panel div, matching the two increaseIndent
        // calls made when they were opened.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();

    }

    /**
     * Builds the permission map for the group: for each group-role, every permission of its role
     * gets or creates an entry, adds the role, and either marks the entry all-projects or adds the
     * group-role's projects. Example: group-role A with role R1 granting P1 and P2 on project X,
     * and group-role B with role R2 granting P1 on no projects, gives P1 → roles {R1, R2},
     * projects {X}, allProjects true, and P2 → roles {R1}, projects {X}, allProjects false.
     */
    public Map<Permission, PermissionRoleProject> getPermissions() {
        Map<Permission, PermissionRoleProject> res = MapSequence.fromMap(new HashMap<Permission, PermissionRoleProject>());
        // The "ug" template parameter must hold an Entity, since it is cast directly before its
        // groupRoles are read.
        for (Entity ur : AssociationSemantics.getToMany((Entity) this.getTemplateParameters().get("ug"), "groupRoles")) {
            // Permission values from RoleImpl.fromDeprecated serve as map keys, so one permission
            // reached through several roles merges into a single entry.
            for (Permission p : RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions"))) {
                PermissionRoleProject r = MapSequence.fromMap(res).get(p);
                // Get-or-create: the first time a permission is seen, an empty entry is made for
                // it and stored under it.
                if (r == null) {
                    r = new PermissionRoleProject(p);
                    MapSequence.fromMap(res).put(p, r);
                }
                // The role is added to a set, so a role linked through several group-roles is
                // listed once.
                SetSequence.fromSet(r.roles).addElement(AssociationSemantics.getToOne(ur, "role"));
                // A group-role with no projects grants the role everywhere; allProjects is only
                // ever set to true here and never cleared, so one such group-role decides the
                // entry.
                if (QueryOperations.isEmpty(AssociationSemantics.getToMany(ur, "projects"))) {
                    r.allProjects = true;
                } else {
                    SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(AssociationSemantics.getToMany(ur, "projects")));
                }
            }
        }
        return res;
    }


    /**
     * Flips the flag before returning it, so after the before-render reset successive calls return
     * false, true, false and so on.
     */
    public Boolean isOdd() {
        odd = !odd;
        return odd;
    }

}
