/*
 * Renders an HTML fragment for the bundle entity in the "bundle" template parameter: a table of
 * its values with owner and description, or a message when it has none. When the bundle is
 * editable, it also renders links to add, copy, merge, edit and delete values. A before-render
 * handler stores the editable flag and the set of fields that may not be touched, and
 * renderTemplate reads those fields together with the "canCopy" and "canMerge" parameters, which
 * onEnter defaults to false. onEnter registers an entity listener on the bundle, update swaps that
 * listener when the bundle changes and then queues a refresh, and onDestroy unregisters it. Every
 * increaseIndent on the TBuilderContext is matched by a decreaseIndent, so closing tags line up
 * with their openers.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Component state is the "bundle" parameter plus the fields below; the listener ties the component
 * to the bundle from onEnter until onDestroy.
 */
public class OwnedFieldBundleValues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Toggle used by isOdd; the before-render handler resets it to true, so the first isOdd call
   * after that returns false.
   */
  private boolean odd;
  /**
   * Result of JobUtil.getEditableAndListen, stored by the before-render handler; it gates the add,
   * copy, merge, edit and delete controls and the extra fourth column.
   */
  private boolean editable;
  /**
   * Fields shown greyed out, with no edit link and a disabled Delete label; filled once per render
   * by JobUtil.getNotAccessibleFields and tested per row with QueryOperations.contains.
   */
  private Iterable<Entity> notAccessibleFields;
  /**
   * Listener registered with EventsMultiplexer for the current bundle, kept so removeListener can
   * unregister the same instance; stays null if onEnter finds no bundle.
   */
  private IEntityListener<Entity> bundleListener;


  /**
   * The constructors differ only in whether a controller, a parent or both are given; the missing
   * one is passed to TemplateComponent as null.
   */
  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without an explicit name the template is "OwnedFieldBundleValues", the same word that prefixes
   * this template's message keys.
   */
  public OwnedFieldBundleValues_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "OwnedFieldBundleValues", templateParameters);
  }
  public OwnedFieldBundleValues_HtmlTemplateComponent() {
    super(null, null, "OwnedFieldBundleValues");
  }
  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>()
    {
      public void invoke(TBuilderContext builderContext)
       {
        // The component itself is passed along with the bundle; the returned boolean becomes the
        // editable flag for this render.
        OwnedFieldBundleValues_HtmlTemplateComponent.this.editable = JobUtil.getEditableAndListen(((Entity)OwnedFieldBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")), OwnedFieldBundleValues_HtmlTemplateComponent.this);
        // Restarts the isOdd alternation.
        OwnedFieldBundleValues_HtmlTemplateComponent.this.odd = true;
        // Computed once per render, so each table row only needs a membership test.
        OwnedFieldBundleValues_HtmlTemplateComponent.this.notAccessibleFields = JobUtil.getNotAccessibleFields(((Entity)OwnedFieldBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")));
      }
    }
    ;

  }
  @Override
  protected void onEnter() {
    // renderTemplate casts these entries to Boolean and unboxes them, so a missing entry would
    // unbox null and throw NullPointerException; storing false here prevents that, while a value
    // passed in by the caller is kept.
    if (getTemplateParameters().get("canMerge")==null) {
      getTemplateParameters().put("canMerge", false);
    }
    if (getTemplateParameters().get("canCopy")==null) {
      getTemplateParameters().put("canCopy", false);
    }
    // Registered only after the defaults are in place; addListener skips a null bundle.
    this.addListener();
  }
  @Override
  protected void onDestroy() {
    // The finally block makes the superclass teardown run even if unregistering the listener
    // throws.
    try {
      removeListener();
    } finally {
      super.onDestroy();
    }
  }
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labeled input name "ownedFieldValues" and becomes the refresh target;
    // the same arguments go to checkId for the outer div's id attribute below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldValues")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has written the output, nothing else is rendered.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    // Outer div: cn gets the reference path for "ownedFieldValues", followed by the template
    // parameter attributes and the id.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownedFieldValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldValues")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Empty bundle, tested on the "children" association: a localized message, a delimiter and,
      // only when editable, an action div. Any other bundle takes the table branch below.
      if (QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "children"))) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.Bundle_has_no_fields", builderContext, new Object[]{});
        builderContext.appendIndent();
        builderContext.append("<div class=\"block-delimiter\"></div>");
        builderContext.appendNewLine();
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"table__action-before_row\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Four cases from the two flags. Both set gives one message with add, copy and merge
          // links. Only canCopy gives add and copy, and only canMerge gives add and merge. With
          // neither set, the action div is written with nothing inside. For example, canCopy=true
          // with canMerge=false takes the inner else and passes two closures.
          if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy"))) {
            if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"))) {
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.{Add}_{copy}_from_another_bundle_or_{merge}_this_bundle_to_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>()
              {
                // The closures are passed in the same order as the braced words in the message key
                // ({Add}, {copy}, {merge}). Each writes one link whose cn and id derive from its
                // own label, here "createNewField".
                public void invoke(TBuilderContext builderContext)
                 {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField")})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"yt-link-action\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value", new Object[]{})));
                  builderContext.append("</a>");
                }
              }, new _FunctionTypes._void_P1_E0<TBuilderContext>()
              {
                // Second placeholder: the copy link, labeled "copyValuesFromBundle".
                public void invoke(TBuilderContext builderContext)
                 {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle")})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"yt-link-action\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.copy_values", new Object[]{})));
                  builderContext.append("</a>");
                }
              }, new _FunctionTypes._void_P1_E0<TBuilderContext>()
              {
                // Third placeholder: the merge link, labeled "merge".
                public void invoke(TBuilderContext builderContext)
                 {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge")})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"yt-link-action\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge", new Object[]{})));
                  builderContext.append("</a>");
                }
              }});
            } else {
              ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.{Add}_or_{copy}_from_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>()
              {
                // Same add link as in the three-link case; only the message key and the number of
                // closures differ.
                public void invoke(TBuilderContext builderContext)
                 {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField")})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"yt-link-action\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value", new Object[]{})));
                  builderContext.append("</a>");
                }
              }, new _FunctionTypes._void_P1_E0<TBuilderContext>()
              {
                // Copy link, filling the {copy} placeholder.
                public void invoke(TBuilderContext builderContext)
                 {
                  builderContext.append("<a");
                  builderContext.append(" cn=\"");
                  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                  builderContext.append("\"");
                  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                  builderContext.append(" id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle")})));
                  builderContext.append("\"");
                  builderContext.append(" class=\"yt-link-action\"");
                  builderContext.append(" href=\"javascript:void(0)\">");
                  builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.copy_values", new Object[]{})));
                  builderContext.append("</a>");
                }
              }});
            }
          } else if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"))) {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.{Add}_or_{merge}_this_bundle_to_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>()
            {
              public void invoke(TBuilderContext builderContext)
               {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField")})));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value", new Object[]{})));
                builderContext.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>()
            {
              public void invoke(TBuilderContext builderContext)
               {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge")})));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge", new Object[]{})));
                builderContext.append("</a>");
              }
            }});
          }
          // Closes the action div, whichever case filled it.
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      } else {
        // Non-empty bundle: action links are written directly instead of through a message. Their
        // labels end in 2, which gives them reference paths and ids separate from the empty-bundle
        // links.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"table__action-before\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField2")})));
          builderContext.append("\"");
          builderContext.append(" class=\"yt-link-action\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.Add_value", builderContext, new Object[]{});
          builderContext.append("</a>");
          builderContext.appendNewLine();
          // Copy link only when canCopy; its title is a localized string.
          if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy"))) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2")})));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("OwnedFieldBundleValues.Copy_fields_from_another_bundle", new Object[]{builderContext})));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.Copy_value", builderContext, new Object[]{});
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          // Merge link only when canMerge; when both flags are set it follows the copy link.
          if (((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"))) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge2")})));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("OwnedFieldBundleValues.Merge_to_another_bundle", new Object[]{builderContext})));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Merge", new Object[]{})));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        // The table's second class name comes from InlineClassIdMap for this template's key and is
        // written without escaping.
        builderContext.append("<table class=\"table ");
        builderContext.append(InlineClassIdMap.getInstance().getId("OwnedFieldBundleValues_k6cfd1_b0b0a0a0a0a"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Three data columns, plus a fourth of 13% width only when editable. The header row and
        // each body row add a matching fourth cell under the same test, so an editable bundle
        // gives 4 th and 4 td per row and a read-only one gives 3.
        builderContext.append("<col span=\"3\"/>");
        builderContext.appendNewLine();
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<col width=\"13%\"/>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.Name", builderContext, new Object[]{});
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.Owner", builderContext, new Object[]{});
        builderContext.append("</th>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<th>");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.Description", builderContext, new Object[]{});
        builderContext.append("</th>");
        builderContext.appendNewLine();
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<th>&nbsp;</th>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        // Rows follow the order returned by getSorted on the "OwnedFieldBundle" persistent class
        // instance; the bundle parameter is read separately for the lookup and for the argument.
        for (Entity field : ((OwnedFieldBundleImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "OwnedFieldBundle")).getSorted(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          // The name sits in a one-cell inner table with class table-inner.
          builderContext.append("<td><table");
          builderContext.append(" class=\"table-inner\"");
          builderContext.append("><tr");
          builderContext.append("><td");
          builderContext.append(">");
          // Name cell cases: editable and listed in notAccessibleFields gives a lightText span;
          // editable and accessible gives an edit link; read-only gives the bare escaped name.
          if (editable) {
            if (QueryOperations.contains(((OwnedFieldBundleValues_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).notAccessibleFields, field)) {
              builderContext.append("<span");
              builderContext.append(" class=\"lightText\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
              builderContext.append("</span>");
            } else if (editable) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
              builderContext.append("\"");
              builderContext.append(" p0=\"");
              // p0 carries the row's field as converted to a string by typeConvertManager, so the
              // edit action receives this row's field.
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(field)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              // The field is among the checkId arguments, so each row's edit link gets its own id
              // input.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), field})));
              builderContext.append("\"");
              builderContext.append(" class=\"");
              // The link's class is the field's getMyColor result, appended without
              // HtmlStringUtil.html.
              builderContext.append(((FieldImpl)DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field));
              builderContext.append("\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
              builderContext.append("</a>");
            } else {
              builderContext.append("<span");
              builderContext.append(" class=\"");
              builderContext.append(((FieldImpl)DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field));
              builderContext.append("\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
              builderContext.append("</span>");
            }
          } else {
            // Read-only: the name with no surrounding element.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
          }
          builderContext.append("</td></tr></table></td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td class=\"");
          // Owner cell: the same null test on "owner" picks the lightText class and, below, the
          // localized no_owner text instead of the owner's fullName, so class and content always
          // agree.
          if (EntityOperations.equals(AssociationSemantics.getToOne(field, "owner"), null)) {
            builderContext.append("lightText");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (!(EntityOperations.equals(AssociationSemantics.getToOne(field, "owner"), null))) {
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "owner"), "fullName", String.class, null)));
          } else {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.no_owner", builderContext, new Object[]{});
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td class=\"");
          // isEmpty and isNotEmpty are exact negations. A null or zero-length description
          // therefore gets the lightText class and the no_description message, and any other
          // description gets the class-less cell with its escaped text.
          if (isEmpty_cbs8nt_a0w0d0a0a0l0g0a0a0a0f0b0d((String)PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>"))) {
            builderContext.append("lightText");
          }
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          if (isNotEmpty_cbs8nt_a0a0a0z0d0a0a0l0g0a0a0a0f0b0d((String)PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>"))) {
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>")));
          } else {
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("OwnedFieldBundleValues.no_description", builderContext, new Object[]{});
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          // Actions cell, present only when editable, to match the extra column and header cell.
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<td class=\"table__actions\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // Fields listed in notAccessibleFields show a disabled Delete label with no cn or id,
            // so there is nothing to click.
            if (QueryOperations.contains(((OwnedFieldBundleValues_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).notAccessibleFields, field)) {
              builderContext.appendIndent();
              builderContext.append("<span");
              builderContext.append(" class=\"table__actions_i table__actions_i_disabled\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Delete", new Object[]{})));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
              builderContext.append("\"");
              // p0 is the field and p1 its name, both converted by typeConvertManager; the id
              // arguments include the field and the name as well.
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(field)));
              builderContext.append("\"");
              builderContext.append(" p1=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(field, "name", String.class, null))));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), field, PrimitiveAssociationSemantics.get(field, "name", String.class, null)})));
              builderContext.append("\"");
              builderContext.append(" class=\"table__actions_i\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Delete", new Object[]{})));
              builderContext.append("</a>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          }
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
    // Closes the outer div opened before the branch, on both paths.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Flips odd and returns the new value. After the handler sets true, successive calls return
   * false, true, false, and so on.
   */
  private boolean isOdd() {
    odd = !odd;
    return odd;
  }

  /**
   * Returns the flag from the most recent before-render handler run; it is false, the Java
   * default, until the handler has run.
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * Points the component at another bundle and queues a refresh. The refresh is added even when
   * the bundle is unchanged, so calling update with the same entity just re-renders.
   */
  public void update(Entity newBundle) {
    if (!(EntityOperations.equals(((Entity)getTemplateParameters().get("bundle")), newBundle))) {
      // Order matters: removeListener reads the bundle from the parameters, so it must run before
      // the new bundle is stored or it would target the new entity. addListener then reads and
      // registers on the new one.
      this.removeListener();
      getTemplateParameters().put("bundle", newBundle);
      this.addListener();
    }
    // The refresh of this component is added as a command response for the widget.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * A null bundle gets no listener, and bundleListener keeps whatever value it had before (null on
   * the first call).
   */
  private void addListener() {
    if (!(EntityOperations.equals(((Entity)getTemplateParameters().get("bundle")), null))) {
      // The instance JobUtil builds is stored first, then registered, so removeListener can pass
      // the very same object back to EventsMultiplexer.
      bundleListener = JobUtil.createBundleListener(this, ((Entity)getTemplateParameters().get("bundle")));
      EventsMultiplexer.getInstance().addListener(((Entity)getTemplateParameters().get("bundle")), bundleListener);
    }
  }

  /**
   * Unregisters from whichever bundle is in the parameters at call time; skipped entirely when no
   * listener was ever created.
   */
  private void removeListener() {
    if (bundleListener != null) {
      EventsMultiplexer.removeListenerSafe(((Entity)getTemplateParameters().get("bundle")), bundleListener);
    }
  }

  /**
   * True for null or zero length: "" gives true, while "a" and " " give false, since whitespace is
   * not trimmed.
   */
  public static boolean isEmpty_cbs8nt_a0w0d0a0a0l0g0a0a0a0f0b0d(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Exact negation of isEmpty above: null gives false, "" gives false, "x" gives true.
   */
  public static boolean isNotEmpty_cbs8nt_a0a0a0z0d0a0a0l0g0a0a0a0f0b0d(String value) {
    return value != null && value.length() > 0;
  }
}
