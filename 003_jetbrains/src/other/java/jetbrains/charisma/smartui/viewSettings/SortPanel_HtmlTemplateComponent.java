/*
 * Renders an HTML panel for choosing sort properties and handles clicks on its links. Both
 * rendering and the handlers work on the FilterData stored under the template parameter
 * "filterData". The panel shows one active list item, with a "sortedLink" and a "remove" link, for
 * each sort property of the checked filter. It then shows one item, with "unsortedLink" and "add",
 * for each remaining sortable property. Every link carries its property in p0. A click decodes
 * that property, changes the FilterData's sort and queues a refresh of the whole panel, so the
 * next render shows the new state.
 */
package jetbrains.charisma.smartui.viewSettings;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.PropertyImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class SortPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in which of action, parent, refName and params they pass on. The
   * two constructors without a refName use "SortPanel".
   */
  public SortPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    super(null, parentTemplateComponent, refName, params);
  }
  public SortPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }
  public SortPanel_HtmlTemplateComponent(TemplateActionController action, String refName, Map<String, Object> params) {
    super(action, null, refName, params);
  }
  public SortPanel_HtmlTemplateComponent(TemplateActionController action, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> params) {
    super(action, parentTemplateComponent, refName, params);
  }
  public SortPanel_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "SortPanel", params);
  }
  public SortPanel_HtmlTemplateComponent() {
    super(null, null, "SortPanel");
  }

  /**
   * Each handler is keyed by the click event of a widget whose name matches a cn ref path written
   * in renderTemplate, so renaming one side breaks the link. Parameter 0 is the p0 attribute of
   * the clicked link, turned back into an Entity and then into a category.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("unsortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((FilterData) getTemplateParameters().get("filterData")).setSort(PropertyImpl.toCategory(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)));
        // The refresh response re-renders this component and targets the element id stored by
        // setRefreshElementId during rendering.
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("sortedLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((FilterData) getTemplateParameters().get("filterData")).setSort(PropertyImpl.toCategory(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)));
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("add").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((FilterData) getTemplateParameters().get("filterData")).addSort(PropertyImpl.toCategory(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)));
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("remove").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((FilterData) getTemplateParameters().get("filterData")).deleteSort(PropertyImpl.toCategory(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)));
        Widget.addCommandResponseSafe(SortPanel_HtmlTemplateComponent.this, HtmlTemplate.refresh(SortPanel_HtmlTemplateComponent.this));
      }
    }));
  }
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  protected void doBeforeRender(TBuilderContext builderContext) {
  }
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh id is stored before the hidden check, so a refresh can still target this panel
    // when tryRenderHidden handles the render. When that call returns true, nothing below is
    // written.
    String refreshId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"));
    setRefreshElementId(refreshId);
    if (tryRenderHidden(rootMap, builderContext, refreshId)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The div id is built by checkId from the same "id" key and "sortPanel" name used for
    // refreshId, and the refresh targets that id.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel widthAuto container\"");
    builderContext.append(" style=\"margin: 0\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Opens three nested levels: the outer div, the content div and the list. Each increaseIndent
    // here is matched by a decreaseIndent after the loops.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"settingsSort\" style=\"display: block\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Lists the checked filter's current sort properties in the order the query returns them,
      // each as an active item.
      for (final Entity sortProperty : PropertyImpl.toProperties(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getCheckedFilter().getSortProperties())) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"active\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortedLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 holds the property converted to a string by the typeConvertManager bean and
        // HTML-escaped. The click handlers decode it with getParameter(0, Entity.class).
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortProperty)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing sortProperty to checkId as well gives each row's link an id tied to its own
        // property rather than one shared id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortedLink"), sortProperty)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // If the "name" property comes back as the null default, Java string concatenation
        // produces the title "Sort by null".
        builderContext.append(HtmlStringUtil.html("Sort by " + PrimitiveAssociationSemantics.<String>get(sortProperty, "name", String.class, null)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(sortProperty, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortProperty)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), sortProperty)));
        builderContext.append("\"");
        builderContext.append(" class=\"hoverAction\"");
        // The remove link's visible content is just a non-breaking space, with its look coming
        // from the hoverAction class.
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // Runs the sort-property query again and excludes those properties from all sortable values,
      // so a property already sorted on is offered here only if exclude keeps it. Each remaining
      // property gets an inactive item with a name link and an add link.
      for (final Entity sortProperty : QueryOperations.exclude(PropertyImpl.getSortableValues(), PropertyImpl.toProperties(((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getCheckedFilter().getSortProperties()))) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("unsortedLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortProperty)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("unsortedLink"), sortProperty)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html("Sort by " + PrimitiveAssociationSemantics.<String>get(sortProperty, "name", String.class, null)));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(sortProperty, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("add"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(sortProperty)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("add"), sortProperty)));
        builderContext.append("\"");
        builderContext.append(" class=\"hoverAction\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    // Closes the list, the content div and the outer div in reverse order, undoing the three
    // indent levels opened before the loops.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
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
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Inside a parent component, the component rendered under refId last time is reused when it
   * exists, so its state survives a re-render. Otherwise a new child is created. With no current
   * component, a top-level panel named "SortPanel" is created. In every case the passed params
   * replace the template parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String refId, Map<String, Object> params) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(refId);
      if (templateComponent == null) {
        templateComponent = new SortPanel_HtmlTemplateComponent(parentTemplateComponent, refId);
      }
    } else {
      templateComponent = new SortPanel_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(params);
    return templateComponent;
  }
}
