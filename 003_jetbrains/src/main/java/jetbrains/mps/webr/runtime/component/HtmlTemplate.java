/*
 * Adds refresh, load and unload on top of BaseHtmlTemplate, each building a refresh command that
 * re-renders the template into a target element. The three share state through the component's
 * template variables under $$$loaded$$$: true marks the template as unloaded, and false or absent
 * counts as loaded. The command's target and targetId come from the template path and the refresh
 * element id, the content goes into CDATA, and create receives a key made of "refresh" plus that
 * id. Starting with no flag, load returns null, unload sets true and emits, a second unload and
 * refresh return null, and load resets the flag and emits.
 */
package jetbrains.mps.webr.runtime.component;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlTemplate extends BaseHtmlTemplate {
  public HtmlTemplate() {
  }

  public static JsCommandResponse refresh(final TemplateComponent component) {
    if (component == null) {
      return null;
    }

    // The cast throws ClassCastException if the variable holds something other than a Boolean;
    // null counts as loaded.
    Boolean isNotLoaded = (Boolean) component.getTemplateVariables().get("$$$loaded$$$");
    if (isNotLoaded != null && isNotLoaded) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"refresh\" target=\"");
        builderContext.append(component.getTemplatePath());
        builderContext.append("\" targetId=\"");
        builderContext.append(component.getRefreshElementId());
        builderContext.append("\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendIndent();
        // getRefreshContent is called inside generateScript, so the content is rendered whenever
        // the scriptor runs, not when refresh is called.
        builderContext.append(component.getRefreshContent());
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false, "refresh" + component.getRefreshElementId());
    return response;
  }

  public static JsCommandResponse load(final TemplateComponent component) {
    if (component == null) {
      return null;
    }

    Map<String, Object> variables = component.getTemplateVariables();
    Boolean isNotLoaded = (Boolean) variables.get("$$$loaded$$$");
    // Loads only from the unloaded state; when the flag is absent or false, nothing is sent and
    // null is returned.
    if (isNotLoaded != null && isNotLoaded) {
      // The flag changes before the response is created, so content produced by the scriptor sees
      // the loaded state unless it is changed again first.
      variables.put("$$$loaded$$$", false);
      JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
        public void generateScript(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<command type=\"refresh\" target=\"");
          builderContext.append(component.getTemplatePath());
          builderContext.append("\" targetId=\"");
          builderContext.append(component.getRefreshElementId());
          builderContext.append("\"><![CDATA[");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append(component.getRefreshContent());
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.append("]]></command>");
          builderContext.appendNewLine();
        }
      }, false, "refresh" + component.getRefreshElementId());
      return response;
    }
    return null;
  }

  public static JsCommandResponse unload(final TemplateComponent component) {
    if (component == null) {
      return null;
    }

    Map<String, Object> variables = component.getTemplateVariables();
    Boolean isNotLoaded = (Boolean) variables.get("$$$loaded$$$");
    // An already unloaded template is left alone, so repeated unload calls send at most one
    // command.
    if (isNotLoaded != null && isNotLoaded) {
      return null;
    }

    // The flag is set before the scriptor is built, so a later refresh returns null until load
    // clears it.
    variables.put("$$$loaded$$$", true);
    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"refresh\" target=\"");
        builderContext.append(component.getTemplatePath());
        builderContext.append("\" targetId=\"");
        builderContext.append(component.getRefreshElementId());
        builderContext.append("\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append(component.getRefreshContent());
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false, "refresh" + component.getRefreshElementId());
    return response;
  }
}
