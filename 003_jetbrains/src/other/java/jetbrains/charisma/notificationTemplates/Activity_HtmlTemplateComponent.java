/*
 * Renders an HTML notification for one activity record, taking "activity", "user" and "reason"
 * from the current component's parameters. renderTemplate writes a heading from the activity's
 * type and state, then embeds four child templates in a fixed order: Title, IssueChange,
 * reason_footer and footer. Each child renders straight into the same builder context, so its
 * output lands between this template's own markup. doBuildComponentTree creates or reuses the same
 * four children with the same parameters but only builds the component tree, appending no text.
 * Both paths look up an existing child by name first, so repeated builds update that child's
 * parameters rather than replacing it.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Activity_HtmlTemplateComponent extends TemplateComponent {

  public Activity_HtmlTemplateComponent
  (TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Activity_HtmlTemplateComponent
  (TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Activity_HtmlTemplateComponent
  (TemplateActionController templateActionController, String templateName, Map<String, Object>
    templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Activity_HtmlTemplateComponent
  (TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
   String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The root constructors pass null for the controller and parent and fix the template name to
   * "Activity".
   */
  public Activity_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Activity", templateParameters);
  }

  public Activity_HtmlTemplateComponent() {
    super(null, null, "Activity");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The three locals are reused by all four child blocks below. Each block starts with a fresh
    // StringHashMap, so one child's parameters never carry over into the next.
    StringHashMap childTemplateParameters;
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent;

			builderContext.appendIndent();
			builderContext.append("<h2>");
			// The heading joins the activity type's description with its state's name in
			// parentheses and no space between them. For example, a description "Comment" and a
			// state "Created" produce "<h2>Comment(Created)</h2>".
			builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "type"), "description", String.class, null)));
			builderContext.append("(");
			builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "state"), "name", String.class, null)));
			builderContext.append(")</h2>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			// The title paragraph takes its inline style from Const.TITLE_P_STYLE and is left
			// open, so the Title child's output is written inside it. The closing tag is appended
			// only after that child has been built.
			builderContext.append("<p style=\"");
			builderContext.append(Const.TITLE_P_STYLE);
			builderContext.append("\">");
			childTemplateParameters = new StringHashMap();
				// Title receives the issue linked from the activity and the recipient entity from
				// "user".
				childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"));
				childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				// A "Title" child left from an earlier build is reused with the fresh map.
				// Otherwise one is created under the current component, and that child gets the
				// map through its three-argument constructor.
				if (currentTemplateComponent != null) {
						// if current template component is not null
						final String childTemplateName = "Title";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if (childTemplateComponent == null) {
							/* old child template component is null, create new one */
							childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
						} else {
							/* old child template component found, reuse old child template component*/
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						}
				} else {
					/* current template component is null, create new one*/
					childTemplateComponent = new Title_HtmlTemplateComponent();
					// The no-argument constructor takes no parameters, so they are set separately
					// here.
					childTemplateComponent.setTemplateParameters(childTemplateParameters);
				}
				// The reference name is set on new and reused children alike.
				childTemplateComponent.setRefName("Title");
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				// The child is registered with its parent under its own template name only when a
				// current component exists.
				if (currentTemplateComponent != null){
					currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),childTemplateComponent);
				}
				// buildTemplateComponent writes the child's markup into builderContext at this
				// point. The order of these calls therefore fixes the order of sections in the
				// output.
				TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
			builderContext.append("</p>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			childTemplateParameters = new StringHashMap();
				// IssueChange gets the activity's issue under both "next" and "current". It gets
				// the previous version of that issue, from EntityOperations.getPreviousVersion,
				// under "previous", and the recipient under "to".
				childTemplateParameters.put("next", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"));
				childTemplateParameters.put("previous", EntityOperations.getPreviousVersion(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue")));
				childTemplateParameters.put("current", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"));
				childTemplateParameters.put("to", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent != null) {
						// if current template component is not null
						final String childTemplateName = "IssueChange";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if (childTemplateComponent == null) {
							/* old child template component is null, create new one */
							childTemplateComponent = new IssueChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
						} else {
							/* old child template component found, reuse old child template component*/
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						}
				} else {
					/* current template component is null, create new one*/
					childTemplateComponent = new IssueChange_HtmlTemplateComponent();
					childTemplateComponent.setTemplateParameters(childTemplateParameters);
				}
				childTemplateComponent.setRefName("IssueChange");
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent != null){
					currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),childTemplateComponent);
				}
				// IssueChange output follows the title paragraph directly and is followed by a
				// newline before the rule.
				TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
			builderContext.appendNewLine();
			builderContext.appendIndent();
			// A one-pixel grey rule separates the activity content from the two footer children
			// that follow.
			builderContext.append("<hr style=\"height: 1px;border: 0;color: #D7DCDE;background-color: #D7DCDE\"/>");
			builderContext.appendNewLine();
			childTemplateParameters = new StringHashMap();
				// Only the reason is forwarded to reason_footer, and the cast requires "reason" to
				// be a String or null.
				childTemplateParameters.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent != null) {
						// if current template component is not null
						final String childTemplateName = "reason_footer";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if (childTemplateComponent == null) {
							/* old child template component is null, create new one */
							childTemplateComponent = new reason_footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
						} else {
							/* old child template component found, reuse old child template component*/
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						}
				} else {
					/* current template component is null, create new one*/
					childTemplateComponent = new reason_footer_HtmlTemplateComponent();
					childTemplateComponent.setTemplateParameters(childTemplateParameters);
				}
				childTemplateComponent.setRefName("reason_footer");
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent != null){
					currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),childTemplateComponent);
				}
				TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
			// footer receives an empty parameter map, so no value from this template is passed to
			// it.
			childTemplateParameters = new StringHashMap();
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent != null) {
						// if current template component is not null
						final String childTemplateName = "footer";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if (childTemplateComponent == null) {
							/* old child template component is null, create new one */
							childTemplateComponent = new footer_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
						} else {
							/* old child template component found, reuse old child template component*/
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						}
				} else {
					/* current template component is null, create new one*/
					childTemplateComponent = new footer_HtmlTemplateComponent();
					childTemplateComponent.setTemplateParameters(childTemplateParameters);
				}
				childTemplateComponent.setRefName("footer");
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if (currentTemplateComponent != null){
					currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(),childTemplateComponent);
				}
				TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
  }

  /**
   * Mirrors renderTemplate's four child blocks in the same order and with the same parameters, but
   * calls buildComponentTree in place of buildTemplateComponent and appends no markup. There are
   * two differences. setRefName is never called here, and a child with no current component is
   * created by the constructor that takes the map, rather than having the map set afterwards.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    StringHashMap childTemplateParameters;
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent;

			childTemplateParameters = new StringHashMap();
				childTemplateParameters.put("issue", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"));
				childTemplateParameters.put("user", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if(currentTemplateComponent != null) {
						// if current template component is not null
    	final String childTemplateName = "Title";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if(childTemplateComponent != null){
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						} else {
							childTemplateComponent = new Title_HtmlTemplateComponent(currentTemplateComponent,  childTemplateName, childTemplateParameters);
						}
						// Unlike the render path, registration happens inside the branch, on the
						// same current component that was just checked for null.
						currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
				} else {
						childTemplateComponent = new Title_HtmlTemplateComponent(childTemplateParameters);
				}
				TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
			childTemplateParameters = new StringHashMap();
				childTemplateParameters.put("next", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"));
				// These entries must stay identical to the ones renderTemplate builds. Changing a
				// key in one method but not the other would give the component tree and the
				// rendered output different inputs.
				childTemplateParameters.put("previous", EntityOperations.getPreviousVersion(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue")));
				childTemplateParameters.put("current", AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"));
				childTemplateParameters.put("to", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if(currentTemplateComponent != null) {
						// if current template component is not null
    	final String childTemplateName = "IssueChange";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if(childTemplateComponent != null){
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						} else {
							childTemplateComponent = new IssueChange_HtmlTemplateComponent(currentTemplateComponent,  childTemplateName, childTemplateParameters);
						}
						currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
				} else {
						childTemplateComponent = new IssueChange_HtmlTemplateComponent(childTemplateParameters);
				}
				TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
			childTemplateParameters = new StringHashMap();
				childTemplateParameters.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if(currentTemplateComponent != null) {
						// if current template component is not null
    	final String childTemplateName = "reason_footer";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if(childTemplateComponent != null){
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						} else {
							childTemplateComponent = new reason_footer_HtmlTemplateComponent(currentTemplateComponent,  childTemplateName, childTemplateParameters);
						}
						currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
				} else {
						childTemplateComponent = new reason_footer_HtmlTemplateComponent(childTemplateParameters);
				}
				TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
			// footer again gets an empty map, matching the render path.
			childTemplateParameters = new StringHashMap();
				childTemplateComponent = null;
				currentTemplateComponent = builderContext.getCurrentTemplateComponent();
				if(currentTemplateComponent != null) {
						// if current template component is not null
    	final String childTemplateName = "footer";
						childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
						if(childTemplateComponent != null){
							childTemplateComponent.setTemplateParameters(childTemplateParameters);
						} else {
							childTemplateComponent = new footer_HtmlTemplateComponent(currentTemplateComponent,  childTemplateName, childTemplateParameters);
						}
						currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
				} else {
						childTemplateComponent = new footer_HtmlTemplateComponent(childTemplateParameters);
				}
				TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters
    populateParameters) {
  }


  /**
   * This is the same lookup as in the child blocks: reuse a child registered under templateName
   * when a current component exists, else create one under it. Without a current component, the
   * root instance is named "Activity" and templateName is unused.
   */
  public static TemplateComponent getTemplateComponent
    (TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // if current template component is not null
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // old child template component is null, create new one
        templateComponent = new Activity_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      //current template component is null, create new one
      templateComponent = new Activity_HtmlTemplateComponent();
    }
    // Parameters are set after construction because neither constructor used here takes any. For a
    // reused component, this replaces the values from its previous build.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
