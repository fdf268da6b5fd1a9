/*
 * Renders and drives a "new features" dialog as an HTML template component: a panel with a focus
 * anchor, a close link, a product selector child "ps", a content child "c", a checkbox child "nfc"
 * and a "got it" button. renderTemplate writes the markup and builds or reuses the three children,
 * while doBuildComponentTree builds the same children without writing markup. showDlg and
 * refreshDialog push new parameters into those children and queue refresh, visibility and
 * JavaScript responses. The fields showAll and product are shared between showDlg, both build
 * methods and refreshDialog. The event handlers and close() tie the client-side clicks back to
 * hide, close and refreshDialog.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose child components are looked up by the names "ps", "c" and "nfc" in
 * TemplateComponent.getChildrenTemplateComponents(this), so those names must match the ones used
 * in the build methods.
 */
public class NewFeaturesDialog_HtmlTemplateComponent extends TemplateComponent {
    private Iterable<Feature> features;
    /**
     * Set only in showDlg when the dialog is shown; it is passed to FeatureList.getProducts and to
     * the content child "c" as "showAll".
     */
    private boolean showAll;
    /**
     * Selected product handed to both "ps" and "c" on each build; showDlg sets it to the first
     * product returned by FeatureList, but refreshDialog does not write it back.
     */
    private String product;
    /**
     * Read and written only through append$ShowTip and the static get$ShowTip/set$ShowTip
     * accessors.
     */
    private boolean showTip;

    /**
     * Constructors only forward to TemplateComponent; the variants without a controller pass null
     * for it, and those without a parent pass null for the parent.
     */
    public NewFeaturesDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, templateName, templateParameters);
    }

    public NewFeaturesDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super(null, parentTemplateComponent, templateName);
    }

    public NewFeaturesDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, null, templateName, templateParameters);
    }

    public NewFeaturesDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * Stand-alone forms default the template name to "NewFeaturesDialog" with neither controller
     * nor parent.
     */
    public NewFeaturesDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "NewFeaturesDialog", templateParameters);
    }

    public NewFeaturesDialog_HtmlTemplateComponent() {
        super(null, null, "NewFeaturesDialog");
    }

    /**
     * Wires client events to server methods: the close link only hides the dialog, the "gotIt"
     * button runs close() (which may mark features seen), and a click on widget "p" inside the
     * "ps" child reloads the dialog for another product.
     */
    protected void initEventHandlers() {
        addEventHandler(new TemplateEventHandler(getWidget("close").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                hide();
            }
        }));
        addEventHandler(new TemplateEventHandler(getWidget("gotIt").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                close();
            }
        }));
        // The clicked product arrives as request parameter 0; products is passed as null so
        // refreshDialog keeps the selector's current product list and only changes the selected
        // product.
        addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "ps").getWidget("p").getEventName("click"), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                refreshDialog((String) HtmlComponentUtil.getParameter(0, String.class), null);
            }
        }));
        
        // Handler for the "methodCall_hide" event path, which lets the hide method be invoked as a
        // named method call rather than through a widget click.
        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_hide")) {
            public void handle() {
                hide();
            }
        });
        
    }

    /**
     * Fluent setter that returns this so it can be chained on a newly built component.
     */
    public NewFeaturesDialog_HtmlTemplateComponent append$ShowTip(boolean showTip) {
        this.showTip = showTip;
        return this;
    }

    /**
     * Writes the dialog markup into builderContext and, between the static parts, creates or
     * reuses the three child components in the order "ps", "c", "nfc".
     */
    protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        // The element id comes from the "id" template parameter, falling back to the full labeled
        // name of "newFeatureDlg"; registering it with setRefreshElementId makes later refreshes
        // target this element.
        String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeatureDlg"));
        setRefreshElementId(id);
        // When tryRenderHidden reports that it produced the output for this id, no visible markup
        // is written.
        if (tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<div");
        
        // The cn attribute carries the component's ref path for the element, written the same way
        // for each interactive element below (getFocus, close, gotIt).
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeatureDlg"));
        builderContext.append("\"");
        

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        
        builderContext.append(" id=\"");
        // checkId is given the same "id" parameter and default name as above, and the result is
        // HTML-escaped before going into the attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeatureDlg"))));
        builderContext.append("\"");

        builderContext.append(" class=\"jt-panel new-features-dlg jt-dialog\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-tools\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Empty anchor "getFocus" with a void href, placed before the close link in the tools bar.
        builderContext.append("<a");

        
        
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
        builderContext.append("\"");
        

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
        builderContext.append("\"");

        builderContext.append(" class=\"jt-dialod-focus\"");
        
        builderContext.append(" href=\"javascript:void(0)\"></a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a");

        
        
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("close"));
        builderContext.append("\"");
        

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("close"))));
        builderContext.append("\"");

        builderContext.append(" title=\"");
        // Tooltip text is the localized "General.Close" message, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("General.Close")));
        builderContext.append("\"");

        builderContext.append(" class=\"jt-dialog-close\"");
        
        builderContext.append(" href=\"javascript:void(0)\"></a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-title\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        
        {
            // Parameters for the product selector: the product list is fetched for the current
            // showAll value and the selected product is taken from the field.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            
            
            
            
            
            childTemplateParameters.put("products", ServiceLocator.<FeatureList>getBean("featureList").getProducts(showAll));
            childTemplateParameters.put("product", product);
            
            final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                final String childTemplateName = "ps";
                // Reusing the child kept from the previous render under the same name preserves
                // its state across refreshes; only its parameters are replaced, otherwise a new
                // child is created with this component as parent.
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new ProductsSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                // Without a current component in the context, the child is built detached, with
                // null controller, parent and template name.
                childTemplateComponent = new ProductsSelector_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("ps");
            
            final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
                // Registering the child under its template name is what lets refreshDialog and
                // showDlg find it later through getChildrenTemplateComponents.
                currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            
        }

        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-wrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();

        
        {
            // Content child "c" receives the same "product" and "showAll" keys that refreshDialog
            // later overwrites directly in its parameter map.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            
            
            childTemplateParameters.put("product", product);
            childTemplateParameters.put("showAll", showAll);
            
            
            final TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent2 != null) {
                final String childTemplateName = "c";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new NewFeaturesDialogContent_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new NewFeaturesDialogContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("c");
            
            final TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent3 != null) {
                currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            
        }

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div");
        
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        
        {
            // The checkbox child gets an empty parameter map; its show flag is set instead through
            // set$Show in showDlg.
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            
            
            final TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent4 != null) {
                final String childTemplateName = "nfc";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent == null) {
                    childTemplateComponent = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters);
                } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                }
            } else {
                childTemplateComponent = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("nfc");
            
            final TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent5 != null) {
                currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            
        }

        // The "gotIt" button is bound to close() in initEventHandlers; its label is the localized
        // "NewFeaturesDialog.Got_It" message.
        builderContext.appendIndent();
        builderContext.append("<button");

        
        
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotIt"));
        builderContext.append("\"");
        

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotIt"))));
        builderContext.append("\"");

        builderContext.append(" class=\"jt-button ring-btn ring-btn_blue new-features__btn\"");
        builderContext.append(">");
        builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("NewFeaturesDialog.Got_It")));
        builderContext.append("</button>");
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
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
    }

    /**
     * Builds the same three children as renderTemplate, with the same names and parameters but no
     * markup, so both methods must be changed together to keep the component tree and the rendered
     * HTML in step.
     */
    protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
        {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            
            
            
            
            
            childTemplateParameters.put("products", ServiceLocator.<FeatureList>getBean("featureList").getProducts(showAll));
            childTemplateParameters.put("product", product);
            
            final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                final String childTemplateName = "ps";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                // Same reuse rule as in rendering: an existing child under the name keeps its
                // instance and only receives the new parameter map.
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new ProductsSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                // With no current component the child is made with the parameters-only constructor
                // and is not registered with any parent.
                childTemplateComponent = new ProductsSelector_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

        {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            
            
            childTemplateParameters.put("product", product);
            childTemplateParameters.put("showAll", showAll);
            
            
            final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                final String childTemplateName = "c";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new NewFeaturesDialogContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new NewFeaturesDialogContent_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

        {
            Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
            
            
            final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
                final String childTemplateName = "nfc";
                childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
                if (childTemplateComponent != null) {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                } else {
                    childTemplateComponent = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                }
                currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            } else {
                childTemplateComponent = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(childTemplateParameters);
            }
            TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }

    }

	/**
	 * Queues a reload of the whole dialog, then sets the checkbox child's show flag to the
	 * opposite of showAll and refreshes that child; for example, showAll true hides the checkbox
	 * and false shows it.
	 */
	public void showDlg(boolean visible, boolean showAll){
        Widget.addCommandResponseSafe(this, HtmlTemplate.load((NewFeaturesDialog_HtmlTemplateComponent)this));
        NewFeaturesDialogCheckbox_HtmlTemplateComponent.set$Show((NewFeaturesDialogCheckbox_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfc"),!showAll);
        Widget.addCommandResponseSafe((NewFeaturesDialogCheckbox_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfc"), HtmlTemplate.refresh((NewFeaturesDialogCheckbox_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfc")));

        // Only when showing the dialog are showAll and product replaced; the product becomes the
        // first entry of the list fetched for that showAll value, and that list is handed to
        // refreshDialog so the selector is refilled as well.
        if (visible){
        	this.showAll = showAll;
        	Iterable<String> products = ServiceLocator.<FeatureList>getBean("featureList").getProducts(showAll);
        	this.product = Sequence.fromIterable(products).first();

			refreshDialog(this.product, products);
        }
		// Visibility is set last, through HtmlDialog.setVisible on the widget named by the
		// "newFeatureDlg" parameter; with visible false the stored showAll and product stay as
		// they were.
		Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("newFeatureDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("newFeatureDlg")).getWidgetId(), visible));	
	}
	
	/**
	 * For each child that exists, writes the new values straight into its parameter map and queues
	 * a refresh; the content child always gets this.showAll, while the product argument is not
	 * stored in this.product, so a later full render passes the field's value to the children
	 * again.
	 */
	public void refreshDialog(String product, Iterable<String> products){
		if (TemplateComponent.getChildrenTemplateComponents(this).get("c") != null){			
			((NewFeaturesDialogContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).getTemplateParameters().put("showAll", this.showAll);
			((NewFeaturesDialogContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).getTemplateParameters().put("product", product);
			Widget.addCommandResponseSafe((NewFeaturesDialogContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c"), HtmlTemplate.refresh((NewFeaturesDialogContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")));
		}
		if (TemplateComponent.getChildrenTemplateComponents(this).get("ps") != null){
			// A null products argument, as sent by the selector click handler, leaves the
			// selector's existing "products" entry in place and changes only the selected product.
			if (products != null){
				((ProductsSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps")).getTemplateParameters().put("products", products);
			}
			((ProductsSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps")).getTemplateParameters().put("product", product);
			Widget.addCommandResponseSafe((ProductsSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps"), HtmlTemplate.refresh((ProductsSelector_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ps")));        
		}
        // After the refreshes, queues a JavaScript eval that looks up the close widget by its
        // escaped id through cr.findGlobal and focuses it.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>(){
            public void invoke(final TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "close"))));
                builderContext.append("\", [])).focus();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
            }
        }, false, this)));

	}
			
	/**
	 * Reads the "seen" checkbox value from the "nfc" child as a Boolean through its labeled input
	 * value; the dialog is hidden afterwards whether or not it was ticked.
	 */
	private void close(){
		boolean seen = (Boolean)ControllerOperations.getLabeledInputValue(((NewFeaturesDialogCheckbox_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfc")).getWidget(ParameterUtil.getParameterString("seen")).getWidgetId(), Boolean.class);
		// When ticked, each feature FeatureList reports as unseen for the current resident is
		// saved as seen for that resident, and then the optional "featuresSeen" callback from this
		// component's template parameters runs.
		if (seen){
            Sequence.fromIterable(ServiceLocator.<FeatureList>getBean("featureList").getUnseenFeatures(CurrentUserResidence.getResident(), null)).visitAll(new IVisitor<Feature>(){
                public void visit(Feature it) {
                    it.saveAsSeen(CurrentUserResidence.getResident());
                }
            });

            // notify the optional "featuresSeen" callback
            if ((_FunctionTypes._void_P0_E0) this.getTemplateParameters().get("featuresSeen") != null){
                ((_FunctionTypes._void_P0_E0)this.getTemplateParameters().get("featuresSeen")).invoke();
            }
        }
		// Hides the dialog the same way hide() does.
		Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("newFeatureDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("newFeatureDlg")).getWidgetId(), false));		
	}

	/**
	 * Only hides the dialog; unlike close() it never reads the checkbox or marks features seen.
	 */
	public void hide(){
		Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("newFeatureDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("newFeatureDlg")).getWidgetId(), false));
	}
	
	/**
	 * Null-safe static read of showTip that returns false for a null instance.
	 */
	public static boolean get$ShowTip(NewFeaturesDialog_HtmlTemplateComponent instance) {
		if (instance != null) {
			return instance.showTip;
		} else {
			return false;
		}
	}
	
	/**
	 * Null-safe static write of showTip that returns the value written, or false without storing
	 * anything when the instance is null.
	 */
	public static boolean set$ShowTip(NewFeaturesDialog_HtmlTemplateComponent instance, boolean value) {
		if (instance != null) {
			instance.showTip = value;
			return value;
		} else {
			return false;
		}
	}

}
