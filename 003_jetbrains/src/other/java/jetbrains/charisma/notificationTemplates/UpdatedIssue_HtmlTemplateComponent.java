package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Generated code for UpdatedIssue
 */
public class UpdatedIssue_HtmlTemplateComponent extends TemplateComponent {
	/**
	 * Constructs component using configuration and input parameters specified
	 * @param parentTemplateComponent - builder context parent component
	 * @param templateName - current template name
	 * @param templateParameters - input parameters map
	 */
	public UpdatedIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		// No controller is passed; the component is driven through its parent.
		super(null, parentTemplateComponent, templateName, templateParameters);
	}

	/**
	 * Constructs component without input parameters
	 * @param parentTemplateComponent - builder context parent component
	 * @param templateName - current template name
	 */
	public UpdatedIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
		super(null, parentTemplateComponent, templateName);
	}

	/* Constructors for support nested templates recursion */

	/**
	 * Constructs top level component with an external controller
	 * @param templateActionController - external component controller
	 * @param templateName - current template name
	 * @param templateParameters - map of template parameters
	 */
	public UpdatedIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
		// A top-level component with an external controller and no parent.
		super(templateActionController, null, templateName, templateParameters);
	}

	/**
	 * Constructs component using configuration and input parameters specified
	 * @param templateActionController - external component controller
	 * @param parentTemplateComponent- builder context parent component
	 * @param templateName - current template name
	 * @param templateParameters - input parameters map
	 */
	public UpdatedIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
		super(templateActionController, parentTemplateComponent, templateName, templateParameters);
	}

	/* Constructors for regular usage */

	/**
	 * Constructs top level component
	 * @param templateParameters - map of template parameters
	 */
	public UpdatedIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
		// A top-level component always gets the fixed name "UpdatedIssue".
		super(null, null, "UpdatedIssue", templateParameters);
	}

	/**
	 * Constructs top level component without input parameters
	 */
	public UpdatedIssue_HtmlTemplateComponent() {
		super(null, null, "UpdatedIssue");
	}

	/* Override methods */

	@Override
	public void createExecutor() {
		// Run within the caller's transaction
		executor = new InheritTransactionExecutor();
	}

	/**
	 * The duplicate is kept in template variables so renderTemplate can test it and read it
	 * several times without recomputing it.
	 */
	@Override
	protected void initTemplateVariables(final Map<String, Object> rootMap, TBuilderContext builderContext) {
		// The duplicate issue is computed once and stored under the key "dublicate".
		// renderTemplate reads that exact key in several places, so renaming it here means
		// renaming it there too. The value may be null, and renderTemplate checks for that before
		// building the link.
		getTemplateVariables().put("dublicate", ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getDuplicates(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
	}

	/**
	 * Output order is the title paragraph, then IssueChange, a horizontal rule, reason_footer and
	 * footer. Parameters read are issue, user, prevIssue, current, from, hasChanges (boolean[])
	 * and reason (String). Each is cast on read, so a value of the wrong type fails with a
	 * ClassCastException.
	 */
	@Override
	protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
		// Render builder context output to HTML. Call child templates and other embeddable components inclusion
		
		builderContext.appendIndent();
		builderContext.append("<p style=\"");
		builderContext.append(Const.TITLE_P_STYLE);
		builderContext.append("\">");
		builderContext.appendNewLine();
		// The indent opened here is closed by decreaseIndent just before "</p>". Both must stay
		// paired so the following children start at the outer indent.
		builderContext.increaseIndent();
		// The priority prefix is printed only when isCritical holds for the issue.
		if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isCritical(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
			builderContext.appendIndent();
			builderContext.append("<span style=\"color: #cc0000\">");
			// Shown only for critical issues. A missing priority prints "<no priority>", which is
			// escaped like any other name, so the angle brackets appear as text.
			builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "priority"), "name", String.class, "<no priority>"))));
			builderContext.append("</span>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			// The lone space keeps the priority name from running into the type name when both are
			// printed.
			builderContext.append(" ");
			builderContext.appendNewLine();
		}
		builderContext.appendIndent();
		// Unlike priority, a missing type has no default text and passes null on to
		// HtmlStringUtil.html.
		builderContext.append(HtmlStringUtil.html(((String)PrimitiveAssociationSemantics.get(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "type"), "name", String.class, null))));
		builderContext.appendNewLine();
		builderContext.appendIndent();
		// The lone space separates the type name from the nested title.
		builderContext.append(" ");
		builderContext.appendNewLine();
		// Preparing parameters for nested Title
		
		java.util.Map<String, Object>childTemplateParameters = new jetbrains.exodus.util.StringHashMap();
		
		childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
		childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent;
		if (currentTemplateComponent != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "Title";
			// Reusing the old child by name keeps its component state across rebuilds; only its
			// parameters are refreshed.
			childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent == null) {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
			} else {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent.setTemplateParameters(childTemplateParameters);
			}
		} else {
			// No parent TemplateComponent. Create a new one and set its parameters separately.
			childTemplateComponent = new Title_HtmlTemplateComponent();
			// Without a parent the no-argument constructor is used, so the child keeps its own
			// default template name instead of "Title".
			childTemplateComponent.setTemplateParameters(childTemplateParameters);
		}
		// The ref name is set in every branch, so a reused child and a new one are addressed the
		// same way.
		childTemplateComponent.setRefName("Title");
		// Nested TemplateComponent has been initialized. Let's add it to the parent component.
		currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		// The current component is fetched again before attaching the child rather than reusing
		// the earlier value.
		if (currentTemplateComponent != null) {
			// Current TemplateComponent exists - add nested TemplateComponent to it 
			currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
		}
		// Now render the nested TemplateComponent
		TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
		// The state wording is shown only when the issue moves from unresolved to resolved:
		// "issue" must be resolved and "prevIssue" must not be. Every other update, including a
		// change between two resolved states, falls to the "updated at ... by ..." branch.
		if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isResolved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && !(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")), "Issue")).isResolved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue"))))) {
			// States are checked in a fixed order. Any resolved state not listed here ends in the
			// plain " resolved" text at the bottom of the chain.
			if (EntityOperations.equals(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), jetbrains.charisma.persistence.fields.IssueStateImpl.DUPLICATE)) {
				builderContext.appendIndent();
				builderContext.append(" is duplicate");
				builderContext.appendNewLine();
				// Without a duplicate the text is just " is duplicate", with no link and no
				// parentheses.
				if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")), null))) {
					builderContext.appendIndent();
					builderContext.append(" (duplicates: ");
					builderContext.appendNewLine();
					builderContext.appendIndent();
					builderContext.append("<a href=\"");
					// The URL is built for the recipient ("user"). It is passed through
					// HtmlStringUtil.html because it lands inside a double-quoted attribute.
					builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")), "Issue")).getUrl(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")))));
					builderContext.append("\">");
					builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")), "Issue")).getId(((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("dublicate")))));
					builderContext.append("</a>");
					builderContext.appendNewLine();
					builderContext.appendIndent();
					builderContext.append(")");
					builderContext.appendNewLine();
				}
				builderContext.appendIndent();
				// Appending an empty string here only emits the indent and a line break after the
				// duplicate text.
				builderContext.append("");
				builderContext.appendNewLine();
			} else if (EntityOperations.equals(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), jetbrains.charisma.persistence.fields.IssueStateImpl.CANT_REPRODUCE)) {
				builderContext.appendIndent();
				// Literal text is appended without escaping, so the apostrophe is written as an
				// HTML character reference here.
				builderContext.append(" isn&#39;t reproducible");
				builderContext.appendNewLine();
			} else if (EntityOperations.equals(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), jetbrains.charisma.persistence.fields.IssueStateImpl.WONT_FIX)) {
				builderContext.appendIndent();
				builderContext.append(" won&#39;t be fixed");
				builderContext.appendNewLine();
			} else if (EntityOperations.equals(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "state"), jetbrains.charisma.persistence.fields.IssueStateImpl.INCOMPLETE)) {
				builderContext.appendIndent();
				builderContext.append(" description is incomplete");
				builderContext.appendNewLine();
			} else {
				builderContext.appendIndent();
				builderContext.append(" resolved");
				builderContext.appendNewLine();
			}
		} else {
			builderContext.appendIndent();
			// The surrounding spaces keep the label apart from the date and name printed around
			// it.
			builderContext.append("<em> updated at </em>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			// The timestamp comes from the "current" parameter, not from "issue", and is printed
			// with the "humanDateTime" formatter.
			builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")), "Issue")).getHistoryUpdated(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current"))), jetbrains.charisma.main._FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<em> by </em>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			// The name of "from" is phrased for the recipient "user", so the same sender can read
			// differently per recipient.
			builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from")), ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
			builderContext.appendNewLine();
		}
		// Closes the indent opened after "<p>".
		builderContext.decreaseIndent();
		builderContext.appendIndent();
		builderContext.append("</p>");
		builderContext.appendNewLine();
		// Preparing parameters for nested IssueChange
		java.util.Map<String, Object>childTemplateParameters1 = new jetbrains.exodus.util.StringHashMap();
		// The child sees different names than this template: prevIssue becomes "previous", current
		// becomes "next", issue becomes "current" and user becomes "to". doBuildComponentTree
		// builds the same map and must keep the same renaming, or the tree and the rendered output
		// disagree.
		childTemplateParameters1.put("previous", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")));
		childTemplateParameters1.put("next", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")));
		childTemplateParameters1.put("current", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
		// The boolean[] is stored by reference, not copied. Any element IssueChange sets is
		// visible to whoever passed the array in as "hasChanges". A value of another type here
		// fails the cast with a ClassCastException.
		childTemplateParameters1.put("hasChanges", ((boolean[])(boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")));
		childTemplateParameters1.put("to", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent1;
		if (currentTemplateComponent2 != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "IssueChange";
			childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent1 == null) {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent1 = new IssueChange_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
			} else {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
			}
		} else {
			// No parent TemplateComponent. Create a new one and set its parameters separately.
			childTemplateComponent1 = new IssueChange_HtmlTemplateComponent();
			childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
		}
		childTemplateComponent1.setRefName("IssueChange");
		// Nested TemplateComponent has been initialized. Let's add it to the parent component.
		currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent2 != null) {
			// Current TemplateComponent exists - add nested TemplateComponent to it 
			currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
		}
		// Now render the nested TemplateComponent
		TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
		builderContext.appendIndent();
		// The rule separates the change list from the two footers that follow.
		builderContext.append("<hr style=\"height: 1px;border: 0;color: #D7DCDE;background-color: #D7DCDE\"/>");
		builderContext.appendNewLine();
		// Preparing parameters for nested reason_footer
		java.util.Map<String, Object>childTemplateParameters2 = new jetbrains.exodus.util.StringHashMap();
		// reason_footer receives only the "reason" string, which may be null if the caller did not
		// supply it.
		childTemplateParameters2.put("reason", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent2;
		if (currentTemplateComponent3 != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "reason_footer";
			childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent2 == null) {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent2 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters2);
			} else {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
			}
		} else {
			// No parent TemplateComponent. Create a new one and set its parameters separately.
			childTemplateComponent2 = new reason_footer_HtmlTemplateComponent();
			childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
		}
		childTemplateComponent2.setRefName("reason_footer");
		// Nested TemplateComponent has been initialized. Let's add it to the parent component.
		currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent3 != null) {
			// Current TemplateComponent exists - add nested TemplateComponent to it 
			currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
		}
		// Now render the nested TemplateComponent
		TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
		// Preparing parameters for nested footer
		java.util.Map<String, Object>childTemplateParameters3 = new jetbrains.exodus.util.StringHashMap();
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent3;
		if (currentTemplateComponent4 != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "footer";
			childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent3 == null) {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent3 = new footer_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters3);
			} else {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
			}
		} else {
			// No parent TemplateComponent. Create a new one and set its parameters separately.
			childTemplateComponent3 = new footer_HtmlTemplateComponent();
			childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
		}
		childTemplateComponent3.setRefName("footer");
		// Nested TemplateComponent has been initialized. Let's add it to the parent component.
		currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
		if (currentTemplateComponent4 != null) {
			// Current TemplateComponent exists - add nested TemplateComponent to it 
			currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
		}
		// Now render the nested TemplateComponent
		TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
		
	}

	/**
	 * This mirrors the four children of renderTemplate: the same names, order and parameter maps.
	 * Any child added to, removed from or re-parameterised in one method must be changed in the
	 * other. The only difference is the no-parent case, where the map goes through the constructor
	 * instead of setTemplateParameters.
	 */
	@Override
	protected void doBuildComponentTree(final Map<String, Object> rootMap, TBuilderContext builderContext) {
		// Replace or create nested templates and rebuild their component trees.
		
		java.util.Map<String, Object>childTemplateParameters = new jetbrains.exodus.util.StringHashMap();
		
		childTemplateParameters.put("issue", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
		childTemplateParameters.put("user", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent;
		if (currentTemplateComponent != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "Title";
			childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent != null) {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent.setTemplateParameters(childTemplateParameters);
			} else {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
			}
			// Nested TemplateComponent has been initialized. Let's add it to the parent component.
			currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
		} else {
			// No parent TemplateComponent. Create a new one with specified parameters
			childTemplateComponent = new Title_HtmlTemplateComponent(childTemplateParameters);
		}
		// Now call build tree recursively for nested TemplateComponent
		TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
		
		java.util.Map<String, Object>childTemplateParameters1 = new jetbrains.exodus.util.StringHashMap();
		// Same renaming as in renderTemplate: prevIssue to "previous", current to "next", issue to
		// "current" and user to "to".
		childTemplateParameters1.put("previous", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prevIssue")));
		childTemplateParameters1.put("next", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("current")));
		childTemplateParameters1.put("current", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
		childTemplateParameters1.put("hasChanges", ((boolean[])(boolean[])builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasChanges")));
		childTemplateParameters1.put("to", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent1;
		if (currentTemplateComponent1 != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "IssueChange";
			childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent1 != null) {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
			} else {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent1 = new IssueChange_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
			}
			// Nested TemplateComponent has been initialized. Let's add it to the parent component.
			currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
		} else {
			// No parent TemplateComponent. Create a new one with specified parameters
			childTemplateComponent1 = new IssueChange_HtmlTemplateComponent(childTemplateParameters1);
		}
		// Now call build tree recursively for nested TemplateComponent
		TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
		
		java.util.Map<String, Object>childTemplateParameters2 = new jetbrains.exodus.util.StringHashMap();
		childTemplateParameters2.put("reason", ((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent2;
		if (currentTemplateComponent2 != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "reason_footer";
			childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent2 != null) {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
			} else {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent2 = new reason_footer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
			}
			// Nested TemplateComponent has been initialized. Let's add it to the parent component.
			currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
		} else {
			// No parent TemplateComponent. Create a new one with specified parameters
			childTemplateComponent2 = new reason_footer_HtmlTemplateComponent(childTemplateParameters2);
		}
		// Now call build tree recursively for nested TemplateComponent
		TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
		
		// Kept empty to match the map footer gets in renderTemplate.
		java.util.Map<String, Object>childTemplateParameters3 = new jetbrains.exodus.util.StringHashMap();
		// Either work with existing TemplateComponent or create one if it does not exist yet
		TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
		TemplateComponent childTemplateComponent3;
		if (currentTemplateComponent3 != null) {
			// There is parent TemplateComponent from builder context, use it 
			final String childTemplateName = "footer";
			childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
			if (childTemplateComponent3 != null) {
				// TemplateComponent has been found - replace it's parameters with new ones
				childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
			} else {
				// TemplateComponent does not exist. Create a new one with specified parameters
				childTemplateComponent3 = new footer_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
			}
			// Nested TemplateComponent has been initialized. Let's add it to the parent component.
			currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
		} else {
			// No parent TemplateComponent. Create a new one with specified parameters
			childTemplateComponent3 = new footer_HtmlTemplateComponent(childTemplateParameters3);
		}
		// Now call build tree recursively for nested TemplateComponent
		TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
		
	}

	/**
	 * This template has no bindings; the body populates nothing.
	 */
	@Override
	protected void doPopulateBindings(final Map<String, Object> rootMap, PopulateParameters populateParameters) {
		
	}

	/**
	 * Method to get a built component instance
	 */
	public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
		// A child already built under templateName is reused. Its parameters are always replaced
		// with templateParameters, whether it was reused or new.
		TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
		TemplateComponent templateComponent;
		if (currentTemplateComponent != null) {
			templateComponent = builderContext.getOldChildTemplateComponent(templateName);
			if (templateComponent == null) {
				templateComponent = new UpdatedIssue_HtmlTemplateComponent(currentTemplateComponent, templateName);
			}
		} else {
			// With no current component, templateName is ignored and the default name
			// "UpdatedIssue" is used.
			templateComponent = new UpdatedIssue_HtmlTemplateComponent();
		}
		templateComponent.setTemplateParameters(templateParameters);
		return templateComponent;
	}
}
