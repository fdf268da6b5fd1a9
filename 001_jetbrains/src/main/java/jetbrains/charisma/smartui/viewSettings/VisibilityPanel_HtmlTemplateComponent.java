/*
 * Renders a panel of checkboxes that lets the current user choose which fields are shown for a
 * search request. There is one row per distinct featured field of the context projects, and custom
 * fields whose type is read-only are skipped. Each row holds a checkbox that shows and toggles the
 * field's visibility in the request's property-visibility entity, a label, and a nested
 * ProjectUsages component listing the projects where the field is used. doBuildComponentTree and
 * renderTemplate walk the same filtered field list and create or reuse the same per-field child
 * component, so the two passes must stay in step. Users with application admin permission also get
 * a note linking to the Projects administration page.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Reads the template parameters "searchRequest" (the request whose field visibility is edited),
 * "contextProjects" (the projects whose fields are offered) and "multiColumn" (the layout switch).
 */
public class VisibilityPanel_HtmlTemplateComponent extends TemplateComponent {

  /**
   * These constructors forward to TemplateComponent with a parent component, an action controller,
   * both or neither, plus the given template name and parameters.
   */
  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors that take no name fix the template name to "VisibilityPanel" and have
   * neither a parent nor an action controller.
   */
  public VisibilityPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VisibilityPanel", templateParameters);
  }

  public VisibilityPanel_HtmlTemplateComponent() {
    super(null, null, "VisibilityPanel");
  }

  /**
   * A click on a field's checkbox shows or hides that field in the search request's view; the
   * field comes as the checkbox's parameter 0.
   */
  protected void initEventHandlers() {
    // The handler is bound to the click event of the visibilityCheckbox1 widget. Each rendered
    // checkbox writes the field into its p0 attribute through the typeConvertManager, and that
    // attribute is where parameter 0 comes from.
    addEventHandler(new TemplateEventHandler(getWidget("visibilityCheckbox1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        BaseField field = HtmlComponentUtil.getParameter(0, BaseField.class);
        // If parameter 0 does not resolve to a BaseField, the click changes nothing.
        if (field != null) {
          Entity propertyVisibility = IssueRequestDataHolder.get().getPropertyVisibility((Entity) getTemplateParameters().get("searchRequest"));
          // The new state is the negation of the stored visibility, not the checkbox's posted
          // value, so a click always flips whatever is currently saved for the request.
          field.setVisible(propertyVisibility, !(field.isVisible(propertyVisibility)));
        }
      }
    }));
  }

  protected void onEnter() {
    // renderTemplate unboxes "multiColumn" as a Boolean, so a missing parameter would throw
    // NullPointerException there. Defaulting it to false gives the single-column layout instead.
    if (getTemplateParameters().get("multiColumn") == null) {
      getTemplateParameters().put("multiColumn", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel's id comes from the labeled input name "visibilityPanel" and is registered as the
    // refresh element id. When tryRenderHidden reports that it has handled the output, no panel
    // markup is emitted.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The flag sets exactly one of two classes. With multiColumn false, the outer div gets
    // "cf-settings-list" and the inner div an empty class. With true, the outer class is empty and
    // the inner div gets "multicolumn".
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multiColumn"))) {
      builderContext.append("cf-settings-list");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"");
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multiColumn"))) {
      builderContext.append("multicolumn");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (BaseField f : ((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFields()) {
      // Fields whose custom field prototype has a ReadOnlyFieldType are not offered.
      // doBuildComponentTree applies the same test, so the children built there match the rows
      // rendered here.
      if (f instanceof CategorizedCustomField && (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CategorizedCustomField) f).getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getType(((CategorizedCustomField) f).getCustomFieldPrototype()) instanceof ReadOnlyFieldType)) {
        continue;
      }
    
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The name encodes the checkbox input name with the field as a post parameter, and the id is
      // checked from the same input name plus the field, which makes each row's id unique per
      // field. The label's for attribute recomputes this id with getParameterString, so both must
      // use the same name and arguments.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), new Object[]{f})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckbox1"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(f)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), f})));
      builderContext.append("\"");
      // A field is disabled only in summary mode when it is not one of the user's one-liner
      // visible fields. The same test marks the checkbox, the label and the description div.
      if (((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDisabled(f)) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      // The checkbox's checked state is the field's current visibility in the request, registered
      // as this row's input value under the posted parameter name. InputUtil.toBoolean turns the
      // registered value into the flag that decides whether checked is written.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(f.isVisible(IssueRequestDataHolder.get().getPropertyVisibility((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), true, new Object[]{f}), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("visibilityCheckbox1Label"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(f)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1Label"), f})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // getName gives both the tooltip and the visible label text, so the two always match.
      builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getName(f)));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      if (((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDisabled(f)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("visibilityCheckbox1"), f}));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getName(f)));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
    
    
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"");
      // The anonymous function only returns f, so this is the same isDisabled(f) test used for the
      // checkbox and the label.
      if (((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDisabled(new _FunctionTypes._return_P0_E0<BaseField>() {

        public BaseField invoke() {
          return f;
        }
      }.invoke())) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityPanel.Used_in_{projects}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          // The child gets the projects where the field is used, from getUsedInProjects, and opens
          // on its "Main" tab.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("projects", ((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUsedInProjects(f));
          childTemplateParameters.put("defaultTab", "Main");
    
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            // The child name combines "usage" with the field, so every field has its own child. If
            // a child by that name already exists, it is reused and only its parameters are
            // replaced.
            String childTemplateName = ParameterUtil.getParameterString("usage", new Object[]{f});
            childTemplateComponent = (TemplateComponent) (builderContext.getOldChildTemplateComponent(childTemplateName));
            if (childTemplateComponent == null) {
              childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component, the child is created with no parent, controller or name,
            // so it is not registered anywhere.
            childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
    
          childTemplateComponent.setRefName("usage");
          // Ref name "usage" and call parameter f tie this child instance to its field's row.
          childTemplateComponent.setCallParam(f);
    
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            // The child is attached to the current component under its template name before it is
            // built into the output.
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }});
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
    }
    // Closes the inner layout div once every row has been written.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Only users with the ADMIN_APP permission see the hint about reordering project fields and
    // the link to administration.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(IssueRequestDataHolder.get().getMe(), "User")).hasPermission(Permission.ADMIN_APP, IssueRequestDataHolder.get().getMe())) {
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityPanel.You_can_change_the_order_of_project_fields_in_UI_in_{Administration}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // Links to the Projects template page with no query parameters.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[0])));
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityPanel.Administration", builderContext, new Object[0]);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }});
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VisibilityPanel.Click_on_a_project_select_Fields_tab_drag_rows", builderContext, new Object[0]);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();
    }
    // Closes the outer panel div whose id was registered as the refresh element.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Creates or reuses one ProjectUsages child per shown field, with the same filter, child name
   * and parameters as renderTemplate, and builds each child's component tree. It emits no markup.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (BaseField f : ((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFields()) {
      if (f instanceof CategorizedCustomField && (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CategorizedCustomField) f).getCustomFieldPrototype(), "AbstractCustomFieldPrototype")).getType(((CategorizedCustomField) f).getCustomFieldPrototype()) instanceof ReadOnlyFieldType)) {
        continue;
      }
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("projects", ((VisibilityPanel_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUsedInProjects(f));
      childTemplateParameters.put("defaultTab", "Main");
    
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("usage", new Object[]{f});
        childTemplateComponent = (TemplateComponent) (builderContext.getOldChildTemplateComponent(childTemplateName));
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration with the current component happens only when one exists. A detached child
        // built below is still passed to buildComponentTree.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
      }
    
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Collects the featured fields for the current user across the context projects, using the
   * VISIBILITY alias flag. distinct() drops repeats, so a field returned for two context projects
   * gives a single row.
   */
  Iterable<BaseField> getFields() {
    return Sequence.fromIterable(BaseField.getFeaturedFields(IssueRequestDataHolder.get().getMe(), (Iterable<Entity>) getTemplateParameters().get("contextProjects"), AliasFlag.VISIBILITY)).distinct();
  }

  /**
   * Outside summary mode nothing is disabled. In summary mode, if the user's one-liner fields are,
   * say, only A and B, then a row for field C gets true and rows A and B get false.
   */
  public boolean isDisabled(final BaseField field) {
    if (IssueRequestDataHolder.get().isSummaryMode((Entity) getTemplateParameters().get("searchRequest"))) {
      Iterable<BaseField> fields = BaseField.getOneLinerVisibleFields(IssueRequestDataHolder.get().getMe());
      return !(Sequence.fromIterable(fields).contains(field));
    } else {
      return false;
    }
  }

  /**
   * Takes the first alias marked as a visibility alias and upper-cases its first character, so
   * "priority" becomes "Priority". The field must have such an alias with at least one character,
   * because charAt(0) on an empty alias throws StringIndexOutOfBoundsException.
   */
  private String getName(final BaseField baseField) {
    String alias = ((FieldAlias) Sequence.fromIterable(baseField.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {

      public boolean accept(FieldAlias it) {
        return it.isVisibility();
      }
    })).getAlias();
    return Character.toUpperCase(alias.charAt(0)) + StringUtils.substring(alias, 1);
  }

  /**
   * For a categorized custom field, returns the projects of its prototype that are accessible to
   * the current user. For any other field, returns every project where the user holds READ_ISSUE.
   */
  private Iterable<Entity> getUsedInProjects(BaseField baseField) {
    Iterable<Entity> usedInProjects;
    if (baseField instanceof CategorizedCustomField) {
      CategorizedCustomField field = (CategorizedCustomField) baseField;
      Entity prototype = field.getCustomFieldPrototype();
      usedInProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getAccessibleProjects(IssueRequestDataHolder.get().getMe(), true, prototype);
    } else {
      usedInProjects = ((UserImpl) DnqUtils.getPersistentClassInstance(IssueRequestDataHolder.get().getMe(), "User")).getProjects(Permission.READ_ISSUE, IssueRequestDataHolder.get().getMe());
    }
    return usedInProjects;
  }
}
