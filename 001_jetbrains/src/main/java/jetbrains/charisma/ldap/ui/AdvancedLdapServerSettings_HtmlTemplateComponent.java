/*
 * Renders the advanced part of the LDAP server settings form as HTML. The form has two labelled
 * text inputs bound to the formatDN and loginQuery properties of the settings entity, and each
 * input has a localized label and help text. onEnter fetches the entity from the service locator,
 * and renderTemplate then reads it back through the current template component. Each input's value
 * is registered as a BoundValue whose populator writes the posted string into the entity and
 * records a field binding for that entity and property.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AdvancedLdapServerSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Settings entity set in onEnter and read during rendering and in the populators.
   */
  private Entity ldapServerSettings;

  /**
   * These constructors differ only in which of controller and parent are passed and whether
   * arguments are given; the no-parent forms use "AdvancedLdapServerSettings" as the parameter
   * name.
   */
  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String parameterName, Map<String, Object> arguments) {
    super(null, parentTemplateComponent, parameterName, arguments);
  }
  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String parameterName) {
    super(null, parentTemplateComponent, parameterName);
  }
  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateActionController controller, String parameterName, Map<String, Object> arguments) {
    super(controller, null, parameterName, arguments);
  }
  public AdvancedLdapServerSettings_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String parameterName, Map<String, Object> arguments) {
    super(controller, parentTemplateComponent, parameterName, arguments);
  }
  public AdvancedLdapServerSettings_HtmlTemplateComponent(Map<String, Object> arguments) {
    super(null, null, "AdvancedLdapServerSettings", arguments);
  }
  public AdvancedLdapServerSettings_HtmlTemplateComponent() {
    super(null, null, "AdvancedLdapServerSettings");
  }
  protected void onEnter() {
    // Must run before renderTemplate, because every property read and write below goes through
    // this field.
    ldapServerSettings = (Entity)ServiceLocator.getBean("ldapServerSettings");
  }
  protected void renderTemplate(Map<String, Object> argument, TBuilderContext context) {
    // The element id comes from the "id" parameter, with the full labelled input name of "adv"
    // passed as the second argument.
    String id = ParameterUtil.getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("adv"));
    // The refresh target is the same id that the outer div gets below.
    setRefreshElementId(id);
    // If tryRenderHidden handles the component, nothing else is written for it.
    if (tryRenderHidden(argument, context, id)) {
      return;
    }
    context.appendIndent();
    context.append("<div");
    context.append(" cn=\"");
    // The cn attribute carries the reference path of the "adv" element.
    context.append(context.getCurrentTemplateComponent().getRefPath("adv"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    // The id is checked through context.checkId and passed through HtmlStringUtil.html before it
    // is written.
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("adv"))));
    context.append("\"");
    context.append(">");
    context.appendNewLine();
    // Each increaseIndent here has a matching decreaseIndent at the close of the same element, so
    // the indentation is restored when the method ends.
    context.increaseIndent();
    context.appendIndent();
    context.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");

    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<label");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("formatDNLabel"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("formatDNLabel"))));
    context.append("\"");
    context.append(" for=\"");
    // The label's for attribute is built from the formatDN input's labelled name, so it points at
    // the input written next.
    context.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("formatDN"))));
    context.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AdvancedLdapServerSettings.Transform", context);
    context.append("</label>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<input");
    context.append(" name=\"");
    // The name attribute uses the posted-parameter form of the labelled name, which is what the
    // populator later reads back.
    context.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(context.getCurrentTemplateComponent().getFullLabeledInputName("formatDN"))));
    context.append("\"");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("formatDN"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("formatDN"))));
    context.append("\"");
    context.append(" class=\"jt-input ");
    // Only this input adds a class from InlineClassIdMap after "jt-input"; the loginQuery input
    // uses "jt-input" alone.
    context.append(InlineClassIdMap.getInstance().getId("AdvancedLdapServerSettings_lenmje_b1a0b0a0a0a0a0a"));
    context.append("\"");
    context.append(" type=\"text\" value=\"");
    // The current formatDN value, or null if unset, is wrapped in a BoundValue. The cast assumes
    // the current template component is this class, otherwise a ClassCastException is thrown.
    context.append(HtmlStringUtil.html(context.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<String>get(((AdvancedLdapServerSettings_HtmlTemplateComponent)context.getCurrentTemplateComponent()).ldapServerSettings, "formatDN", String.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider context) {
        final BoundValue<String> __bv = (BoundValue<String>)_bv;
        // Writes the posted string into formatDN on the entity, found through the current
        // component rather than through a captured reference.
        PrimitiveAssociationSemantics.set(((AdvancedLdapServerSettings_HtmlTemplateComponent)context.getCurrentTemplateComponent()).ldapServerSettings, "formatDN", (__bv.getParameterValue(String.class)), String.class);
        // Records which entity id and property this value is bound to.
        __bv.addFieldBinding(EntityFieldHandler.create(((AdvancedLdapServerSettings_HtmlTemplateComponent)context.getCurrentTemplateComponent()).ldapServerSettings.getId(), "formatDN"));
      }
    }), ParameterUtil.getParameterStringWithPost(context.getCurrentTemplateComponent().getFullLabeledInputName("formatDN"), true), false)));
    // Ends the formatDN input; the help text for that input follows in its own description div.
    context.append("\"/>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<div class=\"jt-fieldset-descr\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AdvancedLdapServerSettings.TransformHelp", context);
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    // Closes the first field pair and restores the indentation it added.
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    context.appendIndent();
    // The second field pair repeats the first one's layout for loginQuery.
    context.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");

    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    context.append("<label");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("loginQueryLabel"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("loginQueryLabel"))));
    context.append("\"");
    context.append(" for=\"");
    // The for attribute points at the loginQuery input written below.
    context.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery"))));
    context.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AdvancedLdapServerSettings.Query", context);
    context.append("</label>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<input");
    context.append(" name=\"");
    context.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(context.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery"))));
    context.append("\"");
    context.append(" cn=\"");
    context.append(context.getCurrentTemplateComponent().getRefPath("loginQuery"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery"))));
    context.append("\"");
    context.append(" class=\"jt-input\"");
    context.append(" type=\"text\" value=\"");
    // Same binding as for formatDN, but for the loginQuery property.
    context.append(HtmlStringUtil.html(context.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<String>get(((AdvancedLdapServerSettings_HtmlTemplateComponent)context.getCurrentTemplateComponent()).ldapServerSettings, "loginQuery", String.class, null), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider context) {
        final BoundValue<String> __bv = (BoundValue<String>)_bv;
        // Stores the posted loginQuery string on the entity that onEnter set.
        PrimitiveAssociationSemantics.set(((AdvancedLdapServerSettings_HtmlTemplateComponent)context.getCurrentTemplateComponent()).ldapServerSettings, "loginQuery", (__bv.getParameterValue(String.class)), String.class);
        // The binding pairs the entity id with "loginQuery".
        __bv.addFieldBinding(EntityFieldHandler.create(((AdvancedLdapServerSettings_HtmlTemplateComponent)context.getCurrentTemplateComponent()).ldapServerSettings.getId(), "loginQuery"));
      }
    }), ParameterUtil.getParameterStringWithPost(context.getCurrentTemplateComponent().getFullLabeledInputName("loginQuery"), true), false)));
    context.append("\"/>");
    context.appendNewLine();
    context.appendIndent();
    context.append("<div class=\"jt-fieldset-descr\">");
    context.appendNewLine();
    context.increaseIndent();
    context.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AdvancedLdapServerSettings.QueryHelp", context);
    context.appendNewLine();
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    // Closes the second pair's indentation level.
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
    // Returns to the outer div's indentation before closing it.
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }
}
