/*
 * Renders the OpenID settings panel, a checkbox bound to the global settings entity's "enabled"
 * flag, plus a nested Providers child component that appears only while that flag is true. A click
 * on the checkbox commits the current transient session and refreshes this component, so the
 * re-render reads the flag again and shows or hides the Providers block. The checkbox's BoundValue
 * populator writes the submitted state back to the global entity. Both renderTemplate and
 * doBuildComponentTree reuse a child already named "Providers" in the builder context before
 * creating one, and both test the same flag, so the component tree and the markup agree.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdSettings_HtmlTemplateComponent extends TemplateComponent
{
  public OpenIdSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters)
  {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OpenIdSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName)
  {
    super(null, parentTemplateComponent, templateName);
  }

  public OpenIdSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters)
  {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OpenIdSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters)
  {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root-level constructors have no controller and no parent and use the fixed template name
   * "OpenIdSettings"; the other constructors take the name from the caller.
   */
  public OpenIdSettings_HtmlTemplateComponent(Map<String, Object> templateParameters)
  {
    super(null, null, "OpenIdSettings", templateParameters);
  }

  public OpenIdSettings_HtmlTemplateComponent()
  {
    super(null, null, "OpenIdSettings");
  }

  @Override
  protected void initEventHandlers()
  {
    // The handler listens for the click event of the widget named "enableOpenIdIntegration", which
    // is the checkbox rendered below under that labeled input name.
    addEventHandler(new TemplateEventHandler(getWidget("enableOpenIdIntegration").getEventName("click"), new _FunctionTypes._void_P0_E0()
    {
      public void invoke()
      {
        // Commits the pending changes of the current transient session before the refresh command
        // is queued, so the refreshed render reads the enabled flag as it stands after this
        // request's changes.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        Widget.addCommandResponseSafe(OpenIdSettings_HtmlTemplateComponent.this, HtmlTemplate.refresh(OpenIdSettings_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void createExecutor()
  {
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(final TBuilderContext builderContext)
  {
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext)
  {
    // This id is registered as the refresh element id and passed to tryRenderHidden, so a refresh
    // targets this panel's outer element.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ois")});

    setRefreshElementId(id);

    // When tryRenderHidden reports that it has rendered, the full markup below is skipped
    // entirely.
    final boolean quickRendered = tryRenderHidden(rootMap, builderContext, id);
    if (quickRendered) {
      return;
    }

// The outer div carries the "ois" ref path in its cn attribute and an id built from the same
// labeled name. Client-side code can locate the panel by these values.
builderContext.appendIndent();
builderContext.append("<div");
builderContext.append(" cn=\"");
builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ois"));
builderContext.append("\"");

HtmlComponentUtil.addTemplateParamAttributes(builderContext);
builderContext.append(" id=\"");
// Ids are resolved through checkId and then HTML-escaped before they are written into the
// attribute.
builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ois"))));
builderContext.append("\"");
builderContext.append(" class=\"jt-panel\"");
builderContext.append(">");
builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
// The markup nests seven elements, each matched by one increaseIndent; the two closing steps
// further down undo two and then five of them, so the indent level ends where it started.
builderContext.append("<div class=\"jt-bl-wrapper\">");
builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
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
builderContext.appendIndent();
builderContext.append("<h2 class=\"jt-fieldset-title\">");
builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<div class=\"jt-fieldset-pair\"");
builderContext.append(">");
builderContext.appendNewLine();
builderContext.increaseIndent();
builderContext.appendIndent();
builderContext.append("<label");
builderContext.append(" cn=\"");
builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
builderContext.append("\"");

HtmlComponentUtil.addTemplateParamAttributes(builderContext);
builderContext.append(" id=\"");
builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
builderContext.append("\"");
builderContext.append(">Enable OpenID Integration</label>");
builderContext.appendNewLine();
builderContext.appendIndent();
builderContext.append("<input");
builderContext.append(" name=\"");
// The name attribute is the submitted form field key. The same parameter string is passed to
// registerInputValue below, which ties the posted value to this checkbox's binding.
builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration"))));
builderContext.append("\"");
builderContext.append(" cn=\"");
builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableOpenIdIntegration"));
builderContext.append("\"");

HtmlComponentUtil.addTemplateParamAttributes(builderContext);
builderContext.append(" id=\"");
builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration"))));
builderContext.append("\"");
builderContext.append(" class=\"jt-input\"");
builderContext.append(" type=\"checkbox\"");
// The stored enabled value is wrapped in a BoundValue together with a populator, registered as an
// input value under the checkbox's field name, and converted with InputUtil.toBoolean. The result
// decides whether the checked attribute is written.
if(InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null), new ValuePopulator() {
  public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext)
  {
    BoundValue<Boolean> __bv = (BoundValue<Boolean>) _bv;
    // When the binding is populated, the submitted parameter is read as a boolean and stored in
    // the global settings entity's "enabled" property.
    PrimitiveAssociationSemantics.set(OpenIdSettingsImpl.getGlobal(), "enabled", __bv.getParameterValue(boolean.class), Boolean.class);
    // Records a field binding for the global entity's id and its "enabled" field, linking the
    // submitted value to that persistent field.
    __bv.addFieldBinding(EntityFieldHandler.create(OpenIdSettingsImpl.getGlobal().getId(), "enabled"));
  }
}), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableOpenIdIntegration")), false))) {
builderContext.append(" checked=\"checked\"");
}
builderContext.append("/>");
builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</h2>");
    builderContext.appendNewLine();

// The Providers child is rendered only while the flag is true. doBuildComponentTree tests the same
// condition, so the tree and the markup always contain the same children.
if((Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null)) {

  // Providers
  {
    builderContext.appendIndent();
    final Map<String, Object> childTemplateParameters = new StringHashMap<>();
    TemplateComponent childTemplateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent != null) {
      final String childTemplateName = "Providers";
      // An existing child with the same name is reused and only its parameters are replaced, which
      // keeps its state across re-renders. A new child is created only when none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if(childTemplateComponent == null) {
        childTemplateComponent = new Providers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is built standalone and gets the empty parameter map
      // set afterward.
      childTemplateComponent = new Providers_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("Providers");
    final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent1 != null) {
      // Registers the child under its template name, the same "Providers" name looked up above, so
      // a later render can find it again.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's markup into the same builder context at the current indent level.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
  }
}

    // Closes the five divs opened before the h2, each after one decreaseIndent.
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext)
  {
    // Providers
    final boolean enabled = (Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null);
    // Builds the child tree only and writes no markup. When the flag is false, no Providers child
    // is created or registered here.
    if(enabled) {
      final Map<String, Object> childTemplateParameters = new StringHashMap<>();
      TemplateComponent childTemplateComponent;
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if(currentTemplateComponent != null) {
        final String childTemplateName = "Providers";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if(childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new Providers_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new Providers_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters)
  {
  }

  /**
   * Returns the old child registered under templateName when a current component exists and has
   * one, and otherwise creates a new instance. On every path the given parameters are set on the
   * result before it is returned.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters)
  {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if(currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new OpenIdSettings_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new OpenIdSettings_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
