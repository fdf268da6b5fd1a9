/*
 * A parse error reporting that a token's text can't be found for a field. It keeps the field, the
 * optional comma and the unknown token so the error can point at them in the parse tree. Its
 * message is localized once, at construction, and can be wrapped again for a context.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class CategoryNotFoundError extends ParseError {
  private FieldNode categoryNode;
  private TextNode commaNode;
  private TextNode unknownToken;

  public CategoryNotFoundError(FieldNode categoryNode, TextNode commaNode, TextNode unknownToken) {
    // Dereferences categoryNode and unknownToken, so both must be non-null; only commaNode may be
    // null. The field's presentation and the token text fill the localized template.
    super(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CategoryNotFoundError.Can_t_find_{field_name}_{text}", new Object[]{categoryNode.getField().getPresentation(), unknownToken.getText()}));
    this.categoryNode = categoryNode;
    this.commaNode = commaNode;
    this.unknownToken = unknownToken;
  }

  @Override
  public Iterable<ParseTreeNode> getParseTreeNodes() {
    // The unknown token comes first. The second node is the comma when there is one, otherwise the
    // category, so the result holds two nodes in both cases.
    Iterable<ParseTreeNode> result = Sequence.<ParseTreeNode>singleton(unknownToken);
    if (commaNode != null) {
      result = Sequence.fromIterable(result).concat(Sequence.fromIterable(Sequence.<ParseTreeNode>singleton(commaNode)));
    } else {
      result = Sequence.fromIterable(result).concat(Sequence.fromIterable(Sequence.<ParseTreeNode>singleton(categoryNode)));
    }

    return result;
  }

  @Override
  public String getMessage(Context context) {
    return (context != null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CategoryNotFoundError.{0}_in_this_context", new Object[]{message}) : message);
  }
}
