/*
 * Produces script commands that drive a nested border layout on the client, addressed by a
 * component id and a region name. Each public method checks only the component id for null and
 * returns null in that case. Otherwise it returns a CommandResponseAction around an anonymous
 * CommandScriptor, whose generateScript writes a JavaScript body inside an execute command's CDATA
 * section. The scriptor captures the arguments and reads them only when the script is generated,
 * so a null region or content panel shows up then, not when the method is called. hide and show
 * reach a region through getRegion, while enablePanel and activatePanel index the layout's regions
 * map directly.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class NestedBorderLayoutItem extends jetbrains.mps.webr.runtime.component.BorderLayoutItem {
  /**
   * Emits a single statement that fetches the component, takes its layout, looks up the named
   * region and hides it. region is not checked for null.
   */
  public static JsCommandResponse hide(final String component, final String region) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getRegion() {
        return region;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getRegion());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").getLayout().getRegion(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\").hide();");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Mirrors hide but calls show() on the same region. No state is tracked on the server, so the
   * command is sent even if the region is already visible.
   */
  public static JsCommandResponse show(final String component, final String region) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getRegion() {
        return region;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getRegion());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").getLayout().getRegion(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\").show();");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Adds or removes contentPanel in the named region so that its presence matches enable. The
   * whole layout is laid out again only when that presence actually changes.
   */
  public static JsCommandResponse enablePanel(final String component, final String region, final jetbrains.mps.webr.runtime.templateComponent.Widget contentPanel, final boolean enable) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getRegion() {
        return region;
      }

      private jetbrains.mps.webr.runtime.templateComponent.Widget getContentPanel() {
        return contentPanel;
      }

      private boolean getEnable() {
        return enable;
      }

      public void generateScript(final TBuilderContext builderContext) {
        // contentPanel is dereferenced while the script is generated, so a null panel throws
        // NullPointerException at that point rather than inside enablePanel itself.
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getContentPanel().getWidgetId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_3 = BaseHtmlStringUtil.stringLiteral(getRegion());
        // The Java flag is printed as the literal true or false, so the client compares the
        // current state against a constant. The same value is rendered twice because it appears in
        // two places in the script.
        final String booleanLiteral_1 = String.valueOf(getEnable());
        final String stringLiteral_4 = BaseHtmlStringUtil.stringLiteral(getRegion());
        final String booleanLiteral_2 = String.valueOf(getEnable());
        final String stringLiteral_5 = BaseHtmlStringUtil.stringLiteral(getRegion());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("var contentPanel = Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\");");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var layout = Webr.Component.get(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\").getLayout();");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        // curEnabled records whether the region already holds the panel, before anything is
        // changed.
        builderContext.append("var curEnabled = layout.regions[\"");
        builderContext.append(stringLiteral_3);
        builderContext.append("\"].hasPanel(contentPanel);");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Strict inequality makes the whole block a no-op when the state already matches. Enable
        // true with the panel present, or enable false with it absent, changes nothing in the
        // layout.
        builderContext.append("if (curEnabled !== ");
        builderContext.append(booleanLiteral_1);
        builderContext.append(") {");

        builderContext.appendNewLine();
        // Every increaseIndent must have a matching decreaseIndent, so that the closing braces
        // line up with their if statements in the emitted text.
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The inner branch tests the same constant, so the client adds the panel when enable is
        // true and removes it when enable is false. For example, with the panel absent and enable
        // true, curEnabled is false, the outer test passes and the panel is added.
        builderContext.append("if (");
        builderContext.append(booleanLiteral_2);
        builderContext.append(") {");

        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("layout.add(\"");
        builderContext.append(stringLiteral_4);
        builderContext.append("\", contentPanel);");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("} else {");

        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("layout.regions[\"");
        builderContext.append(stringLiteral_5);
        builderContext.append("\"].remove(contentPanel, true);");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.appendIndent();
        // layout.layout() sits inside the outer if, so the layout is recomputed after an add or
        // remove but not when nothing changed.
        builderContext.append("layout.layout();");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Asks the region to show contentPanel through the client's showPanel. Unlike enablePanel, it
   * does not add the panel or check whether the region already holds it.
   */
  public static JsCommandResponse activatePanel(final String component, final String region, final jetbrains.mps.webr.runtime.templateComponent.Widget contentPanel) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getRegion() {
        return region;
      }

      private jetbrains.mps.webr.runtime.templateComponent.Widget getContentPanel() {
        return contentPanel;
      }

      public void generateScript(final TBuilderContext builderContext) {
        // As in enablePanel, contentPanel is read only when the script is generated. The client
        // finds the panel by its widget id, not by the component id.
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getContentPanel().getWidgetId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_3 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_4 = BaseHtmlStringUtil.stringLiteral(getRegion());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("var contentPanel = Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\");");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("var layout = Webr.Component.get(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\").getLayout();");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The region is reached from the component's layout through its regions map, with the
        // component id and the region name each written as a quoted literal.
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_3);
        builderContext.append("\").getLayout().regions[\"");
        builderContext.append(stringLiteral_4);
        builderContext.append("\"].showPanel(contentPanel);");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }
}
