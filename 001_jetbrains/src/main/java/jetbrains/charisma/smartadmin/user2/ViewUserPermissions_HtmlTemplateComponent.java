/*
 * Renders a read-only panel listing a user's effective permissions, where the user is the entity
 * in template parameter "u". Before each render, getPermissions merges the permissions of the
 * user's own role assignments with those of every role of every group the user belongs to. The
 * result is a map keyed by permission, and each entry gathers groups, roles, projects and an
 * all-projects flag. renderTemplate reads that map back through the current template component and
 * writes one table row per permission, with links to the group, role and project edit pages. When
 * "u" is the guest user, it also warns about edit permissions and highlights them.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ViewUserPermissions_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Row-parity flag; it is reset to true before each render and flipped by every isOdd call.
	 */
	private Boolean odd;
	/**
	 * Merged permissions of the user, rebuilt before each render; renderTemplate reaches it by
	 * casting the current template component, so this component must be current while rendering.
	 */
	private Map<Permission, PermissionGroupRoleProject> permissions;
	public ViewUserPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	public ViewUserPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	public ViewUserPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, null, templateName, templateParameters);
	}

	public ViewUserPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	public ViewUserPermissions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		super(null, null, "ViewUserPermissions", templateParameters);
	}

	public ViewUserPermissions_HtmlTemplateComponent() {
		super(null, null, "ViewUserPermissions");
	}

	/**
	 * The handler runs before rendering and recomputes the map each time, so a re-render never
	 * shows permissions from an earlier request.
	 */
	protected void initEventHandlers() {
		this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
			public void invoke(TBuilderContext builderContext) {
				ViewUserPermissions_HtmlTemplateComponent.this.odd = true;
				ViewUserPermissions_HtmlTemplateComponent.this.permissions = ViewUserPermissions_HtmlTemplateComponent.this.getPermissions();
			}
		};
	}

	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		// The element id is derived from the labeled input name "viewUserPermissions" and is also
		// registered as the refresh target; if tryRenderHidden handles the render, nothing else is
		// written.
		String id = ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewUserPermissions")});
		this.setRefreshElementId(id);
		if (tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}
		// Indentation is tracked through increaseIndent and decreaseIndent; each increase below is
		// matched by a decrease before the matching closing tag, so both outer divs end at the
		// starting level.
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewUserPermissions"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		// checkId is given the same key and argument used to compute id above, and its result is
		// HTML-escaped before it goes into the attribute.
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewUserPermissions")})));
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
		((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.This_tab_shows_a_read-only_view_of_user_permissions_A_user_s_permissions_combine_the_permissions_of_all_its_groups/roles", builderContext, new Object[0]);
		builderContext.append("</p>");
		builderContext.appendNewLine();
		// The guest warning appears only when "u" equals the guest user and at least one collected
		// permission's operation is an edit operation; a guest with only read permissions gets no
		// warning.
		if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), ((UserService)ServiceLocator.getBean("userService")).getGuest()) && Sequence.fromIterable(MapSequence.fromMap(((ViewUserPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).permissions).values()).where(new IWhereFilter<PermissionGroupRoleProject>() {
			public boolean accept(PermissionGroupRoleProject it) {
				return it.permission.getOperation().isEditOperation();
			}
		}).isNotEmpty()) {
			builderContext.appendIndent();
			builderContext.append("<p class=\"note\">");
			builderContext.appendNewLine();
			builderContext.increaseIndent();
			builderContext.appendIndent();
			((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.Current_user_is_{guest}_It_has_edit_permissions_see_highlighted_items_below", builderContext, new Object[] {new _FunctionTypes._void_P1_E0<TBuilderContext>() {
				public void invoke(TBuilderContext it) {
					it.append("<span class=\"bold\">");
					((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.guest", it, new Object[0]);
					it.append("</span>");
				}
			}});
			builderContext.appendNewLine();
			builderContext.decreaseIndent();
			builderContext.appendIndent();
			builderContext.append("</p>");
			builderContext.appendNewLine();
		}
		// An empty map produces a single "no permissions" paragraph instead of the table.
		if (MapSequence.fromMap(((ViewUserPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).permissions).isNotEmpty()) {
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
			((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.Permission", builderContext, new Object[0]);
			builderContext.append("</th>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<th>");
			((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.Groups", builderContext, new Object[0]);
			builderContext.append("</th>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<th>");
			((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.Roles", builderContext, new Object[0]);
			builderContext.append("</th>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<th>");
			((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.Projects", builderContext, new Object[0]);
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
			// Rows are sorted ascending by the permission's persistent class, with ties broken by
			// operation ordinal; for example, two permissions on the same class with ordinals 2
			// and 0 print the ordinal-0 row first.
			for (PermissionGroupRoleProject p : Sequence.fromIterable(MapSequence.fromMap(((ViewUserPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).permissions).values()).sort(new ISelector<PermissionGroupRoleProject, Comparable<?>>() {
				public Comparable<?> select(PermissionGroupRoleProject it) {
					return it.permission.getPersistentClass();
				}
			}, true).alsoSort(new ISelector<PermissionGroupRoleProject, Comparable<?>>() {
				public Comparable<?> select(PermissionGroupRoleProject it) {
					return it.permission.getOperation().getOrdinal();
				}
			}, true)) {
				builderContext.appendIndent();
				builderContext.append("<tr>");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				// The guest check is repeated per row, so only edit-operation rows for the guest
				// get the highlighted cell with a localized tooltip; every other row gets a plain
				// cell.
				if (EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), ((UserService)ServiceLocator.getBean("userService")).getGuest()) && p.permission.getOperation().isEditOperation()) {
					builderContext.appendIndent();
					builderContext.append("<td class=\"highlighted\" title=\"");
					builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Edit_operation_for_guest_user", new Object[] {builderContext})));
					builderContext.append("\">");
					builderContext.append(HtmlStringUtil.html(p.permission.getVisibleName()));
					builderContext.append("</td>");
					builderContext.appendNewLine();
				} else {
					builderContext.appendIndent();
					builderContext.append("<td>");
					builderContext.append(HtmlStringUtil.html(p.permission.getVisibleName()));
					builderContext.append("</td>");
					builderContext.appendNewLine();
				}
				builderContext.appendIndent();
				builderContext.append("<td>");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				// An entry has no groups only when it came solely from the user's own role
				// assignments, because the group pass always records its group; such rows read
				// "Own role".
				if (QueryOperations.isEmpty(p.groups)) {
					((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.Own_role", builderContext, new Object[0]);
				} else {
					// Groups are listed by name; a missing name falls back to the localized
					// all-users group name, for both the link parameter and the visible text.
					for (Entity g : QueryOperations.query(p.groups, "UserGroup", new SortByProperty(null, "name", true))) {
						builderContext.appendIndent();
						builderContext.append("<a");
						builderContext.append(" href=\"");
						builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[] {new QueryParameter("name", PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
						builderContext.append("\">");
						builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(g, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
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
				builderContext.appendIndent();
				builderContext.append("<td>");
				builderContext.appendNewLine();
				builderContext.increaseIndent();
				// The roles cell is never replaced by a label, because both passes in
				// getPermissions add the role for every permission they record; a role without a
				// name is shown and linked as "<no role>".
				for (Entity r : QueryOperations.query(p.roles, "Role", new SortByProperty(null, "name", true))) {
					builderContext.appendIndent();
					builderContext.append("<a");
					builderContext.append(" href=\"");
					builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter[] {new QueryParameter("name", PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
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
				// Once any contributing role assignment had no projects, "All Projects" is printed
				// and the collected project set is ignored for that row.
				if (p.allProjects) {
					builderContext.appendIndent();
					builderContext.append("<i>");
					((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.All_Projects", builderContext, new Object[0]);
					builderContext.append("</i>");
					builderContext.appendNewLine();
				} else {
					for (Entity pr : QueryOperations.query(p.projects, "Project", new SortByProperty(null, "name", true))) {
						builderContext.appendIndent();
						builderContext.append("<a");
						builderContext.append(" href=\"");
						// Project links are keyed by shortName, while the link text uses name with
						// IssueFolderImpl's null-name fallback.
						builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[] {new QueryParameter("shortName", PrimitiveAssociationSemantics.get(pr, "shortName", String.class, null), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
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
		} else {
			builderContext.appendIndent();
			builderContext.append("<p>");
			((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ViewUserPermissions.The_user_has_no_permissions", builderContext, new Object[0]);
			builderContext.append("</p>");
			builderContext.appendNewLine();
		}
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
	 * The map is keyed by Permission, so the same permission from several sources merges into one
	 * entry. For example, if it comes from a direct role on project A and from group G's role on
	 * project B, one entry holds G, both roles, and projects A and B.
	 */
	public Map<Permission, PermissionGroupRoleProject> getPermissions() {
		Map<Permission, PermissionGroupRoleProject> res = MapSequence.fromMap(new HashMap<Permission, PermissionGroupRoleProject>());
		// The first pass covers the user's own role assignments; it adds roles and projects but
		// never groups.
		for (Entity ur : Sequence.fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany((Entity)this.getTemplateParameters().get("u"), "userRoles")))) {
			for (Permission p : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions")))) {
				// The entry is created on the first sighting of a permission and reused
				// afterwards, which is what merges sources.
				PermissionGroupRoleProject r = MapSequence.fromMap(res).get(p);
				if (r == null) {
					r = new PermissionGroupRoleProject(p);
					MapSequence.fromMap(res).put(p, r);
				}
				SetSequence.fromSet(r.roles).addElement(AssociationSemantics.getToOne(ur, "role"));
				// A role assignment with no projects counts as covering all projects; the flag is
				// never cleared once set, even if later assignments list specific projects.
				if (QueryOperations.isEmpty(AssociationSemantics.getToMany(ur, "projects"))) {
					r.allProjects = true;
				} else {
					SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany(ur, "projects"))));
				}
			}
		}
		// The second pass walks the groups returned by UserImpl.getUserGroups for "u", then each
		// group's group roles, using the same merge rules plus recording the group.
		for (Entity g : Sequence.fromIterable(((Iterable<Entity>)((UserImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("u"), "User")).getUserGroups((Entity)this.getTemplateParameters().get("u"))))) {
			for (Entity ur : Sequence.fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany(g, "groupRoles")))) {
				for (Permission p : Sequence.fromIterable(RoleImpl.fromDeprecated(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions")))) {
					PermissionGroupRoleProject r = MapSequence.fromMap(res).get(p);
					if (r == null) {
						r = new PermissionGroupRoleProject(p);
						MapSequence.fromMap(res).put(p, r);
					}
					SetSequence.fromSet(r.groups).addElement(g);
					SetSequence.fromSet(r.roles).addElement(AssociationSemantics.getToOne(ur, "role"));
					if (QueryOperations.isEmpty(AssociationSemantics.getToMany(ur, "projects"))) {
						r.allProjects = true;
					} else {
						SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany(ur, "projects"))));
					}
				}
			}
		}
		// The result can be empty, for example for a user with no role assignments whose groups
		// grant nothing, and renderTemplate then shows the no-permissions paragraph.
		return res;
	}

	/**
	 * Flips the flag and returns the new value; after the before-render reset to true, successive
	 * calls return false, true, false, and so on.
	 */
	public Boolean isOdd() {
		return odd = !odd;
	}
}
