/*
 * Models a parse-tree node: a Symbol with a type, role, style, atom flags, character offsets and
 * parent and child links. Parsing code fills a node with setSymbol and links nodes with addChild,
 * which quietly drops children whose accepted flag is false unless the static addChild is used.
 * Queries filter children and descendants by type or role, collect style spans, and find the atom
 * under a caret. clone makes a detached deep copy, and delete unlinks nodes from their parents.
 */
package jetbrains.mps.parser.runtime.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.lexer.Word;

// This class stores all information about part of code
public class ASTNode extends Symbol implements Cloneable {
  private ASTType type;
  /**
   * Name of the slot this node fills under its parent, matched by getChildren; addChild replaces
   * it only when given a non-empty role.
   */
  private String role;
  private String style;
  /**
   * atom makes getReplaceNode stop at this node; closedAtom also rejects a caret sitting exactly
   * at charEndOffset.
   */
  private boolean atom;
  private boolean closedAtom;

  private ASTNode parent;
  /**
   * Stays null until the first accepted child is added.
   */
  private List<ASTNode> children;
  private int charStartOffset;
  private int charEndOffset;

  public ASTNode(ASTType type) {
    this.type = type;
  }

  /**
   * Deep copy. super.clone copies fields shallowly, so the copy gets a fresh list of recursively
   * cloned children, each reparented to it. parent and suggestItems are cleared, which leaves a
   * detached root.
   */
  @Override
  protected ASTNode clone() {
    try {
      ASTNode clone = (ASTNode)super.clone();
      clone.suggestItems = null;
      clone.parent = null;
      // A new list is needed here, because super.clone left the copy pointing at the original's
      // children list.
      clone.children = ListSequence.fromList(new ArrayList<ASTNode>(ListSequence.fromList(children).count()));
      for (ASTNode child : ListSequence.fromList(children)) {
        ASTNode cloneChild = child.clone();
        ListSequence.fromList(clone.children).addElement(cloneChild);
        cloneChild.parent = clone;
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The cast is unchecked, so T must match the node's real class.
   */
  @SuppressWarnings(value = "unchecked")
  public <T extends ASTNode> T copy() {
    return (T)clone();
  }

  /**
   * Copies the symbol's match data. Both offsets come from Word.getStartOffset; charEndOffset is
   * looked up at position + length, one past the symbol's last word.
   */
  public void setSymbol(List<Word> words, Symbol symbol) {
    this.position = symbol.position;
    this.length = symbol.length;
    this.suggestItems = symbol.suggestItems;
    this.accepted = symbol.accepted;
    this.stopSuggest = symbol.stopSuggest;
    this.charStartOffset = Word.getStartOffset(words, position);
    this.charEndOffset = Word.getStartOffset(words, position + length);
  }

  /**
   * Does nothing for a child whose accepted flag is false. A null or empty role keeps the child's
   * own role. The child is not removed from any earlier parent's list.
   */
  public void addChild(String role, ASTNode child) {
    if (!(child.accepted)) {
      return;
    }
    if (children == null) {
      children = ListSequence.fromList(new ArrayList<ASTNode>());
    }
    if (role != null && role.length() > 0) {
      child.role = role;
    }
    ListSequence.fromList(children).addElement(child);
    child.parent = this;
  }

  /**
   * Adds without a role, so the child keeps its own.
   */
  public void addChild(ASTNode child) {
    addChild(null, child);
  }

  public Iterable<StyleRange> getStyleRanges() {
    List<StyleRange> styleRanges = ListSequence.fromList(new ArrayList<StyleRange>());
    collectStyleRanges(styleRanges);
    return styleRanges;
  }

  /**
   * The caret must satisfy start < caret <= end, or start < caret < end for a closed atom. For a
   * span 3..7, caret 3 gives null, and caret 7 matches an open atom but not a closed one. An atom
   * in range returns itself. Any other node in range returns the first non-null child result, in
   * child order, or null if there is none.
   */
  public ASTNode getReplaceNode(int caret) {
    ASTNode result = null;
    if (charStartOffset < caret && (closedAtom ? caret < charEndOffset : caret <= charEndOffset)) {
      if (atom) {
        result = this;
      } else {
        for (ASTNode child : ListSequence.fromList(children)) {
          result = child.getReplaceNode(caret);
          if (result != null) {
            break;
          }
        }
      }
    }
    return result;
  }

  public void setAtom(boolean atom, boolean closed) {
    this.atom = atom;
    this.closedAtom = closed;
  }

  public void setStyle(String value) {
    this.style = value;
  }

  public int getCharStartOffset() {
    return charStartOffset;
  }

  public int getCharEndOffset() {
    return charEndOffset;
  }

  /**
   * A styled node yields one range; for example, offsets 4..9 give start 4 and length 5. Its
   * descendants' styles are then not collected.
   */
  protected void collectStyleRanges(List<StyleRange> styleRanges) {
    if (style != null) {
      ListSequence.fromList(styleRanges).addElement(new StyleRange(charStartOffset, charEndOffset - charStartOffset, style, ""));
    } else {
      for (ASTNode child : ListSequence.fromList(children)) {
        child.collectStyleRanges(styleRanges);
      }
    }
  }

  /**
   * Lazy filter; with no types, every child matches.
   */
  public <T extends ASTNode> Iterable<T> children(ASTType... astTypes) {
    return ListSequence.fromList(children).<T>where( toPredicate(astTypes));
  }

  public <T extends ASTNode> Iterable<T> descendants(ASTType... astTypes) {
    return descendants( toPredicate(astTypes));
  }

  /**
   * Depth-first pre-order over an explicit stack, with this node included. Children are pushed in
   * reverse so the first child is popped next: A with children B and C, where B has child D, gives
   * A, B, D, C.
   */
  public <T extends ASTNode> Iterable<T> descendants(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super ASTNode> matches) {
    List<T> descendants = ListSequence.fromList(new ArrayList<T>());
    List<ASTNode> stack = ListSequence.fromList(new ArrayList<ASTNode>());
    ListSequence.fromList(stack).addElement(this);
    while (ListSequence.fromList(stack).isNotEmpty()) {
      ASTNode current = ListSequence.fromList(stack).removeLastElement();
      if ((boolean)matches.invoke(current)) {
        T cast = (T)current;
        ListSequence.fromList(descendants).addElement(cast);
      }
      ListSequence.fromList(stack).addSequence(ListSequence.fromList(current.children).reversedList());
    }
    return descendants;
  }

  public boolean hasType(ASTType type) {
    return this.type.equals(type);
  }

  /**
   * With no types, every node matches. One type is tested with equals; several are tested through
   * a HashSet, which relies on ASTType's hashCode agreeing with equals.
   */
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super ASTNode> toPredicate(final ASTType... astTypes) {
    _FunctionTypes._return_P1_E0<? extends Boolean, ? super ASTNode> matches;
    if (astTypes == null || astTypes.length == 0) {
      matches = new _FunctionTypes._return_P1_E0<Boolean, ASTNode>() {
        public Boolean invoke(ASTNode astNode) {
          return true;
        }
      };
    } else if (astTypes.length == 1) {
      matches = new _FunctionTypes._return_P1_E0<Boolean, ASTNode>() {
        public Boolean invoke(ASTNode astNode) {
          return astNode.type.equals(astTypes[0]);
        }
      };
    } else {
      final Set<ASTType> matchTypes = SetSequence.fromSetWithValues(new HashSet<ASTType>(), Sequence.fromArray(astTypes));
      matches = new _FunctionTypes._return_P1_E0<Boolean, ASTNode>() {
        public Boolean invoke(ASTNode astNode) {
          return SetSequence.fromSet(matchTypes).contains(astNode.type);
        }
      };
    }
    return matches;
  }

  @Override
  public String toString() {
    return type.getName() + ":" + getClass().getSimpleName();
  }

  /**
   * Lazy filter by role. A null node gives null rather than an empty sequence, and children with a
   * null role never match.
   */
  public static <T extends ASTNode> Iterable<T> getChildren(ASTNode node, final String role) {
    if (node == null) {
      return null;
    }
    return (Iterable<T>)ListSequence.fromList(node.children).where(new IWhereFilter<ASTNode>() {
      public boolean accept(ASTNode it) {
        return role.equals(it.role);
      }
    });
  }

  /**
   * Flattens the role-matching children of each node, in order.
   */
  public static <T extends ASTNode> Iterable<T> getChildren(Iterable<? extends ASTNode> nodes, final String role) {
    return (Iterable<T>)Sequence.fromIterable(nodes).translate(new ITranslator2<ASTNode, T>() {
      public Iterable<T> translate(ASTNode it) {
        return ASTNode.<T>getChildren(it, role);
      }
    });
  }

  /**
   * Sets accepted to true first, so the instance addChild cannot drop the child.
   */
  public static <T extends ASTNode> T addChild(ASTNode parentNode, String role, T childNode) {
    childNode.accepted = true;
    parentNode.addChild(role, childNode);
    return childNode;
  }

  /**
   * Uses the last node of parentNode as the parent.
   */
  public static <T extends ASTNode> T addChild(Iterable<? extends ASTNode> parentNode, String role, T childNode) {
    return ASTNode.<T>addChild((ASTNode)Sequence.fromIterable(parentNode).last(), role, childNode);
  }

  public static <T extends ASTNode> T getParent(ASTNode childNode) {
    if (childNode == null) {
      return null;
    }
    return (T)childNode.parent;
  }

  /**
   * No-op for a node without a parent; the node keeps its own subtree.
   */
  public static void delete(ASTNode node) {
    if (node.parent != null) {
      ListSequence.fromList(node.parent.children).removeElement(node);
      node.parent = null;
    }
  }

  public static void delete(Iterable<? extends ASTNode> nodes) {
    // Copied first because nodes may be a lazy view of a parent's children list, as children() and
    // getChildren() return, and deleting would change that list mid-iteration.
    List<ASTNode> toDelete = new ArrayList<ASTNode>();
    for (ASTNode node : nodes) {
      toDelete.add(node);
    }
    ListSequence.fromList(toDelete).visitAll(new IVisitor<ASTNode>() {
      public void visit(ASTNode it) {
        ASTNode.delete(it);
      }
    });
  }
}
