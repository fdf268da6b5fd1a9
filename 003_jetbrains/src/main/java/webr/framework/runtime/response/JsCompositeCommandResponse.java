/*
 * Combines several command responses into one reply. Children are kept in an insertion-ordered set
 * and written in that order inside a commands element. The whole reply needs a parameter rebuild
 * when any child does. Duplicates by equals are dropped, which for CommandResponseAction means
 * equal ids.
 */
package webr.framework.runtime.response;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.textBuilder.TBuilderContext;

public class JsCompositeCommandResponse extends JsCommandResponse {
  private static final Log log = LogFactory.getLog(JsCompositeCommandResponse.class);

  private Set<JsCommandResponse> myCommands = null;

  public void addCommand(JsCommandResponse command) {
    getCommands().add(command);
  }

  /**
   * Accepts only prebuilt children. Otherwise it logs a warning whose thrown and caught Throwable
   * carries the caller's stack trace, and the command is dropped. The template component is set
   * only when the set did not already hold an equal command.
   */
  public void addCommand(JsCommandResponse command, TemplateComponent templateComponent) {
    if (command.contentNotGenerated()) {
      try {
        throw new Throwable();
      } catch (Throwable t) {
        if (log.isWarnEnabled()) {
          log.warn("Refusing to add command with not generated content.", t);
        }
      }
    } else if (getCommands().add(command)) {
      command.setTemplateComponent(templateComponent);
    }
  }

  public boolean isEmpty() {
    return myCommands == null || myCommands.isEmpty();
  }

  /**
   * An empty composite fails before any header or byte is written.
   */
  public void doAction(HttpServletResponse response) throws IOException {
    if (isEmpty()) {
      throw new IllegalStateException("There're no commands inside composite command.");
    }
    super.doAction(response);
  }

  protected void generateScript(TBuilderContext builderContext) {
    builderContext.append("<commands>");
    builderContext.appendNewLine();
    for (JsCommandResponse command : getCommands()) {
      command.doGenerateScript(builderContext);
    }
    builderContext.append("</commands>");
  }

  private Set<JsCommandResponse> getCommands() {
    if (myCommands == null) {
      myCommands = new LinkedHashSet<JsCommandResponse>();
    }
    return myCommands;
  }

  public boolean isRequiresRebuildTemplateParameters() {
    for (JsCommandResponse c : getCommands()) {
      if (c.isRequiresRebuildTemplateParameters()) {
        return true;
      }
    }
    return false;
  }
}
