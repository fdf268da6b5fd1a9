/*
 * Sends reload commands to table components by id. One is a plain reload that can return to the
 * first page; the other reload also selects a row given as an object. Row objects become ids
 * through the typeConvertManager bean from ServiceLocator. Either method returns null when the
 * component id is null.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class TableComponent {
  /**
   * goToFirstPage is printed as the literal true or false and passed as the only argument of the
   * client's reload.
   */
  public static JsCommandResponse reload(final String component, final boolean goToFirstPage) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private boolean getGoToFirstPage() {
        return goToFirstPage;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String booleanLiteral_1 = String.valueOf(getGoToFirstPage());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").reload(");
        builderContext.append(booleanLiteral_1);
        builderContext.append(");");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * row is converted to its id right away, so the script carries the id as it was at call time.
   */
  public static JsCommandResponse selectRowAndReload(final String component, Object row) {
    if (component == null) {
      return null;
    }
    // The converter is looked up by bean name and cast on every call.
    TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    final String rowId = convertManager.toString(row);
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getRowId() {
        return rowId;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getRowId());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        // The first argument is fixed at false, so this reload never asks to go to the first page.
        // The id follows as a quoted string, for example reload(false, "17") for a row whose id
        // converts to 17.
        builderContext.append("\").reload(false, \"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\");");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }
}
