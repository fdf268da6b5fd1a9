/*
 * Renders a "bm-properties" div holding one editor component per custom field of the issue passed
 * as "issue". The before-render handler picks the issue's accessible custom fields whose prototype
 * is visible under the issue's property-visibility settings and whose type is not read-only. It
 * stores that list and its last element. renderTemplate and doBuildComponentTree both walk the
 * list, creating or reusing a child component for each field, named after the field's editor
 * template and given "issue" and "cf" parameters. renderTemplate also emits HTML and script
 * dependencies, while doBuildComponentTree only builds the tree; both rely on the handler having
 * run.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssuePropertiesBookmarklet_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Last entry of accessibleCustomFields, set alongside it in the before-render handler.
   */
  private Entity lastAccessibleCustomField;
  /**
   * Filtered custom fields, kept in the order getAccessibleCustomFields yields them.
   */
  private List<Entity> accessibleCustomFields;

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateComponent _parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(null, _parentTemplateComponent, templateName, parameters);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateComponent _parentTemplateComponent, String templateName) {
    super(null, _parentTemplateComponent, templateName);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateActionController _templateActionController, String templateName, Map<String, Object> parameters) {
    super(_templateActionController, null, templateName, parameters);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(TemplateActionController _templateActionController, TemplateComponent _parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    super(_templateActionController, _parentTemplateComponent, templateName, parameters);
  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent(Map<String, Object> parameters) {
    this(null, null, "IssuePropertiesBookmarklet", parameters);

  }

  public IssuePropertiesBookmarklet_HtmlTemplateComponent() {
    super(null, null, "IssuePropertiesBookmarklet");

  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Declared final so the anonymous filter below can capture it.
        final PropertyVisibilityDTO propertyVisibility = PropertyVisibilityImpl.edit((Entity)getTemplateParameters().get("issue"));
        accessibleCustomFields = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity)getTemplateParameters().get("issue"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity cf) {
            // A field is kept only if both checks pass: a visible field of ReadOnlyFieldType is
            // dropped, and so is a hidden editable field.
            return propertyVisibility.isVisible(AssociationSemantics.getToOne(cf, "prototype")) && !(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(cf, "prototype")) instanceof ReadOnlyFieldType);
          }
        }).toListSequence();
        IssuePropertiesBookmarklet_HtmlTemplateComponent.this.lastAccessibleCustomField = QueryOperations.getLast(accessibleCustomFields);
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"));
    setRefreshElementId(id);
    // When the component renders hidden, the child editors are neither created nor rendered.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }









    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("props"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props"))));
    builderContext.append("\"");
    builderContext.append(" class=\"bm-properties\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The list is read from the current template component, cast to this class, rather than
    // through this.
    for(Entity cf : ((IssuePropertiesBookmarklet_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).accessibleCustomFields) {


      builderContext.appendIndent();

      // A fresh map per field, so each editor gets its own "cf" and does not share a mutable map
      // with another editor.
      Map<String, Object> parameters = new StringHashMap<Object>();
      parameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      parameters.put("cf", cf);

      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The editor template is chosen per field, so different fields may be rendered by different
      // component classes.
      String templateName = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getEditorTemplateName(cf);

      TemplateComponent templateComponent;

      // With a parent, an existing child under the same field-derived refName is reused and only
      // gets new parameters, which keeps its other state across renders.
      if(parentTemplateComponent != null) {
        // Instance found or should be created
        String refName = ParameterUtil.getParameterString("cf", cf);
        templateComponent = builderContext.getOldChildTemplateComponent(refName);
        if(templateComponent == null) {
          templateComponent = TemplateComponent.create(templateName, parentTemplateComponent, refName, parameters);
        } else {
          templateComponent.setTemplateParameters(parameters);
        }
      } else {
        // Static instance found or should be created
        templateComponent = TemplateComponent.create(templateName);
        templateComponent.setTemplateParameters(parameters);
      }


      // Because the template name is known only at runtime, its script dependencies are added here
      // for each field.
      LinkUtil.addDynamicTemplateScriptDependencies(builderContext, templateName);

      templateComponent.setRefName("cf");
      templateComponent.setCallParam(cf);

      TemplateComponent parentTemplateComponent0 = builderContext.getCurrentTemplateComponent();
      if(parentTemplateComponent0 != null) {
        // Registers the editor as a child under its template name, so the component tree holds one
        // entry per rendered field.
        parentTemplateComponent0.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }


      // Renders the editor inline inside the div, followed by a newline.
      TemplateComponent.buildTemplateComponent(templateComponent, builderContext);
      builderContext.appendNewLine();
    }




    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's loop, with the same parameters, refName lookup and child
   * registration, but emits no HTML and adds no script dependencies. The two must stay in step so
   * the same field maps to the same child in both passes.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    for(Entity cf : ((IssuePropertiesBookmarklet_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).accessibleCustomFields) {

      Map<String, Object> parameters = new StringHashMap<Object>();
      parameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      parameters.put("cf", cf);

      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      String templateName = ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getEditorTemplateName(cf);

      TemplateComponent templateComponent;

      if(parentTemplateComponent != null) {
        // Instance found or should be created
        String refName = ParameterUtil.getParameterString("cf", cf);
        templateComponent = builderContext.getOldChildTemplateComponent(refName);
        if(templateComponent == null) {
          templateComponent = TemplateComponent.create(templateName, parentTemplateComponent, refName, parameters);
        } else {
          templateComponent.setTemplateParameters(parameters);
        }
      } else {
        // Static instance found or should be created
        templateComponent = TemplateComponent.create(templateName);
        templateComponent.setTemplateParameters(parameters);
      }


      templateComponent.setRefName("cf");
      templateComponent.setCallParam(cf);
      // Same check as in renderTemplate, which re-reads the current component instead; here the
      // value captured before creating the child is reused.
      if(parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(templateComponent.getTemplateName(), templateComponent);
      }

      // Builds the child's own subtree instead of rendering it.
      TemplateComponent.buildComponentTree(templateComponent, builderContext);
    }
  }



}
