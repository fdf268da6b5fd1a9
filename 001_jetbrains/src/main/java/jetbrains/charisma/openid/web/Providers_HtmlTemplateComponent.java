/*
 * Renders an admin table of OpenID providers and turns checkbox clicks into changes to the global
 * set of enabled provider descriptors. renderTemplate asks the openIdProvidersContainer bean for
 * its v2 providers, then its v1 providers. It writes one row per provider with an icon, the
 * provider URI and a checkbox tied to the provider2 or provider1 widget. A click on either widget
 * adds or removes the matching descriptor on the global settings entity and calls checkEmpty. It
 * then flushes the transient session, shows the localized message loaded in onEnter, and asks the
 * container to recompute its enabled list for the same version.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProviderDescriptorImpl;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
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
import webr.framework.url.UrlUtil;

/**
 * Template component whose two checkbox widgets differ only in which provider list they render and
 * which container update their click triggers.
 */
public class Providers_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Alternating flag read through isOdd; it is reset to false before each render.
   */
  private boolean odd;
  /**
   * Localized confirmation text, filled in onEnter and shown by both click handlers; it stays null
   * until onEnter has run.
   */
  private String settingsUpdatedMessage;

  /**
   * Created under a parent component, so no action controller of its own is passed.
   */
  public Providers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Providers_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Providers_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Providers_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone constructors pass neither controller nor parent and fix the template name to
   * Providers.
   */
  public Providers_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Providers", templateParameters);
  }

  public Providers_HtmlTemplateComponent() {
    super(null, null, "Providers");
  }

  /**
   * Registers one click handler per checkbox widget (provider1 for v1 rows, provider2 for v2 rows)
   * plus a hook that runs before each render.
   */
  @Override
  protected void initEventHandlers() {
    // Handles a click on a v1 provider checkbox.
    addEventHandler(new TemplateEventHandler(getWidget("provider1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is read as an int, the provider id the checkbox carries in its p0 attribute,
        // and getOrCreate returns the descriptor entity for that id.
        Entity descriptor = OpenIdProviderDescriptorImpl.getOrCreate((Integer) HtmlComponentUtil.getParameter(0, int.class));
        // The widget id is rebuilt from the widget name plus the same id, matching the input name
        // written at render time, so only the posted state of this row is read: true adds the
        // descriptor to enabledDescriptors, false removes it.
        if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("provider1", new Object[]{HtmlComponentUtil.getParameter(0, int.class)})).getWidgetId(), Boolean.class)) {
          DirectedAssociationSemantics.createToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        } else {
          DirectedAssociationSemantics.removeToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        }
        // Runs before the flush so that switching the global enabled flag off, when the last
        // descriptor was just removed, goes out in the same flush as the association change.
        checkEmpty();
        // Persists the changes made in the current transient session.
        DnqUtils.getCurrentTransientSession().flush();
        // Queues the confirmation message as a command response addressed to this component.
        Widget.addCommandResponseSafe(Providers_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Providers_HtmlTemplateComponent.this, settingsUpdatedMessage));
        ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).updateEnabled_v1();
      }
    }));

    // Same steps as the v1 handler, but it ends by updating the container's v2 enabled list
    // instead.
    addEventHandler(new TemplateEventHandler(getWidget("provider2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity descriptor = OpenIdProviderDescriptorImpl.getOrCreate((Integer) HtmlComponentUtil.getParameter(0, int.class));
        if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("provider2", new Object[]{HtmlComponentUtil.getParameter(0, int.class)})).getWidgetId(), Boolean.class)) {
          DirectedAssociationSemantics.createToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        } else {
          DirectedAssociationSemantics.removeToMany(OpenIdSettingsImpl.getGlobal(), "enabledDescriptors", descriptor);
        }
        checkEmpty();
        DnqUtils.getCurrentTransientSession().flush();
        Widget.addCommandResponseSafe(Providers_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Providers_HtmlTemplateComponent.this, settingsUpdatedMessage));
        ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).updateEnabled_v2();
      }
    }));

    // Resets the alternation so every render starts isOdd from false.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = false;
      }
    };
  }

  @Override
  protected void onEnter() {
    // Loads the message once per entry into the component, so the handlers can show it without
    // another localizer lookup.
    settingsUpdatedMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Providers.OpenID_settings_updated");
  }

  /**
   * Writes a table with all v2 rows first and all v1 rows after; each row has the same layout, and
   * only the widget name and container lists differ. With two v2 providers and one v1 provider the
   * table has three rows.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"table table_users\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The container bean is looked up here and again in each row's checked test rather than held
    // in a field.
    for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v2()) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" src=\"");
      // The icon comes from a classpath resource URI and is HTML-escaped before it goes into the
      // attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      // Fixed 22 by 22 pixel icon size.
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(provider.getProviderUri()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td align=\"center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input name joins the full labeled input name of provider2 with the provider id, so
      // each v2 row posts under its own name and the click handler can find it again.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), new Object[]{provider.getId()})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("provider2"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The id is turned into text by the typeConvertManager bean; the click handler reads it back
      // as parameter 0.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(provider.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The element id is derived from the same input name and provider id through checkId.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), provider.getId()})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");

      // The checkbox value is registered under the posted parameter name, seeded with whether the
      // provider is in the container's v2 enabled list; the returned value, converted to boolean,
      // decides whether checked is written.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(Sequence.fromIterable(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v2()).contains(provider)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider2"), true, new Object[]{provider.getId()}), false))) {
        builderContext.append(" checked=\"checked\"");
      }

      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // v1 providers follow with the same row layout, bound to the provider1 widget and the v1
    // enabled list.
    for (OpenIdProvider provider : ((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).get_v1()) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" src=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri(provider.getIconClassPathUri(), true)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(22));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(provider.getProviderUri()));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td align=\"center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // Named after provider1, so clicks on these rows reach the first handler, which updates the
      // v1 enabled list.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), new Object[]{provider.getId()})));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("provider1"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(provider.getId())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), provider.getId()})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");

      // Checked state here is seeded from membership in the v1 enabled list.
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(Sequence.fromIterable(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v1()).contains(provider)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("provider1"), true, new Object[]{provider.getId()}), false))) {
        builderContext.append(" checked=\"checked\"");
      }

      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Undoes the indent added after the opening table tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  /**
   * Turns OpenID off globally once no descriptor is enabled. If enabledDescriptors is empty, the
   * enabled flag is set to false and a refresh of the parent component is queued so it re-renders
   * with the new state; otherwise nothing changes. For example, unticking the only enabled
   * provider removes it in the handler, and then this call clears the flag.
   */
  public void checkEmpty() {
    Entity g = OpenIdSettingsImpl.getGlobal();
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(g, "enabledDescriptors"))) {
      PrimitiveAssociationSemantics.set(g, "enabled", false, Boolean.class);
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
    }
  }

  /**
   * Returns the current flag and flips it, so calls after a reset yield false, true, false, and so
   * on.
   */
  public boolean isOdd() {
    boolean result = odd;
    odd = !result;
    return result;
  }

}
