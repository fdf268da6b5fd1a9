/*
 * Renders an admin list of every CustomFieldPrototype entity as a div. The div holds a "create"
 * link, a header table and a sortable ul with one CustomField child component per prototype,
 * ordered by the ordinal property. If no prototypes exist, the div holds a localized message
 * instead. A "neworder" event on the customFieldsOrder widget rewrites each posted prototype's
 * ordinal to its position in the posted list. onEnter registers a listener that refreshes this
 * component whenever a prototype is added or removed, and onDestroy unregisters it.
 * doBuildComponentTree repeats renderTemplate's child-creation loop without writing HTML, so both
 * paths give each prototype the same child name and the same parameters.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CustomFieldsList_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Reset to true by the before-render handler at the start of each render.
   */
  private boolean odd;
  /**
   * Created in onEnter and kept so onDestroy can unregister this same listener instance.
   */
  private EntityAdapter prototypeListener;
  /**
   * Starts as an empty HashSet, created in initTemplateProperties.
   */
  private Set<Entity> notAccessiblePrototypes;
  /**
   * Re-queried before each render, sorted by ordinal. renderTemplate and doBuildComponentTree run
   * their own queries rather than reading this field.
   */
  private Iterable<Entity> customFields;

  /**
   * The constructors differ only in which controller and parent they pass up; a null argument
   * means none.
   */
  public CustomFieldsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomFieldsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomFieldsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomFieldsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no name use the template name "CustomFieldsList".
   */
  public CustomFieldsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomFieldsList", templateParameters);
  }

  public CustomFieldsList_HtmlTemplateComponent() {
    super(null, null, "CustomFieldsList");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = true;
        // Runs before every render, so the prototype list reflects the store at render time, not
        // at construction.
        customFields = QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true));
      }
    };
    // Bound to the "neworder" event name of the customFieldsOrder widget, which is the ul rendered
    // in renderTemplate.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("customFieldsOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        int i = 0;
        // Posted values arrive as entities in list order, and each gets the next ordinal. For a
        // posted order [C, A, B], C gets 0, A gets 1 and B gets 2, because i++ assigns the value
        // before incrementing.
        for (Entity proto : ListSequence.fromList(ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("customFieldsOrder")).getWidgetId(), Entity.class, true))) {
          PrimitiveAssociationSemantics.set(proto, "ordinal", i++, Integer.class);
        }
        // Flushes the current transient session so the new ordinals are written out as part of
        // handling this event.
        DnqUtils.getCurrentTransientSession().flush();
      }
    }));
  }


  protected void initTemplateProperties() {
    this.notAccessiblePrototypes = SetSequence.fromSet(new HashSet<Entity>());
  }

  protected void onEnter() {
    // Only additions and removals are overridden, so only those queue a refresh; other
    // EntityAdapter callbacks keep their inherited behavior.
    this.prototypeListener = new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity added) {
        // Queues a full refresh of this component as a command response; the refresh targets the
        // element id set in renderTemplate.
        Widget.addCommandResponseSafe(CustomFieldsList_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldsList_HtmlTemplateComponent.this));
      }

      @Override
      public void removedAsync(Entity removed) {
        Widget.addCommandResponseSafe(CustomFieldsList_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldsList_HtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("CustomFieldPrototype", this.prototypeListener);
  }

  @Override
  protected void onDestroy() {
    // The try/finally makes super.onDestroy run even if removing the listener throws.
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("CustomFieldPrototype", this.prototypeListener);
    } finally {
      super.onDestroy();
    }
  }


  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Uses the "id" parameter when present, otherwise the full labeled input name of "fieldsList".
    // The result becomes the element id a refresh replaces.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldsList"));
    this.setRefreshElementId(id);
    // Returns early when tryRenderHidden has already handled output for this id.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fieldsList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same default as above, so the div's id matches the refresh element id
    // unless checkId changes it.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fieldsList"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomFieldLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomFieldLink"))));
    builderContext.append("\"");
    builderContext.append(" class=\"table__action-before\"");
    builderContext.append(" href=\"");
    // The link points to the CustomFieldPrototypeMaster template with the "prototype" query
    // parameter set to null.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldPrototypeMaster", "", new QueryParameter("prototype", null, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Create_custom_field", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // This emptiness check is a separate query; when it finds nothing, the else branch writes only
    // the "No_custom_fields_created" message inside the div.
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("CustomFieldPrototype")))) {
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"table sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The col elements define 9 columns: 1 at 1%, 1 at 17%, 6 sharing one col span and 1 at 12%.
      // The header matches them with a colspan-2 cell plus 7 single cells, 2 + 7 = 9.
      builderContext.append("<col width=\"1%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col span=\"6\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"12%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The first header spans the drag-handle column and the name column.
      builderContext.append("<th colspan=\"2\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"dragable-title\"></span>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Name", builderContext);
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"table__count\"");
      builderContext.append(">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList._drag_rows_to_reorder", builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Type", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Defaults", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Access", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Default_Visibilty", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Auto_Attach", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.Usages", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The empty last header sits over the 12% column.
      builderContext.append("<th></th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // The table holds only the header; rows are rendered as li items of the separate ul below,
      // each with class "sortable".
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Hidden input named after the customFieldsOrder labeled input; the neworder handler reads
      // that widget's labeled input values.
      builderContext.append("<input type=\"hidden\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();

      // Queries the prototypes again, sorted by ordinal, so row order follows the stored ordinals.
      for (Iterator iterator = QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true)).iterator(); iterator.hasNext(); ) {
        Entity f = (Entity) iterator.next();
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder_si"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // p0 carries the prototype converted to a string by the typeConvertManager.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(f)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing f to checkId gives each li an id tied to its own prototype.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder_si"), f)));
        builderContext.append("\"");
        builderContext.append(" class=\"sortable\"");
        builderContext.append(">");
        // The child's parameters are the prototype and this component's "onDeleteDlg" parameter,
        // passed on as "onDelete". The cast is unchecked, and a missing entry puts null.
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("prototype", f);
        childTemplateParameters.put("onDelete", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDeleteDlg"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The child name is derived from "cf" and the prototype, so a later render finds the
          // same child through getOldChildTemplateComponent. That child is reused and given fresh
          // parameters instead of being rebuilt.
          String childTemplateName = ParameterUtil.getParameterString("cf", f);
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new CustomField_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is created with no controller, parent or name.
          childTemplateComponent = new CustomField_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }

        // The ref name "cf" and the call parameter f identify this child among its siblings.
        childTemplateComponent.setRefName("cf");
        childTemplateComponent.setCallParam(f);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registers the child under its template name, which is the per-prototype name computed
          // above.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // Renders the CustomField child inside this li.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    } else {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CustomFieldsList.No_custom_fields_created", builderContext);
    }

    // Matches the increaseIndent done after the opening div, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same per-prototype children as renderTemplate, using the same names and parameters,
   * without producing HTML. This lets events address the children before anything is rendered.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    if (!(QueryOperations.isEmpty(QueryOperations.queryGetAll("CustomFieldPrototype")))) {
      for (Iterator iterator = QueryOperations.query(QueryOperations.queryGetAll("CustomFieldPrototype"), "CustomFieldPrototype", new SortByProperty(null, "ordinal", true)).iterator(); iterator.hasNext(); ) {
        Entity f = (Entity) iterator.next();
        {
          final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("prototype", f);
          childTemplateParameters.put("onDelete", (_FunctionTypes._void_P2_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("onDeleteDlg"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = ParameterUtil.getParameterString("cf", f);
            // Reuses the child left from a previous build when one exists under this prototype's
            // name.
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new CustomField_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            // The child is attached to the current component only when one exists.
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            // Without a current component, the child is built from its parameters alone and is not
            // attached anywhere.
            childTemplateComponent = new CustomField_HtmlTemplateComponent(childTemplateParameters);
          }
          // Recurses so the CustomField child builds its own subtree.
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

}
