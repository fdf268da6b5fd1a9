/*
 * Renders the values of a states bundle, taken from the "bundle" template parameter, as HTML. When
 * the bundle has no children it shows a note and, for editors, add/copy/merge links. Otherwise it
 * shows a header table followed by a sortable list with one row per state: name, description, a
 * link to the issues in that state and, for editors, a delete action. A before-render handler
 * fills the editable flag and the inaccessible-state list that both rendering and the "neworder"
 * reorder handler read. onEnter registers a bundle listener, onDestroy removes it, and update
 * swaps it when the bundle changes and then refreshes the component.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.EditBundleUtil;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The three instance fields are shared state. The before-render handler writes editable and
 * notAccessibleFields; renderTemplate and the reorder event handler read them. bundleListener is
 * owned by addListener and removeListener.
 */
public class StatesBundleValues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Recomputed by JobUtil.getEditableAndListen on every render. It gates the action links, the
   * extra sixth-percent column, the edit links on names, the delete column, and whether a
   * submitted reorder is applied. It is false until the first render.
   */
  private boolean editable;
  /**
   * States in this set are shown as plain light text without an edit link, and their delete action
   * is shown disabled. Membership is tested with QueryOperations.contains for each rendered state.
   */
  private Iterable<Entity> notAccessibleFields;
  /**
   * Stays null until addListener runs with a non-null bundle. removeListener checks it before
   * unregistering.
   */
  private IEntityListener<Entity> bundleListener;

  /**
   * The constructors differ only in which of the action controller, parent component, template
   * name and parameters they pass to TemplateComponent. Missing ones are passed as null.
   */
  public StatesBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public StatesBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public StatesBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public StatesBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * These two constructors fix the template name to "StatesBundleValues".
   */
  public StatesBundleValues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatesBundleValues", templateParameters);
  }
  public StatesBundleValues_HtmlTemplateComponent() {
    super(null, null, "StatesBundleValues");
  }

  /**
   * Wires one handler that runs before each render and one handler for the reorder event raised by
   * the "statesOrder" list.
   */
  protected void initEventHandlers() {
    // Runs before renderTemplate, so editable and notAccessibleFields reflect the current bundle
    // whenever the markup is produced.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // This component is passed along with the bundle. The returned flag decides every
        // edit-only part of the markup.
        editable = JobUtil.getEditableAndListen(((Entity)getTemplateParameters().get("bundle")), StatesBundleValues_HtmlTemplateComponent.this);
        notAccessibleFields = JobUtil.getNotAccessibleFields(((Entity)getTemplateParameters().get("bundle")));
      }
    };
    // The event name comes from the "statesOrder" widget, which is the sortable ul rendered later
    // in renderTemplate.
    addEventHandler(new TemplateEventHandler(getWidget("statesOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the labeled input values of the statesOrder widget, converted to Entity, and hands
        // them with the editable flag to EditBundleUtil.reorderIfAllowed. The editable value used
        // here is the one computed at the last render.
        EditBundleUtil.reorderIfAllowed(editable, ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("statesOrder")).getWidgetId(), Entity.class, true), StatesBundleValues_HtmlTemplateComponent.this);
      }
    }));
  }

  /**
   * Defaults canMerge and canCopy to false before the listener is added. renderTemplate unboxes
   * both with booleanValue(), so a missing key would otherwise fail there.
   */
  protected void onEnter() {
    // Only a null or absent value is replaced. An explicit true or false passed by the caller is
    // kept.
    if (getTemplateParameters().get("canMerge") == null) {
      getTemplateParameters().put("canMerge", false);
    }
    if (getTemplateParameters().get("canCopy") == null) {
      getTemplateParameters().put("canCopy", false);
    }
    // Registers the bundle listener on entering. This is paired with removeListener in onDestroy.
    addListener();
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if unregistering the listener throws.
    try {
      removeListener();
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Emits the whole component markup into builderContext. The outer div always wraps one of two
   * branches: the empty-bundle note, or the header table plus the sortable state list. Indent
   * increases and decreases are kept paired so the nesting stays balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil.getParameterString with "id" and this component's
    // full labeled input name for "stateValues". The same name is used again for the div id below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stateValues"));
    // The refresh element id is set before the hidden check, so a later refresh targets this
    // element even when nothing visible is rendered now.
    setRefreshElementId(id);
    // When tryRenderHidden reports it handled the output, nothing else is written, not even the
    // outer div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("stateValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stateValues"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Emptiness is judged by the bundle's "children" association. Rows are later taken from
    // StatesBundleImpl.getSorted, so these two must agree for the note and the list to match.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "children"))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.States_bundle_is_empty", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
      // Only editors get the action row under the empty note. Non-editors see the note alone.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"table__action-before_row\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Picks one of three messages from canCopy and canMerge. For example, canCopy=true with
        // canMerge=false uses the "{Add}_or_{copy}" message with two link closures. If both are
        // false, the action div is written but stays empty.
        if (((Boolean)((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy"))).booleanValue()) {
          if (((Boolean)((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"))).booleanValue()) {
            (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.{Add}_{copy}_from_another_bundle_or_{merge}_this_bundle_to_another", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                // Each link carries a cn ref path and an id built by checkId. The client uses the
                // ref path to route clicks back to the named action ("addState",
                // "copyValuesFromBundle", "merge").
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addState"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addState"))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("StateBundleValues.Add_new_state")));
                builderContext.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("StateBundleValues.copy_states")));
                builderContext.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge"))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("CustomFieldsMessages.merge")));
                builderContext.append("</a>");
              }
            });
          } else {
            (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.{Add}_or_{copy}_from_another_bundle", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addState"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addState"))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("StateBundleValues.Add_new_state")));
                builderContext.append("</a>");
              }
            }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
                builderContext.append("\"");
                builderContext.append(" class=\"yt-link-action\"");
                builderContext.append(" href=\"javascript:void(0)\">");
                builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("StateBundleValues.copy_states")));
                builderContext.append("</a>");
              }
            });
          }
        } else if (((Boolean)((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"))).booleanValue()) {
          (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.{Add}_or_{merge}_this_bundle_to_another", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addState"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addState"))));
              builderContext.append("\"");
              builderContext.append(" class=\"yt-link-action\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("StateBundleValues.Add_new_state")));
              builderContext.append("</a>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge"))));
              builderContext.append("\"");
              builderContext.append(" class=\"yt-link-action\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("CustomFieldsMessages.merge")));
              builderContext.append("</a>");
            }
          });
        }
        // Closes the action div opened at the editable check. It runs whichever message was
        // chosen, including none.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // The bundle has states. Editors first get an action row, then everyone gets the header
      // table and the list.
      if (editable) {
        builderContext.appendIndent();
        // No appendIndent or newline follows the opening tag, so the localized message is written
        // inline right after it.
        builderContext.append("<div class=\"table__action-before_row\">");
        (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.{Add}{conditional__copy}{conditional__merge}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addState2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addState2"))));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.Add_state", builderContext);
            builderContext.append("</a>");
          }
        }, ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy")).booleanValue(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // The title attribute holds a longer localized explanation, escaped for the attribute.
            // The visible text is the short "Copy_states" message.
            builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("StatesBundleValues.Copy_states_from_another_bundle", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.Copy_states", builderContext);
            builderContext.append("</a>");
          }
        }, ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")).booleanValue(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge2"))));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // Tooltip for the merge link. Its visible label uses a differently capitalised message
            // key than the merge link in the empty-bundle branch.
            builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("StatesBundleValues.Merge_this_bundle_to_another_bundle", builderContext)));
            builderContext.append("\"");
            builderContext.append(" class=\"yt-link-action\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("CustomFieldsMessages.Merge")));
            builderContext.append("</a>");
          }
        });
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // The header is its own table, separate from the per-row tables inside the list items. Its
      // column layout has to match theirs so headings line up over the cells.
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" class=\"table sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Four base columns, matching the header cells: a colspan-2 name heading plus description
      // and issues. Each row has drag handle, name, description and issues cells.
      builderContext.append("<col span=\"4\"/>");
      builderContext.appendNewLine();
      // Editors get a fifth, 6%-wide column for the delete action. The same condition is applied
      // to each row table so the widths stay aligned.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"6%\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th colspan=\"2\">");
      (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.Name_{count}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"lightText\">");
          (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues._{0}_total", builderContext, QueryOperations.getSize(((StatesBundleImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "StatesBundle")).getElements(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))));
          builderContext.append("</span>");
        }
      });
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.Description", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("Header.Issues")));
      builderContext.append("</th>");
      builderContext.appendNewLine();
      // Blank heading above the editors' delete column, keeping five header cells in step with
      // five row cells.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
        builderContext.appendNewLine();
      }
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
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This ul is the "statesOrder" widget whose "neworder" event is handled in
      // initEventHandlers. Each li inside it is one sortable state.
      builderContext.append("<ul");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statesOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statesOrder"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The hidden input is named after the statesOrder labeled input. The reorder handler reads
      // that name's values back through ControllerOperations.getLabeledInputValues.
      builderContext.append("<input type=\"hidden\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statesOrder"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // Rows follow StatesBundleImpl.getSorted order. That is the order the user drags within and
      // the order a reorder submission changes.
      for (Entity state : ((StatesBundleImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "StatesBundle")).getSorted(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
        builderContext.appendIndent();
        // The li carries the state converted to a string by typeConvertManager in p0. Its id is
        // built by checkId with the state as an extra argument, so each state's li gets its own
        // id.
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statesOrder_si"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(state)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statesOrder_si"), state)));
        builderContext.append("\"");
        builderContext.append(" class=\"sortable\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Each row is a separate table inside its li so the whole row can be dragged as one item.
        // This is why its col layout repeats the header's.
        builderContext.append("<table");
        builderContext.append(" class=\"table sortable-row table__sortable-row\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col span=\"4\"/>");
        builderContext.appendNewLine();
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<col width=\"6%\"/>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The first cell holds only the drag handle span that the sortable markup uses.
        builderContext.append("<td class=\"dragable-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"dragable\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Inaccessible states show only their presentation text in light style, never as an edit
        // link, even for editors.
        if (QueryOperations.contains(notAccessibleFields, state)) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(" style=\"");
          // Resolved states are struck through. The style attribute is still written, empty, for
          // unresolved ones.
          if (((Boolean)PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null)).booleanValue()) {
            builderContext.append("text-decoration: line-through");
          }
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((LocalizableFieldImpl)DnqUtils.getPersistentClassInstance(state, "LocalizableField")).getPresentation(state)));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        } else {
          // For editors, the name is an "editState" link with the state in p0 and a color class
          // from FieldImpl.getMyColor. Non-editors get the same color and strike-through on a
          // plain span.
          if (editable) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editState"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(state)));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editState"), state)));
            builderContext.append("\"");
            builderContext.append(" class=\"");
            builderContext.append(((FieldImpl)DnqUtils.getPersistentClassInstance(state, "Field")).getMyColor(state));
            builderContext.append("\"");
            builderContext.append(" style=\"");
            if (((Boolean)PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null)).booleanValue()) {
              builderContext.append("text-decoration: line-through");
            }
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(((LocalizableFieldImpl)DnqUtils.getPersistentClassInstance(state, "LocalizableField")).getPresentation(state)));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"");
            builderContext.append(((FieldImpl)DnqUtils.getPersistentClassInstance(state, "Field")).getMyColor(state));
            builderContext.append("\"");
            builderContext.append(" style=\"");
            if (((Boolean)PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null)).booleanValue()) {
              builderContext.append("text-decoration: line-through");
            }
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((LocalizableFieldImpl)DnqUtils.getPersistentClassInstance(state, "LocalizableField")).getPresentation(state)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // The description is read with "<no description>" as the default. Only a null or
        // zero-length result shows the localized no_description text in a light cell; any other
        // value is escaped and shown as-is.
        if (isEmpty_96peof_a0a0o0j0f0f0a0a0f0p0a0a0a0f0c0d((String)PrimitiveAssociationSemantics.get(state, "description", String.class, "<no description>"))) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"lightText\">");
          (((Localizer)ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("StatesBundleValues.no_description", builderContext);
          builderContext.append("</td>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<td>");
          // The description is read a second time here, with the same default, rather than reused
          // from the check above.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(state, "description", String.class, "<no description>")));
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // Builds a link to the "Issues" template with a "q" query parameter. The query string
        // comes from StateQueryBuilder.toQuery for this state and is converted by
        // typeConvertManager, then escaped for the href.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", new StateQueryBuilder().toQuery(state), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("Header.Issues")));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // The delete cell exists only for editors, matching the extra col and header cell.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"table__actions\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // For inaccessible states, the delete label is a span with the disabled class and no cn,
          // so it triggers no action.
          if (QueryOperations.contains(notAccessibleFields, state)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"table__actions_i table__actions_i_disabled\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("General.Delete")));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            // The delete link passes the state (p0), its name (p1) and its localized presentation
            // (p2). All three also go into checkId, so the id varies with each of them.
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteState"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(state)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(state, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" p2=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((LocalizableFieldImpl)DnqUtils.getPersistentClassInstance(state, "LocalizableField")).getPresentation(state))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteState"), state, PrimitiveAssociationSemantics.get(state, "name", String.class, null), ((LocalizableFieldImpl)DnqUtils.getPersistentClassInstance(state, "LocalizableField")).getPresentation(state))));
            builderContext.append("\"");
            builderContext.append(" class=\"table__actions_i\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html((((Localizer)ServiceLocator.getBean("localizer"))).localizedMsg("General.Delete")));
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // Closes the outer div opened before the branch. It is reached on both the empty and the
    // non-empty path, but not when tryRenderHidden returned early.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Returns the flag from the most recent before-render pass. Before any render it is false.
   */
  public boolean isEditable() {
    return editable;
  }

  /**
   * Switches the component to another bundle and always queues a refresh. When the new bundle
   * equals the current one, only the refresh happens and the listener is left in place.
   */
  public void update(Entity newBundle) {
    if (!(EntityOperations.equals(((Entity)getTemplateParameters().get("bundle")), newBundle))) {
      // Must run before the parameter is replaced, because removeListener unregisters from
      // whatever entity "bundle" holds at call time. Reversing the order would unregister from the
      // new bundle instead of the old one.
      removeListener();
      getTemplateParameters().put("bundle", newBundle);
      addListener();
    }
    // Queues a refresh command for this component whether or not the bundle changed.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Registers a listener from JobUtil.createBundleListener for the current bundle. A null bundle,
   * as judged by EntityOperations.equals, registers nothing and leaves bundleListener unchanged.
   */
  private void addListener() {
    if (!(EntityOperations.equals(((Entity)getTemplateParameters().get("bundle")), null))) {
      bundleListener = JobUtil.createBundleListener(StatesBundleValues_HtmlTemplateComponent.this, ((Entity)getTemplateParameters().get("bundle")));
      EventsMultiplexer.getInstance().addListener(((Entity)getTemplateParameters().get("bundle")), bundleListener);
    }
  }

  /**
   * Unregisters from the entity currently stored as "bundle". It relies on that still being the
   * entity the listener was added to, which update ensures by calling it before swapping.
   */
  private void removeListener() {
    if (bundleListener != null) {
      EventsMultiplexer.removeListenerSafe(((Entity)getTemplateParameters().get("bundle")), bundleListener);
    }
  }

  /**
   * Treats null and zero-length text as empty. A whitespace-only description such as " " counts as
   * non-empty and is rendered as-is.
   */
  public static boolean isEmpty_96peof_a0a0o0j0f0f0a0a0f0p0a0a0a0f0c0d(String value) {
    return value == null || value.length() == 0;
  }
}
