/*
 * Renders one notification group as HTML: a container div, a switcher between the digest and
 * granular schemes for two specific groups, the group title, and a table with a header and one row
 * child component per notification. renderTemplate writes the markup through the shared
 * TBuilderContext, while doBuildComponentTree registers the same row children without writing
 * output. Both reuse an earlier row component when one exists under the same row name, so rows
 * keep their identity across renders. Services and the two scheme groups are looked up from
 * ServiceLocator by bean name. Row parity lives in the odd field, which initTemplateProperties
 * resets and the function from isOdd toggles.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.main.Notification;
import jetbrains.youtrack.notifications.main.NotificationGroup;
import jetbrains.youtrack.notifications.main.NotificationPool;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class NotificationGroup_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Parity state shared by every row of this group. It is mutated only through the functions
   * returned by isOdd, so its value depends on how many of those functions have been invoked since
   * the last reset.
   */
  private boolean odd;

  /**
   * These constructors attach to a parent component and pass a null action controller.
   */
  public NotificationGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NotificationGroup_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * These constructors take an action controller and are used where a controller drives the
   * component.
   */
  public NotificationGroup_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NotificationGroup_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a name use the fixed template name "NotificationGroup" and have no
   * parent and no controller.
   */
  public NotificationGroup_HtmlTemplateComponent(Map<String, Object> templateParameters_param) {
    super(null, null, "NotificationGroup", templateParameters_param);
  }

  public NotificationGroup_HtmlTemplateComponent() {
    super(null, null, "NotificationGroup");
  }

  /**
   * Parity starts at true, so the first toggle hands the first row false, the second row true, and
   * so on.
   */
  protected void initTemplateProperties() {
    this.odd = true;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id comes from the "id" parameter together with the labeled input name for "group". It is
    // registered as the refresh element before the hidden check, so a hidden render still records
    // which element to refresh.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("group"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, no markup for this group is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the component reference path for "group", and the id below is
    // HTML-escaped before it is written.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("group"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("group"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The group parameter is compared by reference with the two scheme group beans, so the
    // switcher appears only for those exact instances and not for equal copies.
    if (((NotificationGroup)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")) == ((NotificationGroup)ServiceLocator.getBean("digestSchemeGroup")) || ((NotificationGroup)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")) == ((NotificationGroup)ServiceLocator.getBean("granularSchemeGroup"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"notification-switcher\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("switch"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("switch"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue notification-switcher__btn\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The button offers the opposite of the current scheme: with the granular scheme in use it
      // reads "switch to digest", otherwise "switch to granular".
      if (((NotificationPool)ServiceLocator.getBean("notificationPool")).usesGranularScheme()) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationGroup.Switch_to_Digest", builderContext);
      } else {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationGroup.Switch_to_Granular", builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The status text states the scheme in use and follows the same usesGranularScheme test as
      // the button.
      if (((NotificationPool)ServiceLocator.getBean("notificationPool")).usesGranularScheme()) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationGroup.You_use_the_Granular_scheme", builderContext);
      } else {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationGroup.You_use_the_Digest_scheme", builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"notification__group__title\">");
    // The title is HTML-escaped so that characters in it cannot change the markup.
    builderContext.append(HtmlStringUtil.html(((NotificationGroup)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")).getTitle()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"table\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(" class=\"template-table-first-column\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationGroup.Name_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span");
        builderContext.append(" class=\"table__count\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationGroup._{0}_total", builderContext, Sequence.fromIterable(((NotificationGroup)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")).getNotifications()).count());
        builderContext.append("</span>");
      }
    });
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    // localizedMsg returns a plain string, so it is escaped here. The template-content variant
    // above writes into the builder directly instead.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationTemplates.Notification_is_sent_when")));
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // Each notification gets a row child named from "row" and its id. An existing child with that
    // name is reused and given the new parameters; otherwise a new one is created under this
    // component.
    for (Notification notification : ((NotificationGroup)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")).getNotifications()) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("p", null);
      childTemplateParameters.put("notification", notification);
      // The value passed is the toggling function, not a boolean, so parity is decided when the
      // row invokes it.
      childTemplateParameters.put("isOdd", ((NotificationGroup_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("row", notification.getId());
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new NotificationRow_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the row is created detached, with a null controller, parent
        // and name.
        childTemplateComponent_1 = new NotificationRow_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      TemplateComponent childTemplateComponent = childTemplateComponent_1;
      childTemplateComponent.setRefName("row");
      // The reference name and call parameter identify the row by its notification id.
      childTemplateComponent.setCallParam(notification.getId());
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        // The child is registered under its template name before it is built, so it becomes part
        // of this component's children.
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The row renders itself into the same builder, so its markup lands inside the table at the
      // current indent.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // These decreases undo the table and outer div increases in reverse order, and the indent
    // increases and decreases must stay paired.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The loop mirrors the render loop without writing markup. It reuses or creates each row
    // child, attaches it to the current component, and recurses into the row's own tree.
    for (Notification notification : ((NotificationGroup)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("group")).getNotifications()) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("p", null);
      childTemplateParameters.put("notification", notification);
      childTemplateParameters.put("isOdd", ((NotificationGroup_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("row", notification.getId());
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent_1 = new NotificationRow_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        // Without a current component, a standalone row is built from the parameters alone and is
        // not attached to any parent.
        childTemplateComponent_1 = new NotificationRow_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent childTemplateComponent = childTemplateComponent_1;
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  // Each invocation flips the row parity and returns the new value.
  private _FunctionTypes._return_P0_E0<? extends Boolean> isOdd() {
    return new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        odd = !odd;
        return odd;
      }
    };
  }
}
