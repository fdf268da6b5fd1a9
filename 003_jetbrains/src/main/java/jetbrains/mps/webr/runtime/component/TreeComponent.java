/*
 * Builds server responses that drive a client-side tree panel: reload a node, expand or select a
 * path, move, delete or relabel a node. Each public method first checks the component id. It then
 * turns node objects into id strings through the typeConvertManager bean and returns a response
 * whose scriptor writes one execute command wrapping a single Webr.TreeNodeSupport call. Ids and
 * paths are computed when the method is called and captured as final locals, so the scriptor only
 * formats them. Path arguments are Stacks that are emptied while building a slash-separated id
 * path that starts at /0.
 */
package jetbrains.mps.webr.runtime.component;

import java.util.Stack;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Holds only static factory methods and no state; every method returns null when the component id
 * is null, before any bean lookup or conversion happens.
 */
public class TreeComponent {
  /**
   * Asks the client to reload one node of the panel named by component. A null node becomes the id
   * "0", the same id that opens every path built below. Example: a node that converts to "42"
   * yields update({treePanel: ..., nodeToReloadId: "42"}).
   */
  public static JsCommandResponse reload(final String component, final Object node) {
    if (component == null) {
      return null;
    }

    final String nodeId = (node == null ? "0" : ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(node));

    // The scriptor runs when the response is written and only reads component and nodeId, which
    // are already fixed at this point.
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        // Every script here uses the same frame: an indented opening execute tag with a CDATA
        // start, the indented statement, an empty line, then the CDATA end and closing tag.
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.update({treePanel: Webr.Component.get(\"");
        // Each value goes through BaseHtmlStringUtil.stringLiteral before it is placed between the
        // double quotes of the JavaScript string.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), nodeToReloadId: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(nodeId));
        builderContext.append("\"});");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Sends the same update call as reload, plus a pathToExpand string. The Stack is consumed: every
   * element is popped, so the caller's Stack is empty afterward, and a null Stack throws
   * NullPointerException at isEmpty.
   */
  public static JsCommandResponse reloadAndExpand(final String component, final Object nodeToReload, final Stack pathToExpand) {
    if (component == null) {
      return null;
    }

    final TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    final String nodeToReloadId = (nodeToReload == null ? "0" : convertManager.toString(nodeToReload));

    // The path starts at /0 and each popped element adds one segment, top of the stack first.
    // Example: push(a) then push(b), with ids "a1" and "b1", gives "/0/b1/a1"; an empty Stack
    // gives just "/0".
    final StringBuilder spath = new StringBuilder("/0");
    while (!pathToExpand.isEmpty()) {
      spath.append("/").append(convertManager.toString(pathToExpand.pop()));
    }

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.update({treePanel: Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), nodeToReloadId: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(nodeToReloadId));
        builderContext.append("\", pathToExpand: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(spath.toString()));
        builderContext.append("\"});");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();

      }
    }, true);
  }

  /**
   * Matches reloadAndExpand except that the path is sent under the pathToSelect key. The same
   * Stack draining and /0 rooting apply.
   */
  public static JsCommandResponse reloadAndSelect(final String component, final Object nodeToReload, final Stack pathToSelect) {
    if (component == null) {
      return null;
    }

    final TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    final String nodeToReloadId = (nodeToReload == null ? "0" : convertManager.toString(nodeToReload));

    // Built the same way as in reloadAndExpand, top of the stack first, so the caller must push
    // the deepest node first to get a root-to-leaf path.
    final StringBuilder spath = new StringBuilder("/0");
    while (!pathToSelect.isEmpty()) {
      spath.append("/").append(convertManager.toString(pathToSelect.pop()));
    }

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.update({treePanel: Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), nodeToReloadId: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(nodeToReloadId));
        builderContext.append("\", pathToSelect: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(spath.toString()));
        builderContext.append("\"});");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Expands a path without reloading anything. The update call carries only treePanel and
   * pathToExpand, so no nodeToReloadId key is sent. The Stack is drained as in reloadAndExpand.
   */
  public static JsCommandResponse expand(final String component, final Stack pathToExpand) {
    if (component == null) {
      return null;
    }

    final TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    final StringBuilder spath = new StringBuilder("/0");
    while (!pathToExpand.isEmpty()) {
      spath.append("/").append(convertManager.toString(pathToExpand.pop()));
    }

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.update({treePanel: Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), pathToExpand: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(spath.toString()));
        builderContext.append("\"});");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Emits TreeNodeSupport.move with four positional strings: the panel, new parent id, new next
   * sibling id and moved node id. Their order here must match that call's parameters. The second
   * argument of CommandResponseAction.create is false here and true in every other method of this
   * class.
   */
  public static JsCommandResponse move(final String component, final Object newParent, final Object newNextSibling, final Object nodeToMove) {
    if (component == null) {
      return null;
    }

    final TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    final String newParentId = (newParent == null ? "0" : convertManager.toString(newParent));
    // A null parent maps to "0", as in the other methods, but a null next sibling maps to an empty
    // string. Example: both null and nodeToMove converting to "7" give the arguments "0", "" and
    // "7".
    final String newNextSiblingId = (newNextSibling == null ? "" : convertManager.toString(newNextSibling));
    final String nodeToMoveId = convertManager.toString(nodeToMove);

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.move(Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(newParentId));
        builderContext.append("\", \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(newNextSiblingId));
        builderContext.append("\", \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(nodeToMoveId));
        builderContext.append("\");");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Emits TreeNodeSupport.deleteNode with the panel and one node id. The node is converted without
   * the null-to-"0" default that reload applies.
   */
  public static JsCommandResponse delete(final String component, final Object node) {
    if (component == null) {
      return null;
    }

    final String nodeId = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(node);

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.deleteNode(Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(nodeId));
        builderContext.append("\");");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Selects a path without reloading; the call is reloadAndSelect's update without the
   * nodeToReloadId key. The Stack is drained top-first into a path rooted at /0, as in
   * reloadAndExpand.
   */
  public static JsCommandResponse selectPath(final String component, final Stack path) {
    if (component == null) {
      return null;
    }

    final TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    final StringBuilder spath = new StringBuilder("/0");
    while (!path.isEmpty()) {
      spath.append("/").append(convertManager.toString(path.pop()));
    }

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.update({treePanel: Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), pathToSelect: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(spath.toString()));
        builderContext.append("\"});");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Emits TreeNodeSupport.setNodeText with the panel, node id and new label, each as a quoted
   * string. The node has no "0" default here.
   */
  public static JsCommandResponse setNodeText(final String component, final Object node, final String text) {
    if (component == null) {
      return null;
    }

    final String nodeId = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(node);

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.TreeNodeSupport.setNodeText(Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(nodeId));
        builderContext.append("\", \"");
        // The label text goes through stringLiteral just like the ids, since it is placed inside
        // the same kind of double-quoted literal.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(text));
        builderContext.append("\");");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }
}
