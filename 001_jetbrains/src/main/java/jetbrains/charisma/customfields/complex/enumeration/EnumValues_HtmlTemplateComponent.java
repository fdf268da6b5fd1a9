/*
 * Renders the values of the enumeration bundle held in the "bundle" template parameter as HTML: a
 * message with action links when the bundle has no children, otherwise a header table followed by
 * a sortable list where each value has its own one-row table. Before each render, a handler asks
 * JobUtil for the editable flag and the set of inaccessible values, and every branch of the markup
 * reads those two fields. onEnter sets default "canCopy" and "canMerge" flags and registers a
 * bundle listener with EventsMultiplexer. onDestroy unregisters that listener, and update swaps
 * the bundle and queues a refresh. Reorder events from the "valuesOrder" list go to EditBundleUtil
 * together with the editable flag from the last render.
 */
package jetbrains.charisma.customfields.complex.enumeration;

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
 * Template component driven by three template parameters, "bundle", "canCopy" and "canMerge". Its
 * own state is the three fields below: the before-render handler fills two of them and the
 * listener helpers manage the third. The constructors only choose the action controller, the
 * parent and the template name; all behaviour comes from the overridden lifecycle methods.
 */
@SuppressWarnings("unchecked")
public class EnumValues_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Values of the bundle that JobUtil reports as not accessible, recomputed before every render.
     * Any value contained here is shown in light text with no edit link, no issues link and a
     * disabled delete label, even when the component is editable.
     */
    private Iterable<Entity> notAccessibleFields;

    /**
     * Listener currently registered with EventsMultiplexer for the bundle. Only addListener sets
     * it, and only when the bundle is non-null. removeListener pairs it with the current "bundle"
     * parameter, so the field and the parameter must change together.
     */
    private IEntityListener<Entity> bundleListener;

    /**
     * Recomputed before every render. It gates the add, copy and merge links, the per-value edit
     * links, the extra actions column, and whether a reorder event is applied, because the
     * neworder handler passes it to reorderIfAllowed.
     */
    private boolean editable;

    /**
     * Child component under an existing parent with explicit parameters and no action controller
     * of its own.
     */
    public EnumValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Child component under a parent with no explicit parameter map.
     */
    public EnumValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    /**
     * Top-level component owned by an action controller, with no parent component.
     */
    public EnumValues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    /**
     * Component with both a controller and a parent. The other constructors are this one with null
     * in place of whichever is absent.
     */
    public EnumValues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Uses the fixed template name "EnumValues" with the given parameters and neither controller
     * nor parent.
     */
    public EnumValues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "EnumValues", templateParameters);
    }

    /**
     * Same fixed template name with no parameters and neither controller nor parent. "bundle" must
     * be put into the parameters before onEnter or rendering reads it.
     */
    public EnumValues_HtmlTemplateComponent() {
        super(null, null, "EnumValues");
    }

    /**
     * Registers a before-render hook and one widget event handler. Both read and write the
     * editable field, so the flag the reorder handler checks is the one computed for the markup
     * the user last saw.
     */
    protected void initEventHandlers() {
        // Runs before renderTemplate, so both fields hold fresh values for the current bundle each
        // time the markup is built, including after update swaps the bundle.
        this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
                // The component itself is handed to JobUtil along with the bundle. The boolean
                // result is what every editable check in renderTemplate and the reorder handler
                // sees.
                editable = JobUtil.getEditableAndListen((Entity) getTemplateParameters().get("bundle"), EnumValues_HtmlTemplateComponent.this);
                // Looked up each render rather than cached, so a change in what is accessible
                // shows up on the next refresh without re-entering the component.
                notAccessibleFields = JobUtil.getNotAccessibleFields((Entity) getTemplateParameters().get("bundle"));
            }
        };
        // Bound to the "neworder" event of the valuesOrder widget, which is the ul that
        // renderTemplate emits around the sortable li items.
        addEventHandler(new TemplateEventHandler(getWidget("valuesOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                // Collects the widget's labeled input values as Entity objects and hands them to
                // reorderIfAllowed. The editable flag is passed along with them, so whether a
                // reorder is applied is decided from the flag of the last render, not recomputed
                // here.
                EditBundleUtil.reorderIfAllowed(editable, ControllerOperations.getLabeledInputValues(getWidget(ParameterUtil.getParameterString("valuesOrder", new Object[0])).getWidgetId(), Entity.class, true), EnumValues_HtmlTemplateComponent.this);
            }
        }));
    }

    /**
     * Fills in missing flags before anything renders, then starts listening to the bundle. Keys
     * already present are left untouched, including ones explicitly set to false.
     */
    protected void onEnter() {
        // renderTemplate casts these parameters to Boolean and unboxes them in if conditions and
        // message arguments. A missing key would yield null, and unboxing null throws
        // NullPointerException. Putting false here turns an absent flag into "not allowed".
        if (getTemplateParameters().get("canMerge") == null) {
            getTemplateParameters().put("canMerge", false);
        }

        if (getTemplateParameters().get("canCopy") == null) {
            getTemplateParameters().put("canCopy", false);
        }

        // Runs after the defaults. It registers only if "bundle" is non-null at entry time; a
        // bundle supplied later through update gets its listener there.
        addListener();
    }

    /**
     * Unregisters the bundle listener before the base class tears the component down.
     */
    @Override
    protected void onDestroy() {
        // The try/finally makes super.onDestroy run even if removing the listener throws. The
        // exception still propagates after the base cleanup has run.
        try {
            removeListener();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Builds the whole markup into builderContext, using indentation calls to keep nesting
     * readable. Every increaseIndent is matched by a decreaseIndent on the way out, so any new
     * nested element must keep that pairing.
     */
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The element id comes from ParameterUtil for the "id" key, with the full labeled input
        // name of "enumValues" passed as its argument. The same argument is given to checkId for
        // the outer div below.
        String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues")});
        // Recorded as the refresh element id before the hidden check. This way the id is set even
        // when the normal markup is skipped, and the refresh queued in update targets the same
        // element.
        setRefreshElementId(id);

        // When tryRenderHidden returns true, nothing below is written, not even the outer div or
        // its closing tag. That is why this return comes before any output.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }

        // Outer wrapper carrying the cn ref path and checked id for "enumValues". Both branches
        // below nest inside it, and it is closed after the if/else at the end of the method.
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues")})));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // With no children, the message and a small action row replace the table. The links
        // offered depend on canCopy and canMerge. When editable but neither is allowed, the action
        // row offers only the add link.
        if (QueryOperations.isEmpty(AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")), "children"))) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.Enumeration_is_empty", builderContext, new Object[0]);

            // Empty-bundle layout: a delimiter, then an action row whose content depends on
            // editable and the two flags. When not editable, the row div is emitted with nothing
            // inside.
            builderContext.appendIndent();
            builderContext.append("<div class=\"block-delimiter\"></div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div class=\"table__action-before_row\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            // Four cases when editable. With canCopy and canMerge both true, the row offers add,
            // copy and merge. With only canCopy, it offers add and copy. With only canMerge, it
            // offers add and merge. With neither, it offers a bare add link with no surrounding
            // sentence.
            if (editable) {
                // Unboxing the Boolean parameter relies on onEnter having put a default; a null
                // here throws NullPointerException.
                if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy"))) {
                    // Both allowed: the localized sentence receives three callbacks in the order
                    // add, copy, merge. Each callback writes one anchor into the builder when the
                    // localizer invokes it.
                    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"))) {
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.{Add}_{copy}_from_another_enumeration_or_{merge}_this_bundle_to_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                            // Add link with ref path "addValue". The href is an inert
                            // javascript:void(0); the anchor is identified by its cn ref path and
                            // checked id. The label is HTML-escaped.
                            public void invoke(TBuilderContext builderContext) {
                                builderContext.append("<a");
                                builderContext.append(" cn=\"");
                                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue"));
                                builderContext.append("\"");
                                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                builderContext.append(" id=\"");
                                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue")})));
                                builderContext.append("\"");
                                builderContext.append(" class=\"yt-link-action\"");
                                builderContext.append(" href=\"javascript:void(0)\">");
                                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value", new Object[0])));
                                builderContext.append("</a>");
                            }
                        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                            // Copy link with ref path "copyValuesFromBundle", built the same way
                            // as the add link with its own checked id and escaped label.
                            public void invoke(TBuilderContext builderContext) {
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
                                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.copy_values", new Object[0])));
                                builderContext.append("</a>");
                            }
                        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                            // Merge link with ref path "merge", the third callback of the
                            // three-link sentence.
                            public void invoke(TBuilderContext builderContext) {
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
                                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge", new Object[0])));
                                builderContext.append("</a>");
                            }
                        }});
                    } else {
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.{Add}_or_{copy}_from_another_enumeration", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                            // Copy-only case: the add callback, identical to the one in the
                            // three-link case, reusing ref path "addValue".
                            public void invoke(TBuilderContext builderContext) {
                                builderContext.append("<a");
                                builderContext.append(" cn=\"");
                                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue"));
                                builderContext.append("\"");
                                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                                builderContext.append(" id=\"");
                                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue")})));
                                builderContext.append("\"");
                                builderContext.append(" class=\"yt-link-action\"");
                                builderContext.append(" href=\"javascript:void(0)\">");
                                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value", new Object[0])));
                                builderContext.append("</a>");
                            }
                        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                            // Second callback of the copy-only sentence, reusing ref path
                            // "copyValuesFromBundle".
                            public void invoke(TBuilderContext builderContext) {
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
                                builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.copy_values", new Object[0])));
                                builderContext.append("</a>");
                            }
                        }});
                    }
                } else if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"))) {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.{Add}_or_{merge}_this_bundle_to_another_bundle", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                        // Merge-only case: the add link callback, again with ref path "addValue".
                        public void invoke(TBuilderContext builderContext) {
                            builderContext.append("<a");
                            builderContext.append(" cn=\"");
                            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue"));
                            builderContext.append("\"");
                            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                            builderContext.append(" id=\"");
                            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue")})));
                            builderContext.append("\"");
                            builderContext.append(" class=\"yt-link-action\"");
                            builderContext.append(" href=\"javascript:void(0)\">");
                            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value", new Object[0])));
                            builderContext.append("</a>");
                        }
                    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                        // Second callback of the merge-only sentence, reusing ref path "merge".
                        public void invoke(TBuilderContext builderContext) {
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
                            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.merge", new Object[0])));
                            builderContext.append("</a>");
                        }
                    }});
                } else {
                    // Neither copy nor merge allowed: a single add link written directly, without
                    // a localized sentence around it. It is followed by a newline like the other
                    // block-level lines.
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue")})));
                    builderContext.append("\"");
                    builderContext.append(" class=\"yt-link-action\"");
                    builderContext.append(" href=\"javascript:void(0)\">");
                    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Add_new_value", new Object[0])));
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                }
            }
            // Closes the action row div. This runs whether or not editable was true, so the row is
            // always balanced.
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        } else {
            // Non-empty bundle: an optional toolbar, then a header table, then the sortable list.
            // The toolbar appears only when editable.
            if (editable) {

                // Toolbar message with placeholders for the add link, then the canCopy flag with
                // the copy link, then the canMerge flag with the merge link. The flags travel with
                // their callbacks, so one message key covers every flag combination.
                builderContext.appendIndent();
                builderContext.append("<div class=\"table__action-before\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.{Add_value}{conditional__Copy_values}{conditional__Merge}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    // Add link in the toolbar uses ref path "addValue2", separate from "addValue"
                    // in the empty-bundle branch. The label is written through the localizer as
                    // template content rather than as an escaped string.
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addValue2"));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addValue2")})));
                        builderContext.append("\"");
                        builderContext.append(" class=\"yt-link-action\"");
                        builderContext.append(" href=\"javascript:void(0)\">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.Add_value", builderContext, new Object[0]);
                        builderContext.append("</a>");
                    }
                }, (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy"), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    // Copy link with ref path "copyValuesFromBundle2". It adds a title attribute
                    // with a localized tooltip that is passed the builder context as its argument.
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2")})));
                        builderContext.append("\"");
                        builderContext.append(" title=\"");
                        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EnumValues.Copy_values_from_another_enumeration", new Object[]{builderContext})));
                        builderContext.append("\"");
                        builderContext.append(" class=\"yt-link-action\"");
                        builderContext.append(" href=\"javascript:void(0)\">");
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.Copy_values", builderContext, new Object[0]);
                        builderContext.append("</a>");
                    }
                }, (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge"), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    // Merge link with ref path "merge2". It has a localized title, and its visible
                    // label comes from CustomFieldsMessages.Merge, escaped.
                    public void invoke(TBuilderContext builderContext) {
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge2"));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge2")})));
                        builderContext.append("\"");
                        builderContext.append(" title=\"");
                        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EnumValues.Merge_to_another_enumeration", new Object[]{builderContext})));
                        builderContext.append("\"");
                        builderContext.append(" class=\"yt-link-action\"");
                        builderContext.append(" href=\"javascript:void(0)\">");
                        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldsMessages.Merge", new Object[0])));
                        builderContext.append("</a>");
                    }
                }});
                // Closes the toolbar div on the same line as its content, with no indent of its
                // own.
                builderContext.append("</div>");
                builderContext.appendNewLine();
            }

            // Header table. It holds only the thead; the rows live in separate tables inside the
            // li items below.
            builderContext.appendIndent();
            builderContext.append("<table");
            builderContext.append(" class=\"table sortable-title\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Four data columns, plus a narrow 6% column when editable. Each li table repeats this
            // exact column layout, so header cells and row cells line up even though they are in
            // different tables.
            builderContext.append("<col span=\"4\"/>");
            builderContext.appendNewLine();
            // The extra column matches the blank header cell and the per-row actions cell, all
            // three of which appear only when editable.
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
            // The name header spans two columns, matching the two-column name cell in each row. It
            // includes an empty drag-title span so it aligns with the drag handle in the rows.
            builderContext.append("<th colspan=\"2\"><span class=\"dragable-title\"></span>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.Name_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                // Shows the count next to the name header. It is the size of the bundle's
                // getElements result, so a bundle with 5 elements shows 5. The list below iterates
                // getSorted instead.
                public void invoke(TBuilderContext builderContext) {
                    builderContext.append("<span class=\"lightText\">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues._{0}_total", builderContext, new Object[]{QueryOperations.getSize(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "EnumFieldsBundle")).getElements(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))))});
                    builderContext.append("</span>");
                }
            }});
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Description column header, written through the localizer as template content.
            builderContext.append("<th>");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.Description", builderContext, new Object[0]);
            builderContext.append("</th>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Issues column header, a plain escaped localized string.
            builderContext.append("<th>");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues", new Object[0])));
            builderContext.append("</th>");
            builderContext.appendNewLine();
            // Blank header over the actions column, present only when that column exists.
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
            // The valuesOrder widget whose "neworder" event initEventHandlers listens for. Its li
            // children, in their current order, are what the reorder handler receives.
            builderContext.append("<ul");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valuesOrder"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder")})));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Hidden input named after the valuesOrder labeled input, built through
            // getParameterStringWithPostDirect. It sits inside the same widget that the neworder
            // handler reads labeled input values from.
            builderContext.append("<input type=\"hidden\" name=\"");
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder"), new Object[0])));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            // One li per value in getSorted order. The value's string form from typeConvertManager
            // goes into p0, and checkId receives the value as well, so each li gets an id of its
            // own.
            for (Entity value : ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "EnumFieldsBundle")).getSorted(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))) {
                builderContext.appendIndent();
                builderContext.append("<li");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valuesOrder_si"));
                builderContext.append("\"");
                builderContext.append(" p0=\"");
                builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valuesOrder_si"), value})));
                builderContext.append("\"");
                builderContext.append(" class=\"sortable\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                // Each value is rendered as its own one-row table inside the li. This lets the li
                // be moved as a unit while keeping the header's column widths.
                builderContext.append("<table");
                builderContext.append(" class=\"table sortable-row table__sortable-row\"");
                builderContext.append(">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<col span=\"4\"/>");
                builderContext.appendNewLine();

                // The same editable-only 6% column as the header, keeping the two tables aligned.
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
                builderContext.append("<td colspan=\"2\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                // Drag handle span, nested in a span with the same dragable-title class used in
                // the name header.
                builderContext.append("<span class=\"dragable-title\">");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("<span class=\"dragable\"></span>");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</span>");
                builderContext.appendNewLine();
                // Name cell precedence: inaccessible values come first and are always shown as
                // plain light text, even when editable. After that, editable values get an edit
                // link, and all others get a colored span.
                if (QueryOperations.contains(((EnumValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)) {
                    builderContext.appendIndent();
                    builderContext.append("<span");
                    builderContext.append(" class=\"lightText\"");
                    builderContext.append(">");
                    builderContext.append(HtmlStringUtil.html(((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(value, "LocalizableField")).getPresentation(value)));
                    builderContext.append("</span>");
                    builderContext.appendNewLine();
                } else if (((EnumValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).editable) {
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editValue"));
                    builderContext.append("\"");
                    builderContext.append(" p0=\"");
                    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValue"), value})));
                    builderContext.append("\"");
                    builderContext.append(" class=\"underline-text ");
                    builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getMyColor(value));
                    builderContext.append("\"");
                    builderContext.append(" href=\"javascript:void(0)\">");
                    builderContext.append(HtmlStringUtil.html(((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(value, "LocalizableField")).getPresentation(value)));
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                } else {
                    builderContext.appendIndent();
                    builderContext.append("<span");
                    builderContext.append(" class=\"");
                    builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getMyColor(value));
                    builderContext.append("\"");
                    builderContext.append(">");
                    builderContext.append(HtmlStringUtil.html(((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(value, "LocalizableField")).getPresentation(value)));
                    builderContext.append("</span>");
                    builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");

                // Read with the "<no description>" default given to
                // PrimitiveAssociationSemantics.get; the result is only used for the emptiness
                // test below.
                String description = (String) PrimitiveAssociationSemantics.get(value, "description", String.class, "<no description>");

                // Null or zero-length descriptions show the localized no_description text in light
                // style. A description of a single space is not empty by this test and is printed
                // as-is, escaped.
                if (isEmpty_4slf3y_a0a0j0j0f0f0a0a0f0p0a0a0a0f0c0d(description)) {
                    builderContext.append("<span");
                    builderContext.append(" class=\"lightText\"");
                    builderContext.append(">");
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumValues.no_description", builderContext, new Object[0]);
                    builderContext.append("</span>");
                } else {
                    // Reads the description again with the same default and HTML-escapes it,
                    // rather than reusing the local variable.
                    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(value, "description", String.class, "<no description>")));
                }
                builderContext.append("</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                // Issues cell: inaccessible values get the "Issues" label in light text with no
                // link. All others get a link.
                if (QueryOperations.contains(((EnumValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)) {
                    builderContext.appendIndent();
                    builderContext.append("<span");
                    builderContext.append(" class=\"lightText\"");
                    builderContext.append(">");
                    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues", new Object[0])));
                    builderContext.append("</span>");
                    builderContext.appendNewLine();
                } else {
                    // The link points at the Issues template with a q parameter holding the query
                    // EnumQueryBuilder builds for this value. typeConvertManager converts that
                    // parameter, and the whole URI is escaped for the href attribute.
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" href=\"");
                    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", new EnumQueryBuilder().toQuery(value), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
                    builderContext.append("\">");
                    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues", new Object[0])));
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
                // Actions cell, only when editable, matching the extra column and the blank
                // header.
                if (editable) {
                    builderContext.appendIndent();
                    builderContext.append("<td class=\"table__actions\">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    // Inaccessible values show Delete as a disabled span, so the column keeps the
                    // same content width but offers no action.
                    if (QueryOperations.contains(((EnumValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, value)) {
                        builderContext.appendIndent();
                        builderContext.append("<span");
                        builderContext.append(" class=\"table__actions_i table__actions_i_disabled\"");
                        builderContext.append(">");
                        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete", new Object[0])));
                        builderContext.append("</span>");
                        builderContext.appendNewLine();
                    } else {
                        // Delete link with ref path "deleteField". It carries the value, its name
                        // (read with a null default) and its presentation in p0, p1 and p2. The
                        // checked id is built from all three plus the ref name.
                        builderContext.appendIndent();
                        builderContext.append("<a");
                        builderContext.append(" cn=\"");
                        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
                        builderContext.append("\"");
                        builderContext.append(" p0=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value)));
                        builderContext.append("\"");
                        builderContext.append(" p1=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(value, "name", String.class, null))));
                        builderContext.append("\"");
                        builderContext.append(" p2=\"");
                        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(value, "LocalizableField")).getPresentation(value))));
                        builderContext.append("\"");
                        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                        builderContext.append(" id=\"");
                        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField"), value, PrimitiveAssociationSemantics.get(value, "name", String.class, null), ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(value, "LocalizableField")).getPresentation(value)})));
                        builderContext.append("\"");
                        builderContext.append(" class=\"table__actions_i\"");
                        builderContext.append(" href=\"javascript:void(0)\">");
                        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Delete", new Object[0])));
                        builderContext.append("</a>");
                        builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</td>");
                    builderContext.appendNewLine();
                }
                // Unwinds the row: closes tr, the row table, then the li. The three decreaseIndent
                // calls mirror the increases made when they opened.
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
            // Closes the valuesOrder list after the last value. With no values it holds only the
            // hidden input.
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</ul>");
            builderContext.appendNewLine();
        }
        // Closes the outer wrapper opened before the empty/non-empty branch, undoing the first
        // increaseIndent.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    /**
     * Returns the flag from the most recent before-render. It is false before the first render,
     * since a boolean field starts as false.
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Swaps the bundle when it differs from the current one, then always queues a refresh, so
     * calling it with the same bundle just re-renders.
     */
    public void update(Entity newBundle) {
        if (!EntityOperations.equals((Entity) getTemplateParameters().get("bundle"), newBundle)) {
            // Must run before the put: removeListener unregisters against the current "bundle"
            // parameter, and after the put it would target the new bundle instead of the one the
            // listener was added to.
            removeListener();
            getTemplateParameters().put("bundle", newBundle);
            // Registers on the new bundle; if newBundle is null, nothing is registered.
            addListener();
        }

        // Queues a refresh of this component as a command response. The next render reruns the
        // before-render handler, so editable and notAccessibleFields follow the new bundle.
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }

    /**
     * Builds the listener through JobUtil for this component and its bundle, stores it, and
     * registers it on the shared EventsMultiplexer instance under that bundle.
     */
    private void addListener() {
        // A null bundle gets no listener. EntityOperations.equals is the comparison used both here
        // and in update.
        if (!EntityOperations.equals((Entity) getTemplateParameters().get("bundle"), null)) {
            bundleListener = JobUtil.createBundleListener(this, (Entity) getTemplateParameters().get("bundle"));
            EventsMultiplexer.getInstance().addListener((Entity) getTemplateParameters().get("bundle"), bundleListener);
        }
    }

    /**
     * Unregisters the stored listener from the bundle currently in the parameters. It does nothing
     * when no listener was ever created.
     */
    private void removeListener() {
        if (bundleListener != null) {
            // Uses removeListenerSafe on the multiplexer, keyed by the current "bundle" parameter,
            // which is why callers must not change that parameter first.
            EventsMultiplexer.removeListenerSafe((Entity) getTemplateParameters().get("bundle"), bundleListener);
        }
    }

    /**
     * Emptiness test used for descriptions: true for null or a zero-length string, false for
     * anything else, including whitespace-only text such as one space.
     */
    public static boolean isEmpty_4slf3y_a0a0j0j0f0f0a0a0f0p0a0a0a0f0c0d(String text) {
        return text == null || text.length() == 0;

    }

}
