/*
 * Decides whether a localizable node lies in the visible content of a template root.
 * localizableExpressionIsInTemplateContent first needs the root to be a base HTML template (with
 * the node outside any template property declaration) or a stateless template, and drops direct
 * parameters of an HTML component. It then walks parent links up towards the root, rejecting
 * options, titles, XML attributes, template arguments and specific child slots such as initial
 * values, combobox empty elements and tab ids. The private helpers each test one node against one
 * link of its own parent.
 */
package jetbrains.mps.internationalization.utils;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;

public class FilterNodesUtil {

  public static boolean localizableExpressionIsInTemplateContent(SNode node) {
    if (!isInBaseHtmlTemplate(node) && !isInStatelessTemplate(node)) {
      return false;
    }
    if( isParameterOfHtmlComponent(node) ){
        // we don't need HtmlComponent parameters
        return false;
    }
    // The loop stops once parent is a direct child of the root, so that child itself is never
    // tested against the excluded types; only the node and the ancestors below it are.
    SNode root = SNodeOperations.getContainingRoot(node);
    SNode parent = node;
    // walk up to the direct child of the root, rejecting excluded contexts on the way
    while (SNodeOperations.getParent(parent) != root) {
      // Each branch rejects the whole node as soon as any single ancestor matches, so one excluded
      // wrapper hides everything nested inside it.
      if (SNodeOperations.isInstanceOf(parent, "jetbrains.mps.webr.htmlComponent.structure.HtmlOption")) {
        return false;
      } else if (SNodeOperations.isInstanceOf(parent, "webr.templateLanguage.structure.HtmlTitleOption")
              || SNodeOperations.isInstanceOf(parent,
              "jetbrains.mps.webr.htmlComponent.structure.HtmlPanelTitleOption")) {
        return false;
      } else if (SNodeOperations.isInstanceOf(parent, "jetbrains.mps.xml.structure.Attribute")) {
        return false;
      } else if (SNodeOperations.isInstanceOf(parent, "jetbrains.mps.webr.baseTemplate.structure.TemplateArgument")) {
        // we don't need template arguments
        return false;
      } else if (isInitialValue(parent)) {
        return false;
      } else if (isEmptyElement(parent)) {
        return false;
      } else if (isTabId(parent)) {
        return false;
      }
      parent = SNodeOperations.getParent(parent);
    }
    // Nodes reached through any other child of the root return false; only those under the child
    // held in the root's contentList link count as content.
    return parent == SLinkOperations.getTarget(root, "contentList", true);
  }

  /**
   * Returns true only when the root is a BaseHtmlTemplate and no node from the given one up to,
   * but not including, the root is a TemplatePropertyDeclaration.
   */
  public static boolean isInBaseHtmlTemplate(SNode node) {
    if (!SNodeOperations.isInstanceOf(SNodeOperations.getContainingRoot(node),
        "webr.templateLanguage.structure.BaseHtmlTemplate")) {
      return false;
    }
    SNode parent = node;
    // The condition stops before the root, which has no parent, so the root itself is never
    // checked here.
    while (SNodeOperations.getParent(parent) != null) {
      if (SNodeOperations.isInstanceOf(parent,
          "jetbrains.mps.webr.baseTemplate.structure.TemplatePropertyDeclaration")) {
        return false;
      }
      parent = SNodeOperations.getParent(parent);
    }
    return true;
  }

  public static boolean isInStatelessTemplate(SNode node) {
    return SNodeOperations.isInstanceOf(SNodeOperations.getContainingRoot(node),
        "jetbrains.mps.webr.stateless.template.structure.Template");
  }

  /**
   * Catches only direct parameters: the immediate parent must be an IHtmlComponent and the node
   * must be one of its parameter children, compared by identity; nodes nested deeper inside a
   * parameter are not caught here.
   */
  private static boolean isParameterOfHtmlComponent(SNode node){
      if (!SNodeOperations.isInstanceOf(SNodeOperations.getParent(node), "jetbrains.mps.webr.htmlComponent.structure.IHtmlComponent")){
          return false;
      }
      SNode htmlComponent = SNodeOperations.cast(SNodeOperations.getParent(node), "jetbrains.mps.webr.htmlComponent.structure.IHtmlComponent");
      for (SNode parameter : ListSequence.fromList(SLinkOperations.getTargets(htmlComponent, "parameter", true))){
          if (parameter == node){
              return true;
          }
      }
      return false;
  }

  /**
   * True only when the node is an InitialValue and is the very node held in its IValueComponent
   * parent's inputValue link.
   */
  private static boolean isInitialValue(SNode node) {
    SNode parent = SNodeOperations.getParent(node);
    if (!SNodeOperations.isInstanceOf(parent, "jetbrains.mps.webr.component.structure.IValueComponent")) {
      return false;
    }
    SNode valueComponent = SNodeOperations.cast(parent, "jetbrains.mps.webr.component.structure.IValueComponent");
    return SNodeOperations.isInstanceOf(node, "webr.templateLanguage.structure.InitialValue")
        && SLinkOperations.getTarget(valueComponent, "inputValue", true) == node;
  }

  private static boolean isEmptyElement(SNode node) {
    SNode parent = SNodeOperations.getParent(node);
    if (!SNodeOperations.isInstanceOf(parent, "jetbrains.mps.webr.htmlComponent.structure.BaseHtmlComboboxComponent")) {
      return false;
    }
    // Compared by identity, so other children of the same combobox are not excluded by this test.
    return SLinkOperations.getTarget(
        SNodeOperations.cast(parent, "jetbrains.mps.webr.htmlComponent.structure.BaseHtmlComboboxComponent"),
        "emptyElement", true) == node;
  }

  private static boolean isTabId(SNode node) {
    SNode parent = SNodeOperations.getParent(node);
    if (!SNodeOperations.isInstanceOf(parent, "jetbrains.mps.webr.htmlComponent.structure.HtmlTabPanelItem")) {
      return false;
    }
    return SLinkOperations.getTarget(
        SNodeOperations.cast(parent, "jetbrains.mps.webr.htmlComponent.structure.HtmlTabPanelItem"), "tabId", true) == node;
  }
}
