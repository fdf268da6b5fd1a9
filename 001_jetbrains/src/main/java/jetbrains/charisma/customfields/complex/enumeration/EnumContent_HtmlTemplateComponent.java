/*
 * Renders the panel for editing the values of one enumeration bundle, which is passed in the
 * "bundle" template parameter. It emits a wrapper div. If that bundle entity has been removed, the
 * div holds only a localized note. Otherwise it holds four child components: the value list "ev",
 * the value editor "editDialog", the bundle picker "selectBundle" and the problems dialog "fdpd".
 * Clicks on widgets inside "ev" are routed to editValue, copyFrom and mergeTo, and named
 * method-call events reach delete and the bundle queries. Every action looks its children up by
 * template name in the children map, so they must already have been registered by renderTemplate
 * or doBuildComponentTree. The copy and merge candidates are queried from all EnumFieldsBundle
 * entities, and whether any exist is handed to "ev" as canCopy and canMerge.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.SelectBundle_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EnumContent_HtmlTemplateComponent extends TemplateComponent {

    /**
     * Attaches to a parent component with no action controller, using the caller's template name
     * and parameters.
     */
    public EnumContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters){
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Same as above, but without explicit template parameters.
     */
    public EnumContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName){
        super(null, parentTemplateComponent, templateName);
    }

    /**
     * Root-level variant bound to an action controller, with no parent component.
     */
    public EnumContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters){
        super(templateActionController, null, templateName, templateParameters);
    }

    public EnumContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters){
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Uses the default template name "EnumContent"; this is the form doBuildComponentTree-style
     * code uses when no current component exists.
     */
    public EnumContent_HtmlTemplateComponent(Map<String, Object> templateParameters){
        super(null, null, "EnumContent", templateParameters);
    }

    public EnumContent_HtmlTemplateComponent(){
        super(null, null, "EnumContent");
    }

    /**
     * Registers every event this panel reacts to. The first seven handlers are keyed by the click
     * event name of a widget that lives inside child "ev", resolved through
     * FakeTemplateComponent.getChild. Each of them is paired with a Boolean function returning
     * ev's isEditable(), so all of them share that one flag. The last five are keyed by this
     * component's own "methodCall_" event paths.
     */
    protected void initEventHandlers(){
        // Passing null to editValue opens the dialog for a new value rather than an existing one.
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ev").getWidget("addValue").getEventName("click"),
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        editValue(null);
                    }
                },
                new _FunctionTypes._return_P0_E0<Boolean>() {
                    public Boolean invoke() {
                        return ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
                    }
                }));
        // A second add widget in "ev" triggers exactly the same action as "addValue".
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ev").getWidget("addValue2").getEventName("click"),
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        editValue(null);
                    }
                },
                new _FunctionTypes._return_P0_E0<Boolean>() {
                    public Boolean invoke() {
                        return ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
                    }
                }));
        // The value to edit arrives as event parameter 0 and is read as an Entity.
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ev").getWidget("editValue").getEventName("click"),
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        editValue((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
                    }
                },
                new _FunctionTypes._return_P0_E0<Boolean>() {
                    public Boolean invoke() {
                        return ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
                    }
                }));
        // Both copy widgets, here and below, lead to copyFrom, which opens the bundle picker over
        // getBundlesToCopyFrom().
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ev").getWidget("copyValuesFromBundle").getEventName("click"),
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        copyFrom();
                    }
                },
                new _FunctionTypes._return_P0_E0<Boolean>() {
                    public Boolean invoke() {
                        return ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
                    }
                }));
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ev").getWidget("copyValuesFromBundle2").getEventName("click"),
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        copyFrom();
                    }
                },
                new _FunctionTypes._return_P0_E0<Boolean>() {
                    public Boolean invoke() {
                        return ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
                    }
                }));
        // Both merge widgets, here and below, lead to mergeTo, which opens the bundle picker over
        // getBundlesToMergeTo().
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ev").getWidget("merge").getEventName("click"),
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        mergeTo();
                    }
                },
                new _FunctionTypes._return_P0_E0<Boolean>() {
                    public Boolean invoke() {
                        return ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
                    }
                }));
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ev").getWidget("merge2").getEventName("click"),
                new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        mergeTo();
                    }
                },
                new _FunctionTypes._return_P0_E0<Boolean>() {
                    public Boolean invoke() {
                        return ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
                    }
                }));
        // The value to delete is read from the event parameter named "__param__v" rather than by
        // position, unlike the editValue handler.
        TemplateEventHandler tmpl_eventhandler15 = new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
            public void handle() {
                delete((Entity)ControllerOperations.getEventParameter("__param__v", Entity.class));
            }
        };
        addEventHandler(tmpl_eventhandler15);
        // These three handlers and the two after them expose the query helpers as named
        // method-call events; each just calls the private method.
        TemplateEventHandler tmpl_eventhandler16 = new TemplateEventHandler(this.getEventPath("methodCall_getBundlesToMergeTo")) {
            public void handle() {
                getBundlesToMergeTo();
            }
        };
        addEventHandler(tmpl_eventhandler16);
        TemplateEventHandler tmpl_eventhandler17 = new TemplateEventHandler(this.getEventPath("methodCall_getBundlesToCopyFrom")) {
            public void handle() {
                getBundlesToCopyFrom();
            }
        };
        addEventHandler(tmpl_eventhandler17);
        TemplateEventHandler tmpl_eventhandler18 = new TemplateEventHandler(this.getEventPath("methodCall_canCopy")) {
            public void handle() {
                canCopy();
            }
        };
        addEventHandler(tmpl_eventhandler18);
        TemplateEventHandler tmpl_eventhandler19 = new TemplateEventHandler(this.getEventPath("methodCall_canMerge")) {
            public void handle() {
                canMerge();
            }
        };
        addEventHandler(tmpl_eventhandler19);
    }

    /**
     * Writes the HTML for this panel and builds the children it needs during the same pass. The
     * child setup here must stay in step with doBuildComponentTree, because actions later fetch
     * children by the same names.
     */
    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext){
        // The element id comes from the "id" parameter when given; otherwise it falls back to the
        // full labeled input name for "enumValues".
        String tmpl_id2 = (String)ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"));
        // Registering this id as the refresh element lets a refresh of this component replace the
        // whole div.
        setRefreshElementId(tmpl_id2);
        // When tryRenderHidden reports that it handled the render, nothing else is written,
        // including the closing tag.
        if (tryRenderHidden(rootMap, builderContext, tmpl_id2)){
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        // The "cn" attribute carries the component's ref path for "enumValues", so client events
        // can be tied back to this component.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The id goes through checkId and is then HTML-escaped before it is written into the
        // attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"))));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // A removed bundle gets only a localized note, and no children are built. Any action that
        // later looks up "ev" or the dialogs therefore depends on the bundle being live.
        if (EntityOperations.isRemoved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))){
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"infoNote\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EnumContent.Enumeration_bundle_was_removed", builderContext);
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        else {
            // Parameters for "ev". canCopy and canMerge are computed here on each render, and each
            // runs a query over all EnumFieldsBundle entities.
            Map<String, Object> tmpl__tmpl_params_11 = new StringHashMap<Object>();
            tmpl__tmpl_params_11.put("bundle", ((Entity)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
            tmpl__tmpl_params_11.put("project", ((Entity)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
            tmpl__tmpl_params_11.put("canCopy", (Boolean)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
            tmpl__tmpl_params_11.put("canMerge", (Boolean)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
            // The same pattern repeats for each child. With no current component, a detached
            // instance is created. Otherwise the child from the previous build with the same name
            // is reused and given fresh parameters, or a new one is created when none exists.
            // Reuse keeps the child's state across renders.
            TemplateComponent tmpl_tc_1 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_1 = new EnumValues_HtmlTemplateComponent(null, null, null, tmpl__tmpl_params_11);
            }
            else {
                String tmpl__template_name_1 = "ev";
                tmpl_tc_1 = builderContext.getOldChildTemplateComponent(tmpl__template_name_1);
                if (tmpl_tc_1==null){
                    tmpl_tc_1 = new EnumValues_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_1, tmpl__tmpl_params_11);
                }
                else {
                    tmpl_tc_1.setTemplateParameters(tmpl__tmpl_params_11);
                }
            }
            // Sets the ref name to the same string as the template name, which is also the key
            // later used by getChildrenTemplateComponents(this).get("ev").
            tmpl_tc_1.setRefName("ev");
            if (builderContext.getCurrentTemplateComponent()!=null){
                // Registers the child under its template name; without this the lookups in the
                // event handlers and action methods would not find it.
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_1.getTemplateName(), tmpl_tc_1);
            }
            TemplateComponent.buildTemplateComponent(tmpl_tc_1, builderContext);
            // The edit dialog gets an empty parameter map; the value and bundle reach it later as
            // arguments to showDlg.
            Map<String, Object> tmpl__tmpl_params_12 = new StringHashMap<Object>();
            TemplateComponent tmpl_tc_2 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_2 = new EditEnumValueDialog_HtmlTemplateComponent(null, null, null, tmpl__tmpl_params_12);
            }
            else {
                String tmpl__template_name_2 = "editDialog";
                tmpl_tc_2 = builderContext.getOldChildTemplateComponent(tmpl__template_name_2);
                if (tmpl_tc_2==null){
                    tmpl_tc_2 = new EditEnumValueDialog_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_2, tmpl__tmpl_params_12);
                }
                else {
                    tmpl_tc_2.setTemplateParameters(tmpl__tmpl_params_12);
                }
            }
            tmpl_tc_2.setRefName("editDialog");
            if (builderContext.getCurrentTemplateComponent()!=null){
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_2.getTemplateName(), tmpl_tc_2);
            }
            // This dialog is wrapped, with shouldRenderUnWrapped answering false; the wrapper
            // instance itself is not kept in a variable.
            new AbstractWrapper(tmpl_tc_2){
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext){
                    return false;
                }
            };
            TemplateComponent.buildTemplateComponent(tmpl_tc_2, builderContext);
            // The bundle picker also starts with no parameters; mergeTo and copyFrom hand it the
            // base bundle and the candidates when they open it.
            Map<String, Object> tmpl__tmpl_params_13 = new StringHashMap<Object>();
            TemplateComponent tmpl_tc_5 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_5 = new SelectBundle_HtmlTemplateComponent(null, null, null, tmpl__tmpl_params_13);
            }
            else {
                String tmpl__template_name_5 = "selectBundle";
                tmpl_tc_5 = builderContext.getOldChildTemplateComponent(tmpl__template_name_5);
                if (tmpl_tc_5==null){
                    tmpl_tc_5 = new SelectBundle_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_5, tmpl__tmpl_params_13);
                }
                else {
                    tmpl_tc_5.setTemplateParameters(tmpl__tmpl_params_13);
                }
            }
            tmpl_tc_5.setRefName("selectBundle");
            if (builderContext.getCurrentTemplateComponent()!=null){
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_5.getTemplateName(), tmpl_tc_5);
            }
            // Wrapped in the same way as the edit dialog.
            new AbstractWrapper(tmpl_tc_5){
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext){
                    return false;
                }
            };
            TemplateComponent.buildTemplateComponent(tmpl_tc_5, builderContext);
            // The problems dialog under the name "fdpd" is the one delete hands to
            // JobUtil.deleteField.
            Map<String, Object> tmpl__tmpl_params_14 = new StringHashMap<Object>();
            TemplateComponent tmpl_tc_6 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_6 = new ProblemsDialog_HtmlTemplateComponent(null, null, null, tmpl__tmpl_params_14);
            }
            else {
                String tmpl__template_name_6 = "fdpd";
                tmpl_tc_6 = builderContext.getOldChildTemplateComponent(tmpl__template_name_6);
                if (tmpl_tc_6==null){
                    tmpl_tc_6 = new ProblemsDialog_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_6, tmpl__tmpl_params_14);
                }
                else {
                    tmpl_tc_6.setTemplateParameters(tmpl__tmpl_params_14);
                }
            }
            tmpl_tc_6.setRefName("fdpd");
            if (builderContext.getCurrentTemplateComponent()!=null){
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_6.getTemplateName(), tmpl_tc_6);
            }
            // Wrapped in the same way as the other two dialogs.
            new AbstractWrapper(tmpl_tc_6){
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext){
                    return false;
                }
            };
            TemplateComponent.buildTemplateComponent(tmpl_tc_6, builderContext);
        }
        // Closes the outer div opened above, in both the removed and the live branch.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    /**
     * Builds the same four children as renderTemplate, under the same names and with the same
     * parameters, but writes no HTML. It also skips all of them when the bundle is removed. When
     * no current component exists, it uses the single-argument constructors, so those children get
     * the default template names. Registration with the parent happens only inside the else
     * branch, where a current component is known to exist.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext){
        if (!EntityOperations.isRemoved(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle")))){
            Map<String, Object> tmpl__tmpl_params_15 = new StringHashMap<Object>();
            tmpl__tmpl_params_15.put("bundle", ((Entity)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
            tmpl__tmpl_params_15.put("project", ((Entity)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
            // canCopy and canMerge run their bundle queries again here, independently of
            // renderTemplate.
            tmpl__tmpl_params_15.put("canCopy", (Boolean)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canCopy());
            tmpl__tmpl_params_15.put("canMerge", (Boolean)((EnumContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canMerge());
            TemplateComponent tmpl_tc_7 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_7 = new EnumValues_HtmlTemplateComponent(tmpl__tmpl_params_15);
            }
            else {
                String tmpl__template_name_7 = "ev";
                tmpl_tc_7 = builderContext.getOldChildTemplateComponent(tmpl__template_name_7);
                if (tmpl_tc_7!=null){
                    tmpl_tc_7.setTemplateParameters(tmpl__tmpl_params_15);
                }
                else {
                    tmpl_tc_7 = new EnumValues_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_7, tmpl__tmpl_params_15);
                }
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_7.getTemplateName(), tmpl_tc_7);
            }
            // Recurses into the child's own tree build so that its descendants are registered too.
            TemplateComponent.buildComponentTree(tmpl_tc_7, builderContext);
            Map<String, Object> tmpl__tmpl_params_16 = new StringHashMap<Object>();
            TemplateComponent tmpl_tc_8 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_8 = new EditEnumValueDialog_HtmlTemplateComponent(tmpl__tmpl_params_16);
            }
            else {
                String tmpl__template_name_8 = "editDialog";
                tmpl_tc_8 = builderContext.getOldChildTemplateComponent(tmpl__template_name_8);
                if (tmpl_tc_8!=null){
                    tmpl_tc_8.setTemplateParameters(tmpl__tmpl_params_16);
                }
                else {
                    tmpl_tc_8 = new EditEnumValueDialog_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_8, tmpl__tmpl_params_16);
                }
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_8.getTemplateName(), tmpl_tc_8);
            }
            TemplateComponent.buildComponentTree(tmpl_tc_8, builderContext);
            Map<String, Object> tmpl__tmpl_params_17 = new StringHashMap<Object>();
            TemplateComponent tmpl_tc_9 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_9 = new SelectBundle_HtmlTemplateComponent(tmpl__tmpl_params_17);
            }
            else {
                String tmpl__template_name_9 = "selectBundle";
                tmpl_tc_9 = builderContext.getOldChildTemplateComponent(tmpl__template_name_9);
                if (tmpl_tc_9!=null){
                    tmpl_tc_9.setTemplateParameters(tmpl__tmpl_params_17);
                }
                else {
                    tmpl_tc_9 = new SelectBundle_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_9, tmpl__tmpl_params_17);
                }
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_9.getTemplateName(), tmpl_tc_9);
            }
            TemplateComponent.buildComponentTree(tmpl_tc_9, builderContext);
            Map<String, Object> tmpl__tmpl_params_18 = new StringHashMap<Object>();
            TemplateComponent tmpl_tc_10 = null;
            if (builderContext.getCurrentTemplateComponent()==null){
                tmpl_tc_10 = new ProblemsDialog_HtmlTemplateComponent(tmpl__tmpl_params_18);
            }
            else {
                String tmpl__template_name_10 = "fdpd";
                tmpl_tc_10 = builderContext.getOldChildTemplateComponent(tmpl__template_name_10);
                if (tmpl_tc_10!=null){
                    tmpl_tc_10.setTemplateParameters(tmpl__tmpl_params_18);
                }
                else {
                    tmpl_tc_10 = new ProblemsDialog_HtmlTemplateComponent(builderContext.getCurrentTemplateComponent(), tmpl__template_name_10, tmpl__tmpl_params_18);
                }
                builderContext.getCurrentTemplateComponent().addChildTemplateComponent(tmpl_tc_10.getTemplateName(), tmpl_tc_10);
            }
            TemplateComponent.buildComponentTree(tmpl_tc_10, builderContext);
        }
    }

    /**
     * Hands the value to JobUtil.deleteField along with the problems dialog and ev's current
     * isEditable() flag. The callback queues a refresh of "ev" as a command response, so the list
     * can be redrawn without re-rendering the whole panel.
     */
    public void delete(final Entity v) {
        JobUtil.deleteField(v, ((ProblemsDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("fdpd")), ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("ev")).isEditable(), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                Widget.addCommandResponseSafe(((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")), HtmlTemplate.refresh(((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev"))));
            }
        });
    }

    /**
     * Opens the edit dialog for the given value, or for a new value when value is null, within the
     * current bundle. The completion callback ignores the entity it receives and refreshes all of
     * "ev".
     */
    private void editValue(Entity value) {
        ((EditEnumValueDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg(value, ((Entity)this.getTemplateParameters().get("bundle")), new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(final Entity v) {
                Widget.addCommandResponseSafe(((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")), HtmlTemplate.refresh(((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev"))));
            }
        });
    }

    /**
     * Opens the bundle picker with the current bundle as base and getBundlesToMergeTo() as the
     * candidates. The second function does the merge by calling BundleImpl.mergeTo(selected, base)
     * and returns its result as an Entity. The first function then receives a bundle b. It runs
     * the parent's optional "onMerge" callback first and only afterwards points "ev" at b, cast to
     * EnumFieldsBundle.
     */
    private void mergeTo() {
        ((SelectBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg(((Entity)this.getTemplateParameters().get("bundle")), this.getBundlesToMergeTo(), new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(final Entity b) {
                // optional callback supplied by the parent template
                if (((_FunctionTypes._void_P1_E0)EnumContent_HtmlTemplateComponent.this.getTemplateParameters().get("onMerge")) != null) {
                    ((_FunctionTypes._void_P1_E0)EnumContent_HtmlTemplateComponent.this.getTemplateParameters().get("onMerge")).invoke(b);
                }
                ((EnumValues_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).update(DnqUtils.cast(b, "EnumFieldsBundle"));
            }
        }, new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
            // base is the bundle being edited and selected is the one picked in the dialog,
            // matching the order used in copyFrom.
            public Entity invoke(final Entity base, final Entity selected) {
                return (Entity)((BundleImpl)DnqUtils.getPersistentClassInstance(base, "Bundle")).mergeTo(selected, base);
            }
        });
    }

    /**
     * Opens the bundle picker over getBundlesToCopyFrom() and passes only the two-argument
     * function, with no selection callback, unlike mergeTo.
     */
    private void copyFrom() {
        ((SelectBundle_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg(((Entity)this.getTemplateParameters().get("bundle")), this.getBundlesToCopyFrom(), new _FunctionTypes._return_P2_E0<Entity, Entity, Entity>() {
            // Copies the values of the selected bundle into base through BundleImpl.copyValuesFrom
            // and returns base itself, so the dialog gets back the bundle being edited.
            public Entity invoke(final Entity base, final Entity selected) {
                ((BundleImpl)DnqUtils.getPersistentClassInstance(base, "Bundle")).copyValuesFrom(selected, base);
                return base;
            }
        });
    }

    /**
     * Candidates for merging are every EnumFieldsBundle other than the current one for which
     * BundleImpl.isEditable holds. For example, with bundles A (current), B (editable) and C (not
     * editable), only B remains.
     */
    private Iterable<Entity> getBundlesToMergeTo() {
        return Sequence.fromIterable(QueryOperations.queryGetAll("EnumFieldsBundle")).where(new IWhereFilter<Entity>() {
            public boolean accept(final Entity it) {
                // The comparison uses EntityOperations.equals rather than ==, so entity identity
                // decides which bundle counts as the current one.
                return !((EntityOperations.equals(it, ((Entity)EnumContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))))) && (((BundleImpl)DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it));
            }
        });
    }

    /**
     * Candidates for copying are every EnumFieldsBundle other than the current one, with no
     * editability check. With A (current), B and C, both B and C remain.
     */
    private Iterable<Entity> getBundlesToCopyFrom() {
        return Sequence.fromIterable(QueryOperations.queryGetAll("EnumFieldsBundle")).where(new IWhereFilter<Entity>() {
            public boolean accept(final Entity it) {
                return !(EntityOperations.equals(it, ((Entity)EnumContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))));
            }
        });
    }

    /**
     * True when at least one other enumeration bundle exists to copy from; with only the current
     * bundle present, the result is false.
     */
    private boolean canCopy() {
        return !(QueryOperations.isEmpty(this.getBundlesToCopyFrom()));
    }

    /**
     * True when at least one other editable enumeration bundle exists, so canMerge can be false
     * while canCopy is true, as with a single non-editable other bundle.
     */
    private boolean canMerge() {
        return !(QueryOperations.isEmpty(this.getBundlesToMergeTo()));
    }
}
