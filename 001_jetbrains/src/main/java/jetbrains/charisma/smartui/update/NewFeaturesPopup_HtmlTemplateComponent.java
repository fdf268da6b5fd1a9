/*
 * Renders and drives a popup that shows new features to the current user. Before each render a
 * handler loads the user's unseen features into a field. renderTemplate and doBuildComponentTree
 * both read that field to decide whether to add the "nfc" checkbox child beside the always-present
 * "YT6" child, so the two methods must keep the same children and names. show queues a template
 * load and then script that reveals and focuses the popup. The "gotIt" click runs close, which may
 * mark features seen, and both close and the "methodCall_hide" event end in hide, which queues
 * script undoing what show did.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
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

public class NewFeaturesPopup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Features the current resident has not seen yet, filled by the before-render handler; an empty
   * sequence leaves out the "nfc" checkbox, and close saves every element as seen.
   */
  private Iterable<Feature> unseenFeatures;

  /**
   * The constructors differ only in which of controller, parent, name and parameters they pass on;
   * the forms without a name use the template name "NewFeaturesPopup".
   */
  public NewFeaturesPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NewFeaturesPopup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  public NewFeaturesPopup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NewFeaturesPopup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  public NewFeaturesPopup_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewFeaturesPopup", templateParameters);
  }

  public NewFeaturesPopup_HtmlTemplateComponent() {
    super(null, null, "NewFeaturesPopup");
  }


  /**
   * Registers a before-render hook that refreshes unseenFeatures, a click handler on the "gotIt"
   * widget, and a handler for the "methodCall_hide" event path.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Recomputed on every render, so the checkbox decision and a later close both work on the
        // current user's list; the second argument is passed as null.
        unseenFeatures = ((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(CurrentUserResidence.getResident(), null);
      }
    };
    // The button's click goes through close, so the checkbox is read before the popup is hidden.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("gotIt").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        NewFeaturesPopup_HtmlTemplateComponent.this.close();
      }
    }));
    // Lets a caller hide the popup without running the checkbox logic in close, so nothing is
    // marked seen on this path.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_hide")) {
      public void handle() {
        NewFeaturesPopup_HtmlTemplateComponent.this.hide();
      }
    });
  }

  /**
   * Writes an outer focusable div holding a mask span and a content div; the content div holds a
   * close span, the YT6 child, a footer with the optional checkbox and the "gotIt" button, and a
   * script block. Each increaseIndent is matched by a decreaseIndent before the closing tag it
   * indents.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The refresh element id comes from the full labeled input name of "newFeaturePopup", the same
    // name used for the outer div's id below.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeaturePopup")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true the method stops here and none of the markup below is
    // written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeaturePopup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeaturePopup")})));
    builderContext.append("\"");
    builderContext.append(" class=\"new-features-popup\"");
    // A tabindex makes the div focusable, which the focus() call that show emits relies on.
    builderContext.append(" tabindex=\"1000\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeaturePopupMask"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeaturePopupMask")})));
    builderContext.append("\"");
    builderContext.append(" class=\"new-features-popup__mask\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-features-popup__content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeaturePopupClose"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeaturePopupClose")})));
    builderContext.append("\"");
    builderContext.append(" class=\"ring-font-icon ring-font-icon_close new-features-popup__close\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    // Reuses the YT6 child returned by getOldChildTemplateComponent, replacing its parameters with
    // a fresh empty map, or else creates one attached to the current component; with no current
    // component a detached instance is made.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "YT6";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new YT6_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new YT6_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The child is registered under its template name with the current component before it is
    // built into the same builder context, so its markup lands inside the content div.
    childTemplateComponent.setRefName("YT6");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"new-features-popup__footer\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "nfc" checkbox child is built only if the before-render handler found at least one
    // unseen feature; it follows the same reuse-or-create steps as YT6.
    if (Sequence.fromIterable(((NewFeaturesPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).unseenFeatures).isNotEmpty()) {
      Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent_1 = null;
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "nfc";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(null, null, null, childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("nfc");
      TemplateComponent currentTemplateComponent1_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1_1 != null) {
        currentTemplateComponent1_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotIt"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotIt")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue new-features__btn\"");
    builderContext.append(">");
    // The button label is a localized message looked up through the "localizer" bean.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewFeaturesDialog.Got_It", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The click binding goes into the "__JAVASCRIPT_CONTENT__" block rather than inline; a click
    // on a sidebar list item removes the active class from all such items and then adds it to the
    // clicked one.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("$(\".new-features-popup__sidebar__list_i\").on('click', function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(\".new-features-popup__sidebar__list_i\").removeClass(\"new-features-popup__sidebar__list__i_active\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(this).addClass(\"new-features-popup__sidebar__list__i_active\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // These two decreaseIndent calls close the content div and then the outer popup div opened
    // above.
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
   * Mirrors the child creation in renderTemplate without writing markup: YT6 always, and "nfc"
   * only when unseenFeatures is non-empty, so the component tree matches what a render would
   * produce. When there is no current component it uses the constructors that take only
   * parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent = null;
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "YT6";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new YT6_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new YT6_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    if (Sequence.fromIterable(((NewFeaturesPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).unseenFeatures).isNotEmpty()) {
      TemplateComponent childTemplateComponent_1 = null;
      Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = "nfc";
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new NewFeaturesDialogCheckbox_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);
    }
  }


  /**
   * The template load response is queued before the script response. The script finds the popup by
   * its widget id, shows and focuses it, and adds the active class to the ".issues-wrapper" and
   * ".content_fsi" elements, setting their height to 200.
   */
  public void show() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((NewFeaturesPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent(), "newFeaturePopup"))));
        builderContext.append("\", [])).show().focus();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(\".issues-wrapper, .content_fsi\").addClass(\"new-features-popup__active\").height(200);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }


  /**
   * Marks features seen only when the "nfc" child exists and its "seen" widget's labeled input
   * value reads as true; in every case it ends by hiding the popup.
   */
  private void close() {
    if ((NewFeaturesDialogCheckbox_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfc") != null && (Boolean) ControllerOperations.getLabeledInputValue(((NewFeaturesDialogCheckbox_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfc")).getWidget(ParameterUtil.getParameterString("seen", new Object[0])).getWidgetId(), Boolean.class)) {
      // Each unseen feature is saved as seen for the current resident before the optional callback
      // runs.
      Sequence.fromIterable(this.unseenFeatures).visitAll(new IVisitor<Feature>() {
        public void visit(Feature it) {
          it.saveAsSeen(CurrentUserResidence.getResident());
        }
      });
      // The "featuresSeen" template parameter is an optional callback from the parent; it is
      // invoked only when present and only after the features are saved.
      if ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("featuresSeen") != null) {
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("featuresSeen")).invoke();
      }
      // A refresh is queued so the popup renders again, running the before-render handler against
      // the updated seen state.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    }
    this.hide();
  }

  /**
   * Queues script that hides the popup element and resets the location hash to '#'. It reverses
   * show by removing the active class from the same elements and clearing their fixed height.
   */
  private void hide() {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget((NewFeaturesPopup_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent(), "newFeaturePopup"))));
        builderContext.append("\", [])).hide();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("window.location.hash = '#';");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(\".issues-wrapper, .content_fsi\").removeClass(\"new-features-popup__active\").height('');");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
