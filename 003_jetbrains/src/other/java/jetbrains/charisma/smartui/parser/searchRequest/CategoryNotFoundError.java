/*
 * Parse error for a category value that matched nothing, carrying the category, an optional comma
 * node and the unmatched token. The message text and the error's start and end positions all come
 * from the token, and the nodes involved are reported through getParseTreeNodes.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class CategoryNotFoundError extends ParseError {
  private CategoryNode categoryNode;
  private TextNode commaNode;
  private TextNode unknownToken;

  public CategoryNotFoundError(CategoryNode categoryNode, TextNode commaNode, TextNode unknownToken) {
    // With a category presented as "State" and token "Foo", the message reads: Can't find "State:
    // Foo".
    super("Can't find \"" + categoryNode.getCategory().getPresentation() + ": " + unknownToken.getText() + "\"", unknownToken.getStartPosition(), unknownToken.getEndPosition());
    this.categoryNode = categoryNode;
    this.commaNode = commaNode;
    this.unknownToken = unknownToken;
  }

  /**
   * Yields the unknown token followed by the comma node when one exists, or by the category node
   * otherwise, so the result always has two nodes.
   */
  @Override
  public Iterable<ParseTreeNode> getParseTreeNodes() {
    Iterable<ParseTreeNode> result = Sequence.singleton((ParseTreeNode) unknownToken);
    if (commaNode != null) {
      result = Sequence.fromIterable(result).concat(Sequence.fromIterable(Sequence.singleton((ParseTreeNode) commaNode)));
    } else {
      result = Sequence.fromIterable(result).concat(Sequence.fromIterable(Sequence.<ParseTreeNode>singleton(categoryNode)));
    }
    return result;
  }

  /**
   * A null project gives the plain message. Otherwise " in project " and the project's name are
   * appended, with "<undefined>" passed as the fallback for the name.
   */
  @Override
  public String getMessage(Entity project) {
    return (!(EntityOperations.equals(project, null)) ? message + " in project " + PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>") : message);
  }
}
