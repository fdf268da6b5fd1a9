/*
 * Renders and drives a panel that edits a list of sort fields held in the template parameters.
 * renderTemplate reads "sortProperties", "hasCustomOrder", "contextProjects" and the
 * customOrderRemoved flag, and writes an ordered list of links. Each link names a widget whose
 * click handler, registered in initEventHandlers, changes the list or the flag and then asks for
 * this panel to be refreshed, which renders it again from the new state. Both rendering and the
 * handlers unbox "hasCustomOrder", so they rely on onEnter having stored a false default when it
 * is absent.
 */
package jetbrains.charisma.smartui.viewSettings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SortPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when a custom order exists but has been taken out of the sort. Rendering then shows an
   * inactive "Custom order" row with a + link instead of the active row with a × link. Starts
   * false, so a panel whose "hasCustomOrder" is true shows the active row first.
   */
  private boolean customOrderRemoved;

  public SortPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SortPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SortPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SortPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name given, the template name "SortPanel" is used; the constructors that take a parent
   * pass no action controller, and the controller ones pass no parent.
   */
  public SortPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SortPanel", templateParameters);
  }

  public SortPanel_HtmlTemplateComponent() {
    super(null, null, "SortPanel");
  }

  /**
   * Each handler is keyed by the click event of a widget that renderTemplate writes into the
   * markup through its cn ref path. Every handler ends by adding a refresh of this panel to the
   * response, so what the user sees always comes from a fresh renderTemplate call.
   */
  protected void initEventHandlers() {

    // unsortedLink is the label of a featured field that is not sorted yet; clicking it replaces
    // the whole sort list with that single field.
    addEventHandler(new TemplateEventHandler(this.getWidget("unsortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {



        // Parameter 0 is the field that renderTemplate wrote into the link's p0 attribute. Without
        // it the list is left alone, but the flag below is still reset and the panel still
        // refreshes.
        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          // The list is cleared and refilled in place, on the same object stored under
          // "sortProperties", so the list reference itself never changes.
          ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).clear();

          ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).addElement(new FieldSort(HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class), null));
        }
        // Copies "hasCustomOrder" into the flag. For example, with hasCustomOrder true, clicking
        // field C leaves sortProperties as [C] and customOrderRemoved true, so the custom order is
        // then drawn as an inactive row with a + link. With hasCustomOrder false both custom-order
        // rows stay hidden.
        customOrderRemoved = (Boolean) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("hasCustomOrder");

        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));

      }
    }));

    // Same effect as unsortedLink, but for a field already in the list. Clicking B when the list
    // is [A, B] leaves only [B].
    addEventHandler(new TemplateEventHandler(this.getWidget("sortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {



        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).clear();

          ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).addElement(new FieldSort(HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class), null));
        }
        customOrderRemoved = (Boolean) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("hasCustomOrder");

        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));

    // Appends the field after the existing entries without clearing them. It leaves the
    // custom-order flag unchanged, so [A] becomes [A, C].
    addEventHandler(new TemplateEventHandler(this.getWidget("add").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {



        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).addElement(new FieldSort(HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class), null));
        }
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));


      }
    }));

    // Drops the clicked field from the sort list. The flag is not touched.
    addEventHandler(new TemplateEventHandler(this.getWidget("remove").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {



        if (HtmlComponentUtil.getParameter(0, BaseField.class) != null) {
          // An explicit iterator is used so entries can be removed while walking the list. Every
          // matching entry goes, not only the first one.
          Iterator<FieldSort> i = ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).iterator();
          while (i.hasNext()) {
            FieldSort sortProperty = i.next();
            // Matching uses the field's equals against the field decoded from p0.
            if (sortProperty.getField().equals(HtmlComponentUtil.<BaseField>getParameter(0, BaseField.class))) {
              i.remove();
            }
          }
        }
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));


      }
    }));

    // Only the flag changes. The list is kept, so the active custom-order row turns into the
    // inactive one with a + link.
    addEventHandler(new TemplateEventHandler(this.getWidget("removeCustomOrder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {




        customOrderRemoved = true;
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));


      }
    }));

    // Clearing the flag brings back the active custom-order row, provided "hasCustomOrder" is
    // true.
    addEventHandler(new TemplateEventHandler(this.getWidget("addCustomOrder").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {




        customOrderRemoved = false;
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));


      }
    }));

    // Clicking the active "Custom order" link clears every field sort. The flag is left as it is,
    // so the custom order stays as the only active row.
    addEventHandler(new TemplateEventHandler(this.getWidget("customOrderSorted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {




        ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).clear();

        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));


      }
    }));

    // The inactive "Custom order" link both clears the list and restores the custom order as
    // active. It ends in the same state as clicking the active link with no fields left.
    addEventHandler(new TemplateEventHandler(this.getWidget("customOrderUnsorted").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {




        ListSequence.fromList(((List<FieldSort>) SortPanel_HtmlTemplateComponent.this.getTemplateParameters().get("sortProperties"))).clear();
        customOrderRemoved = false;

        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));


      }
    }));
  }

  /**
   * Fills in false only when the key is missing, so an explicit value from the caller is kept. The
   * later (Boolean) unboxing casts would fail on null.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("hasCustomOrder") == null) {
      getTemplateParameters().put("hasCustomOrder", false);
    }
  }

  /**
   * Writes, in order: the active custom-order row, one active row per entry of "sortProperties",
   * the inactive custom-order row, and one inactive row per featured field not already sorted.
   * Indent levels are raised and lowered in matching pairs so the nesting of the output stays
   * balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Generated HTML for SortPanel
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"));
    // Recorded as the element that a refresh from the handlers replaces.
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this component, no panel markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");

    // The cn attribute carries the ref path that ties this element to the component on the server
    // side; the same pattern is repeated for each clickable link below.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortPanel"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel cf-settings-list\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<ol");
    builderContext.append(" class=\"settingsSort\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The active row is shown only when a custom order exists and has not been taken out. This
    // line unboxes "hasCustomOrder" and depends on onEnter's default.
    if ((Boolean) ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hasCustomOrder")) && !(customOrderRemoved)) {

      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customOrderSorted"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customOrderSorted"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Custom order</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // The "here" link inside this text has no cn attribute, so none of the handlers above fires
      // for it.
      builderContext.append("(More info ");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"javascript:void(0)\">here</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append(")");
      builderContext.appendNewLine();

      // The × link is wired to removeCustomOrder.
      builderContext.appendIndent();
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeCustomOrder"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeCustomOrder"))));
      builderContext.append("\"");
      builderContext.append(" class=\"sortHover\"");
      builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Each row holds a × link bound to "remove" and a label bound to "sortedLink". Both carry the
    // same field, so either click knows which entry it concerns.
    for (FieldSort sortField : (List<FieldSort>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties")) {

      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"active\"");
      builderContext.append(">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
      builderContext.append("\"");
      // The field is turned into a string by the typeConvertManager bean and HTML-escaped. The
      // handler reads it back as parameter 0 of type BaseField.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField.getField())));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      // The field is passed to checkId together with the widget name, because the same widget name
      // repeats once per row.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), sortField.getField())));
      builderContext.append("\"");
      builderContext.append(" class=\"sortHover\"");
      builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortedLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField.getField())));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortedLink"), sortField.getField())));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Sort by " + sortField.getField().getSortName()));
      builderContext.append("\"");
      builderContext.append(" class=\"sort-label\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // The visible text is the field's sort name followed by the entry's sort direction string;
      // the title attribute omits the direction.
      builderContext.append(HtmlStringUtil.html(sortField.getField().getSortName() + sortField.getSortDirectionString()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Shown only after removeCustomOrder or a field click has set the flag. When both custom-order
    // conditions fail, no custom-order row is drawn at all.
    if (customOrderRemoved) {

      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customOrderUnsorted"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customOrderUnsorted"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Custom order</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("(More info ");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"javascript:void(0)\">here</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append(")");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // The + link is wired to addCustomOrder, which clears the flag again.
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomOrder"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomOrder"))));
      builderContext.append("\"");
      builderContext.append(" class=\"sortHover\"");
      builderContext.append(" href=\"javascript:void(0)\">+</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // featured sortable fields that are not sorted by yet
    for (Iterator iterator = Sequence.fromIterable(BaseField.getFeaturedFields(CurrentUserResidence.getResident(), (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("contextProjects"), AliasFlag.SORT)).subtract(ListSequence.fromList((List<FieldSort>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("sortProperties")).select(new ISelector<FieldSort, BaseField>() {
      public BaseField select(FieldSort it) {
                    return it.getField();
                  }
    })).iterator(); iterator.hasNext();) {
      // The raw iterator yields Object, hence the cast back to BaseField.
      BaseField sortField = (BaseField) iterator.next();

      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      // The + link appends the field to the existing sort list through the add handler.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("add"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField)));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("add"), sortField)));
      builderContext.append("\"");
      builderContext.append(" class=\"sortHover\"");
      builderContext.append(" href=\"javascript:void(0)\">+</a>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<a");

      builderContext.append(" cn=\"");
      // Clicking the name itself replaces the whole sort list with this field, through the
      // unsortedLink handler.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unsortedLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortField)));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);


      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unsortedLink"), sortField)));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Sort by " + sortField.getSortName()));
      builderContext.append("\"");
      builderContext.append(" class=\"sort-label\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // Unsorted fields show only their sort name, with no direction string.
      builderContext.append(HtmlStringUtil.html(sortField.getSortName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // These three decreases close, in turn, the ol and the two div levels opened before the rows.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</ol>");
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

  /**
   * Null-safe read of the flag; a null instance reads as false.
   */
  public static boolean get$CustomOrderRemoved(SortPanel_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.customOrderRemoved;
    }
    return false;
  }

  /**
   * Writes the flag and returns the value written. A null instance is left alone and the method
   * returns false, whatever value was passed.
   */
  public static boolean set$CustomOrderRemoved(SortPanel_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.customOrderRemoved = value;
      return value;
    }
    return false;
  }
}
