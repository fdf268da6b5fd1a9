/*
 * Renders an issue's custom fields as a mobile HTML list, editable where the user may write and
 * plain text elsewhere. onEnter reads the "issue" and optional "all" template parameters and
 * stores the field list, the project's assignee field and the hasMore flag in instance fields.
 * renderTemplate and doBuildComponentTree both walk that list, so onEnter must run first. Each
 * writable field gets a child editor component keyed by the field, which both methods find or
 * create the same way. With "all" false at most three fields are shown, plus a "Show all" button
 * when more exist.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.properties;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobilePropertiesList_HtmlTemplateComponent extends TemplateComponent {
  
	/**
	 * Custom fields of the issue that getAccessibleCustomFields returns; set in onEnter and used
	 * for the more-than-three check.
	 */
	private Iterable<Entity> accessibleFields;
  /**
   * Fields actually listed: the accessible ones with the assignee field moved first, then cut to
   * three unless "all" is true.
   */
  private Iterable<Entity> fields;
  /**
   * Set only when "all" is false and more than three fields are accessible; otherwise it keeps its
   * default false, so no "Show all" button is drawn.
   */
  private boolean hasMore;
  /**
   * The project's assignee field, or null when the project has none.
   */
  private Entity assignee;
  
  public MobilePropertiesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public MobilePropertiesList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobilePropertiesList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobilePropertiesList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the component gets the fixed template name
   * "MobilePropertiesList".
   */
  public MobilePropertiesList_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "MobilePropertiesList", templateParameters);
  }
  
  public MobilePropertiesList_HtmlTemplateComponent() {
    super(null, null, "MobilePropertiesList");
  }
 
  
  /**
   * Computes the state the render and tree-building passes read; it expects an Entity under
   * "issue".
   */
  protected void onEnter() {
  	final MobilePropertiesList_HtmlTemplateComponent component = this;
    // Defaults a missing "all" to false, so the later (Boolean) casts unbox a real value instead
    // of null.
    if (component.getTemplateParameters().get("all") == null){
      component.getTemplateParameters().put("all", false);
    }
    // The Issue implementation class is looked up for the issue entity and computes which custom
    // fields are accessible for it.
    component.accessibleFields =((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) component.getTemplateParameters().get("issue"), "Issue")).getAccessibleCustomFields((Entity) component.getTemplateParameters().get("issue"));
    component.assignee =IssueAssigneeService.getAssigneeField(AssociationSemantics.getToOne((Entity) component.getTemplateParameters().get("issue"), "project"));
    // Without an assignee field the accessible fields keep their own order.
    if (EntityOperations.equals(component.assignee, null)){
      component.fields = component.accessibleFields;
    } else {
      // Put the assignee field first when it is accessible and exclude it from the rest, so it is
      // listed once and stays within the first three shown.
      Iterable<Entity> assignees = QueryOperations.intersect(QueryOperations.singleton(component.assignee), component.accessibleFields);
      // Concatenating zero or one assignee with the remaining fields keeps the count equal to
      // accessibleFields.
      component.fields = QueryOperations.concat(assignees, QueryOperations.exclude(component.accessibleFields, assignees));
    }
    if (!(Boolean) component.getTemplateParameters().get("all")){
      // Example: with 5 accessible fields and "all" false, fields holds 3 and
      // skip(accessibleFields, 3) has 2, so hasMore is true; with exactly 3, skip gives nothing
      // and hasMore is false.
      component.fields = QueryOperations.take(component.fields, 3);
      component.hasMore = !QueryOperations.isEmpty(QueryOperations.skip(component.accessibleFields, 3));
    }
  }

  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "props" labeled input name and is registered as the refresh
    // element, so a refresh redraws this whole div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true nothing else is written for this component.
    if (tryRenderHidden(rootMap, builderContext, id)){
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("props"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("props")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("propertyList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("propertyList")})));
    builderContext.append("\"");
    builderContext.append(" class=\"m-ul m-prop-list\"");
    builderContext.append(" data-role=\"none\"");
    builderContext.append(" role=\"none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Iterates the fields that onEnter stored on the component being rendered.
    for(Entity field : ((MobilePropertiesList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).fields) {
      // In full mode each field gets its own header item with the field name; in short mode the
      // name goes in a title span inside the value item instead.
      if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")){
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"m-li m-bckgr m-bold m-top-corners\"");
        builderContext.append(">");
        // The field name comes from the field's prototype and is HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype"))));
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"m-li m-inset\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("all")){
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"m-property-title\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype"))));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      // Writable fields get an editor child template; read-only ones print their value as escaped
      // text.
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(field)){
        Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("cf", field);
        TemplateComponent globalTemplate = builderContext.getCurrentTemplateComponent();
        // Each field type chooses its own mobile editor template.
        String templateName = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getEditorMobileTemplateName(field);
        TemplateComponent childComponent;
        if ((globalTemplate != null)) {
          // The ref name is derived from the field, so each field maps to one child; a child kept
          // from the previous build is reused with fresh parameters, and a new one is created only
          // when none exists.
          String templateRefName = ParameterUtil.getParameterString("cf", new Object[]{field});
          childComponent = builderContext.getOldChildTemplateComponent(templateRefName);
          if (childComponent == null) {
            childComponent = TemplateComponent.create(templateName, globalTemplate, templateRefName, childTemplateParameters);
          } else {
            childComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childComponent = TemplateComponent.create(templateName);
          childComponent.setTemplateParameters(childTemplateParameters);
        }
        
        // Adds the editor template's script dependencies to the page.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, templateName);
        
        childComponent.setRefName("cf");
        childComponent.setCallParam(field);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The child is registered under its template name on the current component before it
          // renders.
          currentTemplateComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        }
        // The editor's markup is written inline inside the current list item.
        TemplateComponent.buildTemplateComponent(childComponent, builderContext); 
      } else {
        // The value text is built from the issue and field and HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), field)));
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The button lets the user request the full list; its label is the localized
    // "MobilePropertiesList.Show_all" message.
    if (hasMore){
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showProperties"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showProperties")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button m-button m-btn-decorator m-bottom-corners\"");
      builderContext.append(" data-role=\"none\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobilePropertiesList.Show_all", builderContext, new Object[0]);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The focus script goes into the "__JAVASCRIPT_CONTENT__" block, kept apart from the HTML
    // markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("document.body.focus();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same editor children as renderTemplate without writing HTML, using the same
   * per-field ref names so each field finds or creates the same child. Read-only fields get no
   * child, and unlike renderTemplate it adds no script dependencies.
   */
  protected void doBuildComponentTree(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    for(Entity field : ((MobilePropertiesList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).fields) {
      if (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isWriteAccessible(field)){
        Map<String,Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        childTemplateParameters.put("cf", field);
        TemplateComponent globalTemplate = builderContext.getCurrentTemplateComponent();
        String templateName = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getEditorMobileTemplateName(field);
        TemplateComponent childComponent;
        if ((globalTemplate != null)) {
          String templateRefName = ParameterUtil.getParameterString("cf", new Object[]{field});
          childComponent = builderContext.getOldChildTemplateComponent(templateRefName);
          if (childComponent == null) {
            childComponent = TemplateComponent.create(templateName, globalTemplate, templateRefName, childTemplateParameters);
          } else {
            childComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childComponent = TemplateComponent.create(templateName);
          childComponent.setTemplateParameters(childTemplateParameters);
        }
        
        childComponent.setRefName("cf");
        childComponent.setCallParam(field);
        if ((globalTemplate != null)) {
          // Here the child is attached to globalTemplate, the same current component
          // renderTemplate uses.
          globalTemplate.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
        }
        // Recurses so the editor builds its own child components.
        TemplateComponent.buildComponentTree(childComponent, builderContext); 
      }
    }
  }

}
