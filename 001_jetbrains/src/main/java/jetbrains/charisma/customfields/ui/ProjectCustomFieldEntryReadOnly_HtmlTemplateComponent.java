/*
 * Renders one read-only table row describing a project custom field, taking every value from the
 * "field" entity in the current template component's parameters and following links to its
 * prototype and bundle. renderTemplate writes the HTML text through the shared TBuilderContext and
 * balances each increaseIndent with a decreaseIndent. doBuildComponentTree makes the same
 * canBeEmpty decision, so the child NullValueEditor component it registers is the same one that
 * rendering builds. When the field can be empty, that child is created, or an old one with the
 * same name is reused, and receives the field as "cf" with "editable" set to false.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds no fields of its own; all state comes from the template parameters and the builder context
 * handed in by the base class.
 */
public class ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: no action controller, attached to a parent, with a caller-chosen template name.
   */
  public ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller, with no parent component.
   */
  public ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a name argument fall back to the template name
   * "ProjectCustomFieldEntryReadOnly", which the factory relies on for its no-argument create.
   */
  public ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldEntryReadOnly", templateParameters);
  }

  public ProjectCustomFieldEntryReadOnly_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldEntryReadOnly");
  }

  /**
   * Output order matters: each tag opens with appendIndent and then raises the indent level, and
   * each closing tag lowers it first, so nested cells line up and the level ends where it began.
   */
  @SuppressWarnings("unchecked")
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"table sortable-row table__sortable-row\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Eight columns whose widths are 1+17+11+15+13+13+17+13 = 100 percent, one for each of the
    // eight cells emitted below.
    builderContext.appendIndent();
    builderContext.append("<col width=\"1%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"17%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"11%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"15%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"13%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"13%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"17%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"13%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The first cell holds only an empty span, which serves as the drag handle in the sortable-row
    // table.
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"dragable-title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // span
    builderContext.appendIndent();
    builderContext.append("<span class=\"dragable\"></span>");
    builderContext.appendNewLine();
    // end span
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // span
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"lightText\"");
    builderContext.append(">");
    // The display name is read from the field's "prototype" to-one link, cast to its persistent
    // class, and passed through HtmlStringUtil.html like every other dynamic text in this row.
    builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"))));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // end span
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    // Type cell: it shows the prototype type's name presentation when getType returns non-null,
    // and otherwise the prototype's "jiraId" string property.
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // begin IF
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype")) != null) {

      // string node
      builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype")).getNamePresentation()));

    } else {
      // string node
      builderContext.append(HtmlStringUtil.html(((String) (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "prototype"), "jiraId", String.class, null)))));

    }
    // end IF
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    // Bundle cell: it stays empty when getBundle returns null, and otherwise shows the bundle name
    // and a counter span.
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // begin IF
    if (!(EntityOperations.equals(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), null))) {

      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      // getBundle is called again here instead of being cached, so every read in this branch
      // queries the entity again.
      builderContext.append(HtmlStringUtil.html(((String) (PrimitiveAssociationSemantics.get(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), "name", String.class, null)))));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The tooltip text comes from the localizer bean under the key
      // ProjectCustomFieldEntryReadOnly.Number_of_values.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldEntryReadOnly.Number_of_values", new Object[]{builderContext})));
      builderContext.append("\"");
      builderContext.append(" class=\"table__count\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // localizedMsgForTemplateContent writes into builderContext itself and fills placeholder {0}
      // with getElementsCount of the field's bundle.
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntryReadOnly._{0}", builderContext, new Object[]{((BundleImpl) DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")), "Bundle")).getElementsCount(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "ProjectCustomField")).getBundle((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field")))});
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();

    }
    // end IF
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // input
    builderContext.appendIndent();
    // The checkbox is disabled, so it shows canBeEmpty without letting the user change it here.
    builderContext.append("<input");
    builderContext.append(" disabled=\"true\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The raw canBeEmpty value is registered as an input value under this component's full labeled
    // input name; the box is marked checked only when InputUtil.toBoolean of the returned value is
    // true.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "canBeEmpty", Boolean.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(""), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    // end input
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    // This empty cell, like the last one, keeps the eight-column layout aligned.
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append("></td>");
    builderContext.appendNewLine();

    // Null-value cell: the Boolean from canBeEmpty is unboxed directly, so this branch requires
    // the property to be non-null on the field entity.
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // begin IF
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "canBeEmpty", Boolean.class, null)) {
      // template invocation
      {
        // Parameter map for the child template: "cf" carries the field entity and "editable" is
        // false, matching the read-only row.
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
        childTemplateParameters.put("editable", false);

        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "NullValueEditor";
          // A child with the same template name from an earlier build is reused and given the new
          // parameters, so its state survives re-rendering instead of being replaced.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new NullValueEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component, the child is built detached, with null controller, parent
          // and name.
          childTemplateComponent = new NullValueEditor_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }

        // The ref name is set on both reused and new children before the child is registered and
        // built.
        childTemplateComponent.setRefName("NullValueEditor");
        final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is registered on the current component only when one exists; the detached
          // case skips registration.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // buildTemplateComponent renders the child's markup into the same builder context, at the
        // current indent level.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      }

    } else {
      // span
      builderContext.appendIndent();
      // When the field cannot be empty, the cell holds a localized message under the key
      // ProjectCustomFieldEntryReadOnly.Can_t_be_empty instead of the child editor.
      builderContext.append("<span");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectCustomFieldEntryReadOnly.Can_t_be_empty", builderContext, new Object[]{});
      builderContext.append("</span>");
      builderContext.appendNewLine();

    }
    // end IF
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append("></td>");
    builderContext.appendNewLine();

    // end tr
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // end table
    builderContext.decreaseIndent();
    // The last decreaseIndent balances the one that followed the opening table tag.
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();


  }


  /**
   * Builds only the component tree, with no HTML output; it must make the same canBeEmpty choice
   * as renderTemplate so that both passes agree on whether a NullValueEditor child exists.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // begin IF
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"), "canBeEmpty", Boolean.class, null)) {
      // template invocation
      {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("cf", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("field"));
        childTemplateParameters.put("editable", false);

        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;
        if (currentTemplateComponent != null) {
          String childTemplateName = "NullValueEditor";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // As in rendering, an old child with this name is reused with fresh parameters and a new
          // one is created only when none exists.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new NullValueEditor_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only inside the branch with a current component, so the detached
          // child made below is never attached to a parent.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

        } else {
          // The detached child uses the map-only constructor here, unlike the four-argument null
          // form used during rendering.
          childTemplateComponent = new NullValueEditor_HtmlTemplateComponent(childTemplateParameters);
        }
        // buildComponentTree recurses into the child's own tree building and does not render it.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

      }

    }
    // end IF
  }


}
