/*
 * Builds the HTML for one role-editing panel by appending markup, piece by piece, to the shared
 * TBuilderContext, with every nested element opened by increaseIndent and closed by a matching
 * decreaseIndent. The role entity is read from this component's template parameter "r". Its name
 * and description are written into form fields through BoundValue objects whose ValuePopulator
 * callbacks later write submitted values back onto the same entity. Child components for the
 * breadcrumb and for each permission row are fetched or created, named, registered with the
 * current component and then built into the same context, so their output lands inline at the
 * point where they are built.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Map;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/*
 * Renders the role edit form: the role name and description fields, the
 * permission lists, and the save, clear and cancel buttons.
 */
public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {
	/**
	 * Renders the whole panel in one pass, top to bottom: breadcrumb title, name and description
	 * fields, two permission columns, then the button row. It has no return value; everything goes
	 * into builderContext, and the increase and decrease indent calls balance out, fourteen of
	 * each, so the context ends at the indent level it started at. Template parameter "r" must
	 * hold an Entity for the field reads. For the save button's label it must also be a
	 * TransientEntity, or the cast there throws.
	 */
	@Override
	protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
		// The panel's DOM id comes from the labeled input name "editRolePanel" of the current
		// component, wrapped by ParameterUtil together with the "id" key. The same id is used for
		// the refresh target and for the hidden-render check below.
		String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel")});
		// The panel's id is registered as the element to refresh before any output is written.
		// That holds even when the hidden-render branch below returns early.
		setRefreshElementId(id);
		// When tryRenderHidden reports true it has dealt with this component itself, and the
		// method stops. Nothing below is appended then: no breadcrumb, no fields, no permission
		// children, no buttons.
		if (tryRenderHidden(rootMap, builderContext, id)) {
			return;
		}
		// The outer panel div is opened with four pieces: a cn attribute holding the component's
		// reference path, any template-parameter attributes, the checked id and the jt-panel
		// class. Every later block nests inside this div until the final closing tag.
		builderContext.appendIndent();
		builderContext.append("<div");
		builderContext.append(" cn=\"");
		// The cn attribute carries the component reference path for "editRolePanel". Each named
		// element below (label, input, textarea, buttons) gets its own cn from getRefPath with its
		// own name.
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editRolePanel"));
		builderContext.append("\"");
		// HtmlComponentUtil adds attributes derived from the template parameters straight into the
		// open tag. That is why it is called after cn and before id, while the tag is still
		// unclosed.
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		// The id is built by checkId on the full labeled input name and passed through
		// HtmlStringUtil.html before it lands inside the quoted attribute. The label and both
		// fields below build their ids the same way.
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRolePanel"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-panel\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		// Indentation is tracked by hand: each increaseIndent here must be paired with a
		// decreaseIndent before the matching closing tag. Otherwise later lines, including
		// children's output, would be shifted.
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-panel-title\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// A fresh parameter map is built for the breadcrumb child. Its only key is "nav", which
		// holds the trail entries.
		Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
		// The nav list holds two String arrays. The first is a label plus the URI of the "Roles"
		// template with an empty second argument. The second holds only the role's name, read from
		// entity "r", with "<no role>" passed as the default argument. So a role named Developers
		// gives {"Roles", uri} followed by {"Developers"}, a one-element entry with no URI.
		childTemplateParameters.put("nav", ListSequence.<String[]>fromListAndArray(new ArrayList<String[]>(), new String[][]{{"Roles", UrlUtil.getHtmlTemplateUri("Roles", "")}, {(String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>")}}));
		// The current component is read again here because the child's construction depends on
		// whether a parent exists. Every child built below repeats this check.
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent;
		// With a parent present, the child is kept under the fixed name "AdminBreadcrumb". There
		// is only one breadcrumb per panel, so no index is added to its name.
		if (currentTemplateComponent != null) {
			String childTemplateName = "AdminBreadcrumb";
			// The context is asked for an existing child under this name. When one comes back, it
			// is reused and just receives the new parameter map. When none comes back, a new one
			// is built with the parent, the name and the parameters.
			childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent == null) {
				childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
			} else {
				childTemplateComponent.setTemplateParameters(childTemplateParameters);
			}
		} else {
			// Without a current component, the breadcrumb is built with the no-argument
			// constructor and gets its parameters through the setter. No parent or child name is
			// supplied on this path.
			childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent();
			childTemplateComponent.setTemplateParameters(childTemplateParameters);
		}
		// The ref name "AdminBreadcrumb" is set on both paths, whether the child was reused, newly
		// parented or built without a parent.
		childTemplateComponent.setRefName("AdminBreadcrumb");
		TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent1 != null) {
			// The child is registered under its own getTemplateName, not the literal name, and
			// only when a current component exists. A parentless child is still built below, but
			// nothing records it.
			currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
		}
		// The child's markup is written into this same builderContext at the current position and
		// indent, inside the jt-panel-title div. That is why the newline and indent decrease
		// follow rather than precede it.
		TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The north block holds the two stacked field pairs, name and then description. It stays
		// open until both pairs are closed further down.
		builderContext.append("<div class=\"jt-bl-north\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// Only the name pair carries the jt-fieldset-required class. The description pair below
		// uses the same two classes without it.
		builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleNameLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleNameLabel"))));
		builderContext.append("\"");
		// The label's for attribute is built from the labeled input name of "roleName", wrapped
		// with the "id" key by ParameterUtil. That is the same form used for the panel id at the
		// top. The result is written without the html() wrapping that the id attributes get.
		builderContext.append(" for=\"");
		builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName")}));
		builderContext.append("\">Name</label>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The text input's name attribute is the full labeled input name of "roleName", passed
		// through ParameterUtil and html(). That same string is handed to registerInputValue below
		// as the request parameter to read on submit.
		builderContext.append("<input");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleName"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(" style=\"width: 40%\"");
		// The value attribute is left open here and closed by the separate "\"/>" append after the
		// registered value is written.
		builderContext.append(" type=\"text\" value=\"");
		// registerInputValue receives three things: a BoundValue holding the role's current name
		// (default "<no role>"), a populator, and the parameter name. The string it returns is
		// html-wrapped and written as the input's value. So the value shown and the value written
		// back on submit are tied to the same BoundValue.
		builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", String.class, "<no role>"), new ValuePopulator() {
			// The populator runs with its own builderContext argument, a provider that shadows the
			// outer one. So "r" is looked up again from that provider's current component, not
			// captured from this render.
			public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
				// The raw BoundValue is cast to BoundValue<String>. The getParameterValue call
				// below relies on the value being created as a String BoundValue above.
				BoundValue<String> __bv = (BoundValue<String>) _bv;
				// The submitted parameter is read as a String and stored into the entity's "name"
				// field. The entity is taken from template parameter "r", as in the read above.
				PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "name", (String) __bv.<String>getParameterValue(String.class), String.class);
				// A field binding is recorded from the entity's id and the field name "name". This
				// ties the bound value to that exact entity field, and it happens after the set
				// call, on every populate.
				__bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")).getId(), "name"));
			}
		}), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleName")), false)));
		builderContext.append("\"/>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<label");
		builderContext.append(" cn=\"");
		// The description label follows the name label's pattern, using "roleDescrLabel" for its
		// cn and id and "roleDescr" for its for attribute.
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleDescrLabel"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescrLabel"))));
		builderContext.append("\"");
		builderContext.append(" for=\"");
		builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr")}));
		builderContext.append("\">Description</label>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The description uses a textarea, so its current value goes between the tags rather than
		// into a value attribute. The opening tag is closed with ">" before the registered value
		// is written.
		builderContext.append("<textarea");
		builderContext.append(" name=\"");
		builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"))));
		builderContext.append("\"");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("roleDescr"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-input\"");
		builderContext.append(" style=\"width: 40%;height: 4em\"");
		builderContext.append(">");
		// The description is read with getBlobAsString, not the plain get used for the name, and
		// no default value is passed. Whatever it returns becomes the BoundValue and, after
		// html(), the textarea body.
		builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(PrimitiveAssociationSemantics.getBlobAsString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "description"), new ValuePopulator() {
			public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
				BoundValue<String> __bv = (BoundValue<String>) _bv;
				// On submit the String parameter is written back with setBlob, mirroring the blob
				// read above. The name field is the one that goes through set with a String.class
				// argument.
				PrimitiveAssociationSemantics.setBlob((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"), "description", (String) __bv.<String>getParameterValue(String.class));
				// As with the name, a field binding on the entity id and "description" is added
				// after the value is stored.
				__bv.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")).getId(), "description"));
			}
		}), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("roleDescr")), false)));
		builderContext.append("</textarea>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		// Two decreases close the description pair and then the north block. This returns the
		// indent to one level inside the panel before the column wrapper opens.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The wrapper holds two columns side by side. The west one is 49% wide with a 2% right
		// margin and the center one is 49%, so the three add up to exactly 100% of the wrapper.
		builderContext.append("<div class=\"jt-bl-wrapper\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-bl-west\" style=\"width: 49%;margin-right: 2%\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-wrapper\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// The left column lists the common permissions in a borderless, transparent fieldset. Each
		// of the rows inside is a separate Permission child component, not inline markup.
		builderContext.append("<h5 class=\"jt-fieldset-title\">Common Permissions</h5>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<fieldset class=\"jt-fieldset\"");
		builderContext.append(" style=\"border: 0;background-color: transparent\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		// After this increase the indent stands five levels above the panel's starting level:
		// panel, wrapper, west column, fieldset wrapper and fieldset. Every permission child in
		// this column is built at that depth.
		builderContext.increaseIndent();
		// Each permission row gets three parameters: the "description" text shown to the user, the
		// PermissionImpl constant under "p" and the role entity under "r". Every row passes the
		// same "r", read again from the current component.
		Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
		childTemplateParameters1.put("description", "View issues");
		childTemplateParameters1.put("p", PermissionImpl.READ_ISSUE);
		childTemplateParameters1.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent1;
		if (currentTemplateComponent2 != null) {
			// The child name is built from the base "Permission" and an index, here 0. Rows in
			// this column use indices 0 through 20 and rows in the next column 21 through 41, so
			// each of the 42 rows is looked up under its own index.
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(0)});
			// Because lookup is by this indexed name, reordering rows or changing an index changes
			// which existing child a row reuses. A row could then pick up another row's component.
			childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent1 == null) {
				childTemplateComponent1 = new Permission_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
			} else {
				childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
			}
		} else {
			childTemplateComponent1 = new Permission_HtmlTemplateComponent();
			childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
		}
		// Every row shares the ref name "Permission". Rows are told apart by the indexed child
		// name and the call parameter, not by the ref name.
		childTemplateComponent1.setRefName("Permission");
		// setCallParam gets the same integer used in the child name. Keeping the two equal is a
		// rule each row in this method follows, from 0 through 41.
		childTemplateComponent1.setCallParam(0);
		TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent3 != null) {
			// Registration uses the child's getTemplateName, so the key is whatever name the child
			// reports. That key is the indexed name on the parented path.
			currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
		}
		// The row's markup is appended inside the open fieldset, straight after the previous row's
		// output. The row order in this method is therefore the order on the page.
		TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
		// Row 1 follows the same create-or-reuse, name, register and build sequence as row 0, with
		// PRIVATE_READ_ISSUE and index 1.
		Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
		childTemplateParameters2.put("description", "Read issue private fields (read private custom fields)");
		childTemplateParameters2.put("p", PermissionImpl.PRIVATE_READ_ISSUE);
		childTemplateParameters2.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent2;
		if (currentTemplateComponent4 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(1)});
			childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent2 == null) {
				childTemplateComponent2 = new Permission_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
			} else {
				childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
			}
		} else {
			childTemplateComponent2 = new Permission_HtmlTemplateComponent();
			childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
		}
		childTemplateComponent2.setRefName("Permission");
		childTemplateComponent2.setCallParam(1);
		TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent5 != null) {
			currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
		// Row 2, index 2, is issue creation. It keeps the shared "r" so every checkbox row edits
		// the same role.
		Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
		childTemplateParameters3.put("description", "Create new issue");
		childTemplateParameters3.put("p", PermissionImpl.CREATE_ISSUE);
		childTemplateParameters3.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent3;
		if (currentTemplateComponent6 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(2)});
			childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent3 == null) {
				childTemplateComponent3 = new Permission_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
			} else {
				childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
			}
		} else {
			childTemplateComponent3 = new Permission_HtmlTemplateComponent();
			childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
		}
		childTemplateComponent3.setRefName("Permission");
		childTemplateComponent3.setCallParam(2);
		TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent7 != null) {
			currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
		// Row 3, index 3, covers UPDATE_ISSUE. Its description names the issue fields this
		// permission controls as shown to the user.
		Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
		childTemplateParameters4.put("description", "Update issues type, subsystem and affected versions");
		childTemplateParameters4.put("p", PermissionImpl.UPDATE_ISSUE);
		childTemplateParameters4.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent4;
		if (currentTemplateComponent8 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(3)});
			childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent4 == null) {
				childTemplateComponent4 = new Permission_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);
			} else {
				childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
			}
		} else {
			childTemplateComponent4 = new Permission_HtmlTemplateComponent();
			childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
		}
		childTemplateComponent4.setRefName("Permission");
		childTemplateComponent4.setCallParam(3);
		TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent9 != null) {
			currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
		// Row 4, index 4, uses PRIVATE_UPDATE_ISSUE. It is paired in the column with the
		// UPDATE_ISSUE row just above.
		Map<String, Object> childTemplateParameters5 = new StringHashMap<Object>();
		childTemplateParameters5.put("description", "Assign issues to user, set priority, state, fixed build and versions");
		childTemplateParameters5.put("p", PermissionImpl.PRIVATE_UPDATE_ISSUE);
		childTemplateParameters5.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent5;
		if (currentTemplateComponent10 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(4)});
			childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent5 == null) {
				childTemplateComponent5 = new Permission_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);
			} else {
				childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
			}
		} else {
			childTemplateComponent5 = new Permission_HtmlTemplateComponent();
			childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
		}
		childTemplateComponent5.setRefName("Permission");
		childTemplateComponent5.setCallParam(4);
		TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent11 != null) {
			currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
		// Row 5, index 5, is LINK_ISSUE.
		Map<String, Object> childTemplateParameters6 = new StringHashMap<Object>();
		childTemplateParameters6.put("description", "Set relationships between issues");
		childTemplateParameters6.put("p", PermissionImpl.LINK_ISSUE);
		childTemplateParameters6.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent6;
		if (currentTemplateComponent12 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(5)});
			childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent6 == null) {
				childTemplateComponent6 = new Permission_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);
			} else {
				childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
			}
		} else {
			childTemplateComponent6 = new Permission_HtmlTemplateComponent();
			childTemplateComponent6.setTemplateParameters(childTemplateParameters6);
		}
		childTemplateComponent6.setRefName("Permission");
		childTemplateComponent6.setCallParam(5);
		TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent13 != null) {
			currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
		// Rows 6 and 7, indices 6 and 7, cover the voters and watchers lists. Their descriptions
		// say both lists appear in the full issue view.
		Map<String, Object> childTemplateParameters7 = new StringHashMap<Object>();
		childTemplateParameters7.put("description", "View the list of users who have voted for an issue (available in full issue view)");
		childTemplateParameters7.put("p", PermissionImpl.VIEW_VOTERS);
		childTemplateParameters7.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent7;
		if (currentTemplateComponent14 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(6)});
			childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent7 == null) {
				childTemplateComponent7 = new Permission_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);
			} else {
				childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
			}
		} else {
			childTemplateComponent7 = new Permission_HtmlTemplateComponent();
			childTemplateComponent7.setTemplateParameters(childTemplateParameters7);
		}
		childTemplateComponent7.setRefName("Permission");
		childTemplateComponent7.setCallParam(6);
		TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent15 != null) {
			currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
		Map<String, Object> childTemplateParameters8 = new StringHashMap<Object>();
		childTemplateParameters8.put("description", "View the list of users who are watching an issue (available in full issue view)");
		childTemplateParameters8.put("p", PermissionImpl.VIEW_WATCHERS);
		childTemplateParameters8.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent8;
		if (currentTemplateComponent16 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(7)});
			childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent8 == null) {
				childTemplateComponent8 = new Permission_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);
			} else {
				childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
			}
		} else {
			childTemplateComponent8 = new Permission_HtmlTemplateComponent();
			childTemplateComponent8.setTemplateParameters(childTemplateParameters8);
		}
		childTemplateComponent8.setRefName("Permission");
		childTemplateComponent8.setCallParam(7);
		TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent17 != null) {
			currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
		// Row 8, index 8, is DELETE_ISSUE, the last of the issue-level rows before the attachment
		// rows.
		Map<String, Object> childTemplateParameters9 = new StringHashMap<Object>();
		childTemplateParameters9.put("description", "Delete issues");
		childTemplateParameters9.put("p", PermissionImpl.DELETE_ISSUE);
		childTemplateParameters9.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent9;
		if (currentTemplateComponent18 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(8)});
			childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent9 == null) {
				childTemplateComponent9 = new Permission_HtmlTemplateComponent(currentTemplateComponent18, childTemplateName, childTemplateParameters9);
			} else {
				childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
			}
		} else {
			childTemplateComponent9 = new Permission_HtmlTemplateComponent();
			childTemplateComponent9.setTemplateParameters(childTemplateParameters9);
		}
		childTemplateComponent9.setRefName("Permission");
		childTemplateComponent9.setCallParam(8);
		TemplateComponent currentTemplateComponent19 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent19 != null) {
			currentTemplateComponent19.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
		// Rows 9 and 10, indices 9 and 10, handle attachments: UPDATE_ATTACHMENT_ISSUE and then
		// DELETE_ATTACHMENT_ISSUE.
		Map<String, Object> childTemplateParameters10 = new StringHashMap<Object>();
		childTemplateParameters10.put("description", "Attach files or screenshots to issues and modify attachment visibility");
		childTemplateParameters10.put("p", PermissionImpl.UPDATE_ATTACHMENT_ISSUE);
		childTemplateParameters10.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent20 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent10;
		if (currentTemplateComponent20 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(9)});
			childTemplateComponent10 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent10 == null) {
				childTemplateComponent10 = new Permission_HtmlTemplateComponent(currentTemplateComponent20, childTemplateName, childTemplateParameters10);
			} else {
				childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
			}
		} else {
			childTemplateComponent10 = new Permission_HtmlTemplateComponent();
			childTemplateComponent10.setTemplateParameters(childTemplateParameters10);
		}
		childTemplateComponent10.setRefName("Permission");
		childTemplateComponent10.setCallParam(9);
		TemplateComponent currentTemplateComponent21 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent21 != null) {
			currentTemplateComponent21.addChildTemplateComponent(childTemplateComponent10.getTemplateName(), childTemplateComponent10);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent10, builderContext);
		Map<String, Object> childTemplateParameters11 = new StringHashMap<Object>();
		childTemplateParameters11.put("description", "\tDelete files attached to issues");
		childTemplateParameters11.put("p", PermissionImpl.DELETE_ATTACHMENT_ISSUE);
		childTemplateParameters11.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent22 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent11;
		if (currentTemplateComponent22 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(10)});
			childTemplateComponent11 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent11 == null) {
				childTemplateComponent11 = new Permission_HtmlTemplateComponent(currentTemplateComponent22, childTemplateName, childTemplateParameters11);
			} else {
				childTemplateComponent11.setTemplateParameters(childTemplateParameters11);
			}
		} else {
			childTemplateComponent11 = new Permission_HtmlTemplateComponent();
			childTemplateComponent11.setTemplateParameters(childTemplateParameters11);
		}
		childTemplateComponent11.setRefName("Permission");
		childTemplateComponent11.setCallParam(10);
		TemplateComponent currentTemplateComponent23 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent23 != null) {
			currentTemplateComponent23.addChildTemplateComponent(childTemplateComponent11.getTemplateName(), childTemplateComponent11);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent11, builderContext);
		// Rows 11 through 14, indices 11 to 14, cover comments: create, read, update own and
		// delete own. The not-own comment permissions appear in the administrative column.
		Map<String, Object> childTemplateParameters12 = new StringHashMap<Object>();
		childTemplateParameters12.put("description", "Comment issues");
		childTemplateParameters12.put("p", PermissionImpl.CREATE_COMMENT);
		childTemplateParameters12.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent24 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent12;
		if (currentTemplateComponent24 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(11)});
			childTemplateComponent12 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent12 == null) {
				childTemplateComponent12 = new Permission_HtmlTemplateComponent(currentTemplateComponent24, childTemplateName, childTemplateParameters12);
			} else {
				childTemplateComponent12.setTemplateParameters(childTemplateParameters12);
			}
		} else {
			childTemplateComponent12 = new Permission_HtmlTemplateComponent();
			childTemplateComponent12.setTemplateParameters(childTemplateParameters12);
		}
		childTemplateComponent12.setRefName("Permission");
		childTemplateComponent12.setCallParam(11);
		TemplateComponent currentTemplateComponent25 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent25 != null) {
			currentTemplateComponent25.addChildTemplateComponent(childTemplateComponent12.getTemplateName(), childTemplateComponent12);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent12, builderContext);
		Map<String, Object> childTemplateParameters13 = new StringHashMap<Object>();
		childTemplateParameters13.put("description", "View issues comments");
		childTemplateParameters13.put("p", PermissionImpl.READ_COMMENT);
		childTemplateParameters13.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent26 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent13;
		if (currentTemplateComponent26 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(12)});
			childTemplateComponent13 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent13 == null) {
				childTemplateComponent13 = new Permission_HtmlTemplateComponent(currentTemplateComponent26, childTemplateName, childTemplateParameters13);
			} else {
				childTemplateComponent13.setTemplateParameters(childTemplateParameters13);
			}
		} else {
			childTemplateComponent13 = new Permission_HtmlTemplateComponent();
			childTemplateComponent13.setTemplateParameters(childTemplateParameters13);
		}
		childTemplateComponent13.setRefName("Permission");
		childTemplateComponent13.setCallParam(12);
		TemplateComponent currentTemplateComponent27 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent27 != null) {
			currentTemplateComponent27.addChildTemplateComponent(childTemplateComponent13.getTemplateName(), childTemplateComponent13);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent13, builderContext);
		Map<String, Object> childTemplateParameters14 = new StringHashMap<Object>();
		childTemplateParameters14.put("description", "Edit own comments");
		childTemplateParameters14.put("p", PermissionImpl.UPDATE_COMMENT);
		childTemplateParameters14.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent28 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent14;
		if (currentTemplateComponent28 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(13)});
			childTemplateComponent14 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent14 == null) {
				childTemplateComponent14 = new Permission_HtmlTemplateComponent(currentTemplateComponent28, childTemplateName, childTemplateParameters14);
			} else {
				childTemplateComponent14.setTemplateParameters(childTemplateParameters14);
			}
		} else {
			childTemplateComponent14 = new Permission_HtmlTemplateComponent();
			childTemplateComponent14.setTemplateParameters(childTemplateParameters14);
		}
		childTemplateComponent14.setRefName("Permission");
		childTemplateComponent14.setCallParam(13);
		TemplateComponent currentTemplateComponent29 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent29 != null) {
			currentTemplateComponent29.addChildTemplateComponent(childTemplateComponent14.getTemplateName(), childTemplateComponent14);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent14, builderContext);
		Map<String, Object> childTemplateParameters15 = new StringHashMap<Object>();
		childTemplateParameters15.put("description", "Delete own comments");
		childTemplateParameters15.put("p", PermissionImpl.DELETE_COMMENT);
		childTemplateParameters15.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent30 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent15;
		if (currentTemplateComponent30 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(14)});
			childTemplateComponent15 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent15 == null) {
				childTemplateComponent15 = new Permission_HtmlTemplateComponent(currentTemplateComponent30, childTemplateName, childTemplateParameters15);
			} else {
				childTemplateComponent15.setTemplateParameters(childTemplateParameters15);
			}
		} else {
			childTemplateComponent15 = new Permission_HtmlTemplateComponent();
			childTemplateComponent15.setTemplateParameters(childTemplateParameters15);
		}
		childTemplateComponent15.setRefName("Permission");
		childTemplateComponent15.setCallParam(14);
		TemplateComponent currentTemplateComponent31 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent31 != null) {
			currentTemplateComponent31.addChildTemplateComponent(childTemplateComponent15.getTemplateName(), childTemplateComponent15);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent15, builderContext);
		// Rows 15 through 18, indices 15 to 18, are the watch-folder permissions: create, delete,
		// share and update.
		Map<String, Object> childTemplateParameters16 = new StringHashMap<Object>();
		childTemplateParameters16.put("description", "Create tag or saved search");
		childTemplateParameters16.put("p", PermissionImpl.CREATE_WATCH_FOLDER);
		childTemplateParameters16.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent32 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent16;
		if (currentTemplateComponent32 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(15)});
			childTemplateComponent16 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent16 == null) {
				childTemplateComponent16 = new Permission_HtmlTemplateComponent(currentTemplateComponent32, childTemplateName, childTemplateParameters16);
			} else {
				childTemplateComponent16.setTemplateParameters(childTemplateParameters16);
			}
		} else {
			childTemplateComponent16 = new Permission_HtmlTemplateComponent();
			childTemplateComponent16.setTemplateParameters(childTemplateParameters16);
		}
		childTemplateComponent16.setRefName("Permission");
		childTemplateComponent16.setCallParam(15);
		TemplateComponent currentTemplateComponent33 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent33 != null) {
			currentTemplateComponent33.addChildTemplateComponent(childTemplateComponent16.getTemplateName(), childTemplateComponent16);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent16, builderContext);
		Map<String, Object> childTemplateParameters17 = new StringHashMap<Object>();
		childTemplateParameters17.put("description", "Delete own tag or saved search");
		childTemplateParameters17.put("p", PermissionImpl.DELETE_WATCH_FOLDER);
		childTemplateParameters17.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent34 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent17;
		if (currentTemplateComponent34 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(16)});
			childTemplateComponent17 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent17 == null) {
				childTemplateComponent17 = new Permission_HtmlTemplateComponent(currentTemplateComponent34, childTemplateName, childTemplateParameters17);
			} else {
				childTemplateComponent17.setTemplateParameters(childTemplateParameters17);
			}
		} else {
			childTemplateComponent17 = new Permission_HtmlTemplateComponent();
			childTemplateComponent17.setTemplateParameters(childTemplateParameters17);
		}
		childTemplateComponent17.setRefName("Permission");
		childTemplateComponent17.setCallParam(16);
		TemplateComponent currentTemplateComponent35 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent35 != null) {
			currentTemplateComponent35.addChildTemplateComponent(childTemplateComponent17.getTemplateName(), childTemplateComponent17);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent17, builderContext);
		Map<String, Object> childTemplateParameters18 = new StringHashMap<Object>();
		childTemplateParameters18.put("description", "Share own tag or saved search for other users");
		childTemplateParameters18.put("p", PermissionImpl.SHARE_WATCH_FOLDER);
		childTemplateParameters18.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent36 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent18;
		if (currentTemplateComponent36 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(17)});
			childTemplateComponent18 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent18 == null) {
				childTemplateComponent18 = new Permission_HtmlTemplateComponent(currentTemplateComponent36, childTemplateName, childTemplateParameters18);
			} else {
				childTemplateComponent18.setTemplateParameters(childTemplateParameters18);
			}
		} else {
			childTemplateComponent18 = new Permission_HtmlTemplateComponent();
			childTemplateComponent18.setTemplateParameters(childTemplateParameters18);
		}
		childTemplateComponent18.setRefName("Permission");
		childTemplateComponent18.setCallParam(17);
		TemplateComponent currentTemplateComponent37 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent37 != null) {
			currentTemplateComponent37.addChildTemplateComponent(childTemplateComponent18.getTemplateName(), childTemplateComponent18);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent18, builderContext);
		Map<String, Object> childTemplateParameters19 = new StringHashMap<Object>();
		childTemplateParameters19.put("description", "Edit own tag or saved search. Allows to edit shared tag or saved search if user belogs to shared group.");
		childTemplateParameters19.put("p", PermissionImpl.UPDATE_WATCH_FOLDER);
		childTemplateParameters19.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent38 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent19;
		if (currentTemplateComponent38 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(18)});
			childTemplateComponent19 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent19 == null) {
				childTemplateComponent19 = new Permission_HtmlTemplateComponent(currentTemplateComponent38, childTemplateName, childTemplateParameters19);
			} else {
				childTemplateComponent19.setTemplateParameters(childTemplateParameters19);
			}
		} else {
			childTemplateComponent19 = new Permission_HtmlTemplateComponent();
			childTemplateComponent19.setTemplateParameters(childTemplateParameters19);
		}
		childTemplateComponent19.setRefName("Permission");
		childTemplateComponent19.setCallParam(18);
		TemplateComponent currentTemplateComponent39 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent39 != null) {
			currentTemplateComponent39.addChildTemplateComponent(childTemplateComponent19.getTemplateName(), childTemplateComponent19);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent19, builderContext);
		// Rows 19 and 20, indices 19 and 20, cover the user's own profile. Their not-own
		// counterparts sit in the administrative column.
		Map<String, Object> childTemplateParameters20 = new StringHashMap<Object>();
		childTemplateParameters20.put("description", "View own profile");
		childTemplateParameters20.put("p", PermissionImpl.READ_PROFILE);
		childTemplateParameters20.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent40 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent20;
		if (currentTemplateComponent40 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(19)});
			childTemplateComponent20 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent20 == null) {
				childTemplateComponent20 = new Permission_HtmlTemplateComponent(currentTemplateComponent40, childTemplateName, childTemplateParameters20);
			} else {
				childTemplateComponent20.setTemplateParameters(childTemplateParameters20);
			}
		} else {
			childTemplateComponent20 = new Permission_HtmlTemplateComponent();
			childTemplateComponent20.setTemplateParameters(childTemplateParameters20);
		}
		childTemplateComponent20.setRefName("Permission");
		childTemplateComponent20.setCallParam(19);
		TemplateComponent currentTemplateComponent41 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent41 != null) {
			currentTemplateComponent41.addChildTemplateComponent(childTemplateComponent20.getTemplateName(), childTemplateComponent20);
		}
		// Row 20 is the last child of the common column. The closing tags that follow must come
		// after its build call so its output stays inside the fieldset.
		TemplateComponent.buildTemplateComponent(childTemplateComponent20, builderContext);
		Map<String, Object> childTemplateParameters21 = new StringHashMap<Object>();
		childTemplateParameters21.put("description", "Update own profile");
		childTemplateParameters21.put("p", PermissionImpl.UPDATE_PROFILE);
		childTemplateParameters21.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent42 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent21;
		if (currentTemplateComponent42 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(20)});
			childTemplateComponent21 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent21 == null) {
				childTemplateComponent21 = new Permission_HtmlTemplateComponent(currentTemplateComponent42, childTemplateName, childTemplateParameters21);
			} else {
				childTemplateComponent21.setTemplateParameters(childTemplateParameters21);
			}
		} else {
			childTemplateComponent21 = new Permission_HtmlTemplateComponent();
			childTemplateComponent21.setTemplateParameters(childTemplateParameters21);
		}
		childTemplateComponent21.setRefName("Permission");
		childTemplateComponent21.setCallParam(20);
		TemplateComponent currentTemplateComponent43 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent43 != null) {
			currentTemplateComponent43.addChildTemplateComponent(childTemplateComponent21.getTemplateName(), childTemplateComponent21);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent21, builderContext);
		// Three decreases close the fieldset, the fieldset wrapper and the west column, bringing
		// the indent back to the wrapper's inner level before the center column opens.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</fieldset>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// An empty string is appended between indent and newline. That writes an indented blank
		// line inside the west column after its fieldset wrapper.
		builderContext.append("");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The center column takes the other 49% of the wrapper and has no margin. Its content
		// mirrors the west column: a titled wrapper around a borderless fieldset of permission
		// rows.
		builderContext.append("<div class=\"jt-bl-center\" style=\"width: 49%\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<div class=\"jt-fieldset-wrapper\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		builderContext.append("<h5 class=\"jt-fieldset-title\">Administrative Permissions</h5>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<fieldset class=\"jt-fieldset\"");
		builderContext.append(" style=\"border: 0;background-color: transparent\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		// As in the west column, this increase leaves the permission children five levels above
		// the panel's starting indent.
		builderContext.increaseIndent();
		// The administrative rows continue the index sequence at 21 instead of restarting at 0.
		// Their indexed names and call parameters therefore never repeat those of the common
		// column.
		Map<String, Object> childTemplateParameters22 = new StringHashMap<Object>();
		childTemplateParameters22.put("description", "Create new project");
		childTemplateParameters22.put("p", PermissionImpl.CREATE_PROJECT);
		childTemplateParameters22.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent44 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent22;
		if (currentTemplateComponent44 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(21)});
			childTemplateComponent22 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent22 == null) {
				childTemplateComponent22 = new Permission_HtmlTemplateComponent(currentTemplateComponent44, childTemplateName, childTemplateParameters22);
			} else {
				childTemplateComponent22.setTemplateParameters(childTemplateParameters22);
			}
		} else {
			childTemplateComponent22 = new Permission_HtmlTemplateComponent();
			childTemplateComponent22.setTemplateParameters(childTemplateParameters22);
		}
		childTemplateComponent22.setRefName("Permission");
		childTemplateComponent22.setCallParam(21);
		TemplateComponent currentTemplateComponent45 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent45 != null) {
			currentTemplateComponent45.addChildTemplateComponent(childTemplateComponent22.getTemplateName(), childTemplateComponent22);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent22, builderContext);
		// Rows 22 through 24, indices 22 to 24, complete the project permissions (read, update and
		// delete) after CREATE_PROJECT at index 21.
		Map<String, Object> childTemplateParameters23 = new StringHashMap<Object>();
		childTemplateParameters23.put("description", "View projects properties");
		childTemplateParameters23.put("p", PermissionImpl.READ_PROJECT);
		childTemplateParameters23.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent46 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent23;
		if (currentTemplateComponent46 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(22)});
			childTemplateComponent23 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent23 == null) {
				childTemplateComponent23 = new Permission_HtmlTemplateComponent(currentTemplateComponent46, childTemplateName, childTemplateParameters23);
			} else {
				childTemplateComponent23.setTemplateParameters(childTemplateParameters23);
			}
		} else {
			childTemplateComponent23 = new Permission_HtmlTemplateComponent();
			childTemplateComponent23.setTemplateParameters(childTemplateParameters23);
		}
		childTemplateComponent23.setRefName("Permission");
		childTemplateComponent23.setCallParam(22);
		TemplateComponent currentTemplateComponent47 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent47 != null) {
			currentTemplateComponent47.addChildTemplateComponent(childTemplateComponent23.getTemplateName(), childTemplateComponent23);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent23, builderContext);
		Map<String, Object> childTemplateParameters24 = new StringHashMap<Object>();
		childTemplateParameters24.put("description", "Edit project properties");
		childTemplateParameters24.put("p", PermissionImpl.UPDATE_PROJECT);
		childTemplateParameters24.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent48 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent24;
		if (currentTemplateComponent48 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(23)});
			childTemplateComponent24 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent24 == null) {
				childTemplateComponent24 = new Permission_HtmlTemplateComponent(currentTemplateComponent48, childTemplateName, childTemplateParameters24);
			} else {
				childTemplateComponent24.setTemplateParameters(childTemplateParameters24);
			}
		} else {
			childTemplateComponent24 = new Permission_HtmlTemplateComponent();
			childTemplateComponent24.setTemplateParameters(childTemplateParameters24);
		}
		childTemplateComponent24.setRefName("Permission");
		childTemplateComponent24.setCallParam(23);
		TemplateComponent currentTemplateComponent49 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent49 != null) {
			currentTemplateComponent49.addChildTemplateComponent(childTemplateComponent24.getTemplateName(), childTemplateComponent24);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent24, builderContext);
		Map<String, Object> childTemplateParameters25 = new StringHashMap<Object>();
		childTemplateParameters25.put("description", "Delete project");
		childTemplateParameters25.put("p", PermissionImpl.DELETE_PROJECT);
		childTemplateParameters25.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent50 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent25;
		if (currentTemplateComponent50 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(24)});
			childTemplateComponent25 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent25 == null) {
				childTemplateComponent25 = new Permission_HtmlTemplateComponent(currentTemplateComponent50, childTemplateName, childTemplateParameters25);
			} else {
				childTemplateComponent25.setTemplateParameters(childTemplateParameters25);
			}
		} else {
			childTemplateComponent25 = new Permission_HtmlTemplateComponent();
			childTemplateComponent25.setTemplateParameters(childTemplateParameters25);
		}
		childTemplateComponent25.setRefName("Permission");
		childTemplateComponent25.setCallParam(24);
		TemplateComponent currentTemplateComponent51 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent51 != null) {
			currentTemplateComponent51.addChildTemplateComponent(childTemplateComponent25.getTemplateName(), childTemplateComponent25);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent25, builderContext);
		// Rows 25 and 26, indices 25 and 26, govern comments posted by other users. They match the
		// own-comment rows 13 and 14 in the left column.
		Map<String, Object> childTemplateParameters26 = new StringHashMap<Object>();
		childTemplateParameters26.put("description", "Edit comments posted by other users");
		childTemplateParameters26.put("p", PermissionImpl.UPDATE_NOT_OWN_COMMENT);
		childTemplateParameters26.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent52 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent26;
		if (currentTemplateComponent52 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(25)});
			childTemplateComponent26 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent26 == null) {
				childTemplateComponent26 = new Permission_HtmlTemplateComponent(currentTemplateComponent52, childTemplateName, childTemplateParameters26);
			} else {
				childTemplateComponent26.setTemplateParameters(childTemplateParameters26);
			}
		} else {
			childTemplateComponent26 = new Permission_HtmlTemplateComponent();
			childTemplateComponent26.setTemplateParameters(childTemplateParameters26);
		}
		childTemplateComponent26.setRefName("Permission");
		childTemplateComponent26.setCallParam(25);
		TemplateComponent currentTemplateComponent53 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent53 != null) {
			currentTemplateComponent53.addChildTemplateComponent(childTemplateComponent26.getTemplateName(), childTemplateComponent26);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent26, builderContext);
		Map<String, Object> childTemplateParameters27 = new StringHashMap<Object>();
		childTemplateParameters27.put("description", "Delete comments posted by other users");
		childTemplateParameters27.put("p", PermissionImpl.DELETE_NOT_OWN_COMMENT);
		childTemplateParameters27.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent54 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent27;
		if (currentTemplateComponent54 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(26)});
			childTemplateComponent27 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent27 == null) {
				childTemplateComponent27 = new Permission_HtmlTemplateComponent(currentTemplateComponent54, childTemplateName, childTemplateParameters27);
			} else {
				childTemplateComponent27.setTemplateParameters(childTemplateParameters27);
			}
		} else {
			childTemplateComponent27 = new Permission_HtmlTemplateComponent();
			childTemplateComponent27.setTemplateParameters(childTemplateParameters27);
		}
		childTemplateComponent27.setRefName("Permission");
		childTemplateComponent27.setCallParam(26);
		TemplateComponent currentTemplateComponent55 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent55 != null) {
			currentTemplateComponent55.addChildTemplateComponent(childTemplateComponent27.getTemplateName(), childTemplateComponent27);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent27, builderContext);
		// Row 27, index 27, is READ_NOT_OWN_PROFILE. The user-account rows follow from index 28.
		Map<String, Object> childTemplateParameters28 = new StringHashMap<Object>();
		childTemplateParameters28.put("description", "View profile of any user");
		childTemplateParameters28.put("p", PermissionImpl.READ_NOT_OWN_PROFILE);
		childTemplateParameters28.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent56 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent28;
		if (currentTemplateComponent56 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(27)});
			childTemplateComponent28 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent28 == null) {
				childTemplateComponent28 = new Permission_HtmlTemplateComponent(currentTemplateComponent56, childTemplateName, childTemplateParameters28);
			} else {
				childTemplateComponent28.setTemplateParameters(childTemplateParameters28);
			}
		} else {
			childTemplateComponent28 = new Permission_HtmlTemplateComponent();
			childTemplateComponent28.setTemplateParameters(childTemplateParameters28);
		}
		childTemplateComponent28.setRefName("Permission");
		childTemplateComponent28.setCallParam(27);
		TemplateComponent currentTemplateComponent57 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent57 != null) {
			currentTemplateComponent57.addChildTemplateComponent(childTemplateComponent28.getTemplateName(), childTemplateComponent28);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent28, builderContext);
		// Rows 28 through 32, indices 28 to 32, are the user-account permissions, with
		// UPDATE_NOT_OWN_PROFILE placed at index 31 between UPDATE_USER and DELETE_USER.
		Map<String, Object> childTemplateParameters29 = new StringHashMap<Object>();
		childTemplateParameters29.put("description", "Create new user");
		childTemplateParameters29.put("p", PermissionImpl.CREATE_USER);
		childTemplateParameters29.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent58 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent29;
		if (currentTemplateComponent58 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(28)});
			childTemplateComponent29 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent29 == null) {
				childTemplateComponent29 = new Permission_HtmlTemplateComponent(currentTemplateComponent58, childTemplateName, childTemplateParameters29);
			} else {
				childTemplateComponent29.setTemplateParameters(childTemplateParameters29);
			}
		} else {
			childTemplateComponent29 = new Permission_HtmlTemplateComponent();
			childTemplateComponent29.setTemplateParameters(childTemplateParameters29);
		}
		childTemplateComponent29.setRefName("Permission");
		childTemplateComponent29.setCallParam(28);
		TemplateComponent currentTemplateComponent59 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent59 != null) {
			currentTemplateComponent59.addChildTemplateComponent(childTemplateComponent29.getTemplateName(), childTemplateComponent29);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent29, builderContext);
		Map<String, Object> childTemplateParameters30 = new StringHashMap<Object>();
		childTemplateParameters30.put("description", "View the list of registered user accounts and their access rights");
		childTemplateParameters30.put("p", PermissionImpl.READ_USER);
		childTemplateParameters30.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent60 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent30;
		if (currentTemplateComponent60 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(29)});
			childTemplateComponent30 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent30 == null) {
				childTemplateComponent30 = new Permission_HtmlTemplateComponent(currentTemplateComponent60, childTemplateName, childTemplateParameters30);
			} else {
				childTemplateComponent30.setTemplateParameters(childTemplateParameters30);
			}
		} else {
			childTemplateComponent30 = new Permission_HtmlTemplateComponent();
			childTemplateComponent30.setTemplateParameters(childTemplateParameters30);
		}
		childTemplateComponent30.setRefName("Permission");
		childTemplateComponent30.setCallParam(29);
		TemplateComponent currentTemplateComponent61 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent61 != null) {
			currentTemplateComponent61.addChildTemplateComponent(childTemplateComponent30.getTemplateName(), childTemplateComponent30);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent30, builderContext);
		Map<String, Object> childTemplateParameters31 = new StringHashMap<Object>();
		childTemplateParameters31.put("description", "Modify roles and group memberships for user accounts, ban and merge user accounts");
		childTemplateParameters31.put("p", PermissionImpl.UPDATE_USER);
		childTemplateParameters31.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent62 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent31;
		if (currentTemplateComponent62 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(30)});
			childTemplateComponent31 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent31 == null) {
				childTemplateComponent31 = new Permission_HtmlTemplateComponent(currentTemplateComponent62, childTemplateName, childTemplateParameters31);
			} else {
				childTemplateComponent31.setTemplateParameters(childTemplateParameters31);
			}
		} else {
			childTemplateComponent31 = new Permission_HtmlTemplateComponent();
			childTemplateComponent31.setTemplateParameters(childTemplateParameters31);
		}
		childTemplateComponent31.setRefName("Permission");
		childTemplateComponent31.setCallParam(30);
		TemplateComponent currentTemplateComponent63 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent63 != null) {
			currentTemplateComponent63.addChildTemplateComponent(childTemplateComponent31.getTemplateName(), childTemplateComponent31);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent31, builderContext);
		Map<String, Object> childTemplateParameters32 = new StringHashMap<Object>();
		childTemplateParameters32.put("description", "Update profile of any user. Allows to edit and delete any tag and saved search on users profile page.");
		childTemplateParameters32.put("p", PermissionImpl.UPDATE_NOT_OWN_PROFILE);
		childTemplateParameters32.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent64 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent32;
		if (currentTemplateComponent64 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(31)});
			childTemplateComponent32 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent32 == null) {
				childTemplateComponent32 = new Permission_HtmlTemplateComponent(currentTemplateComponent64, childTemplateName, childTemplateParameters32);
			} else {
				childTemplateComponent32.setTemplateParameters(childTemplateParameters32);
			}
		} else {
			childTemplateComponent32 = new Permission_HtmlTemplateComponent();
			childTemplateComponent32.setTemplateParameters(childTemplateParameters32);
		}
		childTemplateComponent32.setRefName("Permission");
		childTemplateComponent32.setCallParam(31);
		TemplateComponent currentTemplateComponent65 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent65 != null) {
			currentTemplateComponent65.addChildTemplateComponent(childTemplateComponent32.getTemplateName(), childTemplateComponent32);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent32, builderContext);
		Map<String, Object> childTemplateParameters33 = new StringHashMap<Object>();
		childTemplateParameters33.put("description", "Delete user accounts");
		childTemplateParameters33.put("p", PermissionImpl.DELETE_USER);
		childTemplateParameters33.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent66 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent33;
		if (currentTemplateComponent66 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(32)});
			childTemplateComponent33 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent33 == null) {
				childTemplateComponent33 = new Permission_HtmlTemplateComponent(currentTemplateComponent66, childTemplateName, childTemplateParameters33);
			} else {
				childTemplateComponent33.setTemplateParameters(childTemplateParameters33);
			}
		} else {
			childTemplateComponent33 = new Permission_HtmlTemplateComponent();
			childTemplateComponent33.setTemplateParameters(childTemplateParameters33);
		}
		childTemplateComponent33.setRefName("Permission");
		childTemplateComponent33.setCallParam(32);
		TemplateComponent currentTemplateComponent67 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent67 != null) {
			currentTemplateComponent67.addChildTemplateComponent(childTemplateComponent33.getTemplateName(), childTemplateComponent33);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent33, builderContext);
		// Rows 33 through 36, indices 33 to 36, cover user groups: create, read, update and
		// delete.
		Map<String, Object> childTemplateParameters34 = new StringHashMap<Object>();
		childTemplateParameters34.put("description", "\tCreate new user groups");
		childTemplateParameters34.put("p", PermissionImpl.CREATE_USERGROUP);
		childTemplateParameters34.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent68 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent34;
		if (currentTemplateComponent68 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(33)});
			childTemplateComponent34 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent34 == null) {
				childTemplateComponent34 = new Permission_HtmlTemplateComponent(currentTemplateComponent68, childTemplateName, childTemplateParameters34);
			} else {
				childTemplateComponent34.setTemplateParameters(childTemplateParameters34);
			}
		} else {
			childTemplateComponent34 = new Permission_HtmlTemplateComponent();
			childTemplateComponent34.setTemplateParameters(childTemplateParameters34);
		}
		childTemplateComponent34.setRefName("Permission");
		childTemplateComponent34.setCallParam(33);
		TemplateComponent currentTemplateComponent69 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent69 != null) {
			currentTemplateComponent69.addChildTemplateComponent(childTemplateComponent34.getTemplateName(), childTemplateComponent34);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent34, builderContext);
		Map<String, Object> childTemplateParameters35 = new StringHashMap<Object>();
		childTemplateParameters35.put("description", "\tView the list of user groups");
		childTemplateParameters35.put("p", PermissionImpl.READ_USERGROUP);
		childTemplateParameters35.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent70 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent35;
		if (currentTemplateComponent70 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(34)});
			childTemplateComponent35 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent35 == null) {
				childTemplateComponent35 = new Permission_HtmlTemplateComponent(currentTemplateComponent70, childTemplateName, childTemplateParameters35);
			} else {
				childTemplateComponent35.setTemplateParameters(childTemplateParameters35);
			}
		} else {
			childTemplateComponent35 = new Permission_HtmlTemplateComponent();
			childTemplateComponent35.setTemplateParameters(childTemplateParameters35);
		}
		childTemplateComponent35.setRefName("Permission");
		childTemplateComponent35.setCallParam(34);
		TemplateComponent currentTemplateComponent71 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent71 != null) {
			currentTemplateComponent71.addChildTemplateComponent(childTemplateComponent35.getTemplateName(), childTemplateComponent35);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent35, builderContext);
		Map<String, Object> childTemplateParameters36 = new StringHashMap<Object>();
		childTemplateParameters36.put("description", "Modify properties of user groups");
		childTemplateParameters36.put("p", PermissionImpl.UPDATE_USERGROUP);
		childTemplateParameters36.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent72 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent36;
		if (currentTemplateComponent72 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(35)});
			childTemplateComponent36 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent36 == null) {
				childTemplateComponent36 = new Permission_HtmlTemplateComponent(currentTemplateComponent72, childTemplateName, childTemplateParameters36);
			} else {
				childTemplateComponent36.setTemplateParameters(childTemplateParameters36);
			}
		} else {
			childTemplateComponent36 = new Permission_HtmlTemplateComponent();
			childTemplateComponent36.setTemplateParameters(childTemplateParameters36);
		}
		childTemplateComponent36.setRefName("Permission");
		childTemplateComponent36.setCallParam(35);
		TemplateComponent currentTemplateComponent73 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent73 != null) {
			currentTemplateComponent73.addChildTemplateComponent(childTemplateComponent36.getTemplateName(), childTemplateComponent36);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent36, builderContext);
		Map<String, Object> childTemplateParameters37 = new StringHashMap<Object>();
		childTemplateParameters37.put("description", "Delete user groups");
		childTemplateParameters37.put("p", PermissionImpl.DELETE_USERGROUP);
		childTemplateParameters37.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent74 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent37;
		if (currentTemplateComponent74 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(36)});
			childTemplateComponent37 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent37 == null) {
				childTemplateComponent37 = new Permission_HtmlTemplateComponent(currentTemplateComponent74, childTemplateName, childTemplateParameters37);
			} else {
				childTemplateComponent37.setTemplateParameters(childTemplateParameters37);
			}
		} else {
			childTemplateComponent37 = new Permission_HtmlTemplateComponent();
			childTemplateComponent37.setTemplateParameters(childTemplateParameters37);
		}
		childTemplateComponent37.setRefName("Permission");
		childTemplateComponent37.setCallParam(36);
		TemplateComponent currentTemplateComponent75 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent75 != null) {
			currentTemplateComponent75.addChildTemplateComponent(childTemplateComponent37.getTemplateName(), childTemplateComponent37);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent37, builderContext);
		// Rows 37 through 40, indices 37 to 40, cover roles in the same create, read, update,
		// delete order.
		Map<String, Object> childTemplateParameters38 = new StringHashMap<Object>();
		childTemplateParameters38.put("description", "\tCreate new role");
		childTemplateParameters38.put("p", PermissionImpl.CREATE_ROLE);
		childTemplateParameters38.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent76 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent38;
		if (currentTemplateComponent76 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(37)});
			childTemplateComponent38 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent38 == null) {
				childTemplateComponent38 = new Permission_HtmlTemplateComponent(currentTemplateComponent76, childTemplateName, childTemplateParameters38);
			} else {
				childTemplateComponent38.setTemplateParameters(childTemplateParameters38);
			}
		} else {
			childTemplateComponent38 = new Permission_HtmlTemplateComponent();
			childTemplateComponent38.setTemplateParameters(childTemplateParameters38);
		}
		childTemplateComponent38.setRefName("Permission");
		childTemplateComponent38.setCallParam(37);
		TemplateComponent currentTemplateComponent77 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent77 != null) {
			currentTemplateComponent77.addChildTemplateComponent(childTemplateComponent38.getTemplateName(), childTemplateComponent38);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent38, builderContext);
		Map<String, Object> childTemplateParameters39 = new StringHashMap<Object>();
		childTemplateParameters39.put("description", "\tView the list of roles");
		childTemplateParameters39.put("p", PermissionImpl.READ_ROLE);
		childTemplateParameters39.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent78 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent39;
		if (currentTemplateComponent78 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(38)});
			childTemplateComponent39 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent39 == null) {
				childTemplateComponent39 = new Permission_HtmlTemplateComponent(currentTemplateComponent78, childTemplateName, childTemplateParameters39);
			} else {
				childTemplateComponent39.setTemplateParameters(childTemplateParameters39);
			}
		} else {
			childTemplateComponent39 = new Permission_HtmlTemplateComponent();
			childTemplateComponent39.setTemplateParameters(childTemplateParameters39);
		}
		childTemplateComponent39.setRefName("Permission");
		childTemplateComponent39.setCallParam(38);
		TemplateComponent currentTemplateComponent79 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent79 != null) {
			currentTemplateComponent79.addChildTemplateComponent(childTemplateComponent39.getTemplateName(), childTemplateComponent39);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent39, builderContext);
		Map<String, Object> childTemplateParameters40 = new StringHashMap<Object>();
		childTemplateParameters40.put("description", "Modify roles properties");
		childTemplateParameters40.put("p", PermissionImpl.UPDATE_ROLE);
		childTemplateParameters40.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent80 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent40;
		if (currentTemplateComponent80 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(39)});
			childTemplateComponent40 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent40 == null) {
				childTemplateComponent40 = new Permission_HtmlTemplateComponent(currentTemplateComponent80, childTemplateName, childTemplateParameters40);
			} else {
				childTemplateComponent40.setTemplateParameters(childTemplateParameters40);
			}
		} else {
			childTemplateComponent40 = new Permission_HtmlTemplateComponent();
			childTemplateComponent40.setTemplateParameters(childTemplateParameters40);
		}
		childTemplateComponent40.setRefName("Permission");
		childTemplateComponent40.setCallParam(39);
		TemplateComponent currentTemplateComponent81 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent81 != null) {
			currentTemplateComponent81.addChildTemplateComponent(childTemplateComponent40.getTemplateName(), childTemplateComponent40);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent40, builderContext);
		Map<String, Object> childTemplateParameters41 = new StringHashMap<Object>();
		childTemplateParameters41.put("description", "Delete role");
		childTemplateParameters41.put("p", PermissionImpl.DELETE_ROLE);
		childTemplateParameters41.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent82 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent41;
		if (currentTemplateComponent82 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(40)});
			childTemplateComponent41 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent41 == null) {
				childTemplateComponent41 = new Permission_HtmlTemplateComponent(currentTemplateComponent82, childTemplateName, childTemplateParameters41);
			} else {
				childTemplateComponent41.setTemplateParameters(childTemplateParameters41);
			}
		} else {
			childTemplateComponent41 = new Permission_HtmlTemplateComponent();
			childTemplateComponent41.setTemplateParameters(childTemplateParameters41);
		}
		childTemplateComponent41.setRefName("Permission");
		childTemplateComponent41.setCallParam(40);
		TemplateComponent currentTemplateComponent83 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent83 != null) {
			currentTemplateComponent83.addChildTemplateComponent(childTemplateComponent41.getTemplateName(), childTemplateComponent41);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent41, builderContext);
		// Row 41 is the final child, with ADMIN_APP. It is the highest index used, so 42 indexed
		// Permission children exist in all, 21 per column.
		Map<String, Object> childTemplateParameters42 = new StringHashMap<Object>();
		childTemplateParameters42.put("description", "Manage low-level administrative actions like integrations with third-party services and database backup");
		childTemplateParameters42.put("p", PermissionImpl.ADMIN_APP);
		childTemplateParameters42.put("r", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r"));
		TemplateComponent currentTemplateComponent84 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent42;
		if (currentTemplateComponent84 != null) {
			String childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{Integer.valueOf(41)});
			childTemplateComponent42 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent42 == null) {
				childTemplateComponent42 = new Permission_HtmlTemplateComponent(currentTemplateComponent84, childTemplateName, childTemplateParameters42);
			} else {
				childTemplateComponent42.setTemplateParameters(childTemplateParameters42);
			}
		} else {
			childTemplateComponent42 = new Permission_HtmlTemplateComponent();
			childTemplateComponent42.setTemplateParameters(childTemplateParameters42);
		}
		childTemplateComponent42.setRefName("Permission");
		childTemplateComponent42.setCallParam(41);
		TemplateComponent currentTemplateComponent85 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent85 != null) {
			currentTemplateComponent85.addChildTemplateComponent(childTemplateComponent42.getTemplateName(), childTemplateComponent42);
		}
		TemplateComponent.buildTemplateComponent(childTemplateComponent42, builderContext);
		// Four decreases close the fieldset, the fieldset wrapper, the center column and the
		// two-column wrapper. That leaves the indent one level inside the panel for the button
		// row.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</fieldset>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The south block centers the three buttons with 10px vertical padding. It is the last
		// child of the panel.
		builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: center;padding: 10px 0\">");
		builderContext.appendNewLine();
		builderContext.increaseIndent();
		builderContext.appendIndent();
		// Each button gets a cn, template-parameter attributes, a checked id and the jt-button
		// class. These are built from the names "saveRole", "clearRole" and "cancelRole".
		builderContext.append("<button");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveRole"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveRole"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-button\"");
		builderContext.append(">");
		builderContext.appendNewLine();
		// The save button's label sits on its own indented line, hence the extra indent level that
		// is removed right after the if/else.
		builderContext.increaseIndent();
		// The label depends on the entity's state. A TransientEntity whose isNew is true gets
		// "Create", and any other gets "Save". The cast means "r" must be a TransientEntity here,
		// and not only an Entity as the field reads require.
		if (((TransientEntity)(Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")).isNew()) {
			builderContext.appendIndent();
			builderContext.append("Create");
			builderContext.appendNewLine();
		} else {
			builderContext.appendIndent();
			builderContext.append("Save");
			builderContext.appendNewLine();
		}
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</button>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<button");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearRole"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearRole"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-button\"");
		// Unlike the save button, the Clear label is fixed and written inline with the closing
		// tag, so no extra indent level is opened.
		builderContext.append(">Clear</button>");
		builderContext.appendNewLine();
		builderContext.appendIndent();
		builderContext.append("<button");
		builderContext.append(" cn=\"");
		builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelRole"));
		builderContext.append("\"");
		HtmlComponentUtil.addTemplateParamAttributes(builderContext);
		builderContext.append(" id=\"");
		builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelRole"))));
		builderContext.append("\"");
		builderContext.append(" class=\"jt-button\"");
		// Cancel is written the same way as Clear, with a fixed inline label.
		builderContext.append(">Cancel</button>");
		builderContext.appendNewLine();
		// The last two decreases close the south block and then the panel div. They return the
		// indent to its level before the panel was opened.
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</div>");
		builderContext.appendNewLine();
	}
}
