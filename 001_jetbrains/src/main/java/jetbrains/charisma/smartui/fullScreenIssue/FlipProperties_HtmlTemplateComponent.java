/*
 * Renders a dismissible sidebar notice that offers to move the issue fields pane to the left, and
 * handles the notice's two links. Before each render the current user is stored in a field.
 * Rendering shows the notice only to a non-guest user who has the profile-update permission and
 * whose profile does not have hidePropertiesOnTheLeft set. Both clicks go through update, which
 * sets that flag so the notice stops appearing. Flipping also sets propertiesOnTheLeft and runs an
 * optional callback. Hiding removes the notice in the browser and refreshes the parent component.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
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
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Each constructor passes to the base class whatever it is given and fills the rest with null. The
 * two constructors that take no name use "FlipProperties" as the component name.
 */
public class FlipProperties_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Only the before-render handler sets this field. renderTemplate and update read it without a
   * null check, so they depend on that handler having run first.
   */
  private Entity user;

  public FlipProperties_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent,
    String name,
    Map<String, Object> templateParameters
  ) {
    super((TemplateActionController) null, parentTemplateComponent, name, templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent(
    TemplateComponent parentTemplateComponent,
    String name
  ) {
    super((TemplateActionController) null, parentTemplateComponent, name);
  }

  public FlipProperties_HtmlTemplateComponent(TemplateActionController rootTAC, String name,
      Map<String, Object> templateParameters) {
    super(rootTAC, null, name, templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent(
    TemplateActionController rootTAC,
    TemplateComponent parentTemplateComponent,
    String name,
    Map<String, Object> templateParameters
  ) {
    super(rootTAC, parentTemplateComponent, name, templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent(
    Map<String, Object> templateParameters
  ) {
    super((TemplateActionController) null, (TemplateComponent) null, "FlipProperties", templateParameters);
  }

  public FlipProperties_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "FlipProperties");

  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // The resident is looked up again on every render, so the permission and profile checks
        // below always use the current request's user.
        user = CurrentUserResidence.getResident();
      }
    };
    // The "flip" link's click event is bound by the widget's event name, and the anchor's cn
    // attribute points at the same widget.
    addEventHandler(new TemplateEventHandler(this.getWidget("flip").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        update(true);
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("hide").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The JavaScript eval response is queued before update(false) runs. It finds the "hide"
        // anchor by its widget id and removes that anchor's parent element, which is the
        // sidebar-info div.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The widget id is escaped as a JavaScript string literal so it can sit safely inside
            // the cr.findGlobal call.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "hide"))));
            builderContext.append("\", [])).parent().remove();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, FlipProperties_HtmlTemplateComponent.this)));
        update(false);
      }
    }));
  }

  @Override
  protected void onEnter() {
    // A missing or null "fsi" parameter defaults to false. A value that is already present is left
    // unchanged.
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }

  }

  @Override
  protected void renderTemplate(Map<String, Object> root, TBuilderContext builderContext) {
    // The notice renders only if all three tests pass, and they are checked left to right. The
    // guest test comes first, so a guest is never tested for permission or profile.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.UPDATE_PROFILE, user) && !((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(user, "profile"), "hidePropertiesOnTheLeft", Boolean.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sidebar-info ");
      // The optional "css" template parameter is appended as an extra class. When it is absent,
      // only "sidebar-info " is written.
      builderContext.append((((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) != null ? ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css")) : ""));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // cn carries the "hide" widget's ref path, which routes this anchor's clicks to the hide
      // handler in initEventHandlers.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("hide"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id is taken from the labeled input name of "hide", passed through checkId, and
      // HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("hide")})));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip text is localized and HTML-escaped before it goes into the title attribute.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssue.Hide_and_do_not_suggest_anymore", new Object[]{})));
      builderContext.append("\"");
      builderContext.append(" class=\"info-msg-close\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&times;");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The ref path of "flip" wires this anchor to the flip click handler.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("flip"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("flip")})));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FlipProperties.Move_fields_pane_to_the_left_and_hide_this_message", builderContext, new Object[]{});
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FlipProperties.You_can_change_its_position_in_your_profile", builderContext, new Object[]{});
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();

    }
  }

  private void update(boolean flipped) {
    // The flag is set on both paths. When renderTemplate next runs, its third condition fails and
    // the notice is not rendered again.
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "hidePropertiesOnTheLeft", Boolean.valueOf(true), Boolean.class);
    if (flipped) {
      // Only the flip path moves the fields pane, by storing propertiesOnTheLeft as true in the
      // profile.
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "propertiesOnTheLeft", Boolean.valueOf(true), Boolean.class);
      // The callback is optional and comes from the template parameters. When it is absent, the
      // profile change is made and nothing else is triggered.
      _FunctionTypes._void_P0_E0 onFlipProperties = (_FunctionTypes._void_P0_E0) getTemplateParameters().get("onFlipProperties");
      if (onFlipProperties != null) {
        onFlipProperties.invoke();
      }

    } else {
      // On the hide path the parent component is refreshed as a command response, which follows
      // the eval response already added by the hide handler.
      Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    }
  }
}
