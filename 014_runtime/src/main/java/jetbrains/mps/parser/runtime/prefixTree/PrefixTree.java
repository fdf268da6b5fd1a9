/*
 * Stores values under string keys in a character trie whose edges all live in one sorted map. Each
 * map key is the parent node's number shifted left 16 bits and OR'ed with the edge character. A
 * node's children therefore form one contiguous key range, which getChildNodesSubmap slices out
 * for traversal, printing, pruning and iteration. Lookups go through TreeIterator, which walks
 * down by subkeys and then reads either the current node's values or, through the lazy depth-first
 * MyIterator, every value in its subtree. Removal prunes emptied nodes and recycles their numbers
 * so that new node numbers never collide with live ones.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.collections.parallel.runtime.ParallelSequenceFactory;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;

public class PrefixTree<T> implements PrefixCollection<T, T>, TraversablePrefixIterable<T> {
  /**
   * Has node number 0 and is never stored in parentToChildren, so it is never pruned and never
   * counted by getNodesCount.
   */
  private Node<T> root;
  /**
   * When set, getChar lowercases every edge character before it forms a map key, so 'A' and 'a'
   * share one child; traverse and toString then report the lowercased character.
   */
  private boolean caseInsensitive;

  /**
   * Numbers of pruned nodes, used as a stack by createNode; the list is created on the first
   * deletion.
   */
  private List<Integer> deletedIndices;
  /**
   * Holds every edge of the trie under the key (parentNumber << 16) | char, with the child as the
   * value; for example node 3 with 'a' (0x61) sits under 0x30061. Its size equals the count of
   * non-root nodes.
   */
  private NavigableMap<Long, Node<T>> parentToChildren;

  /**
   * Read by TreeIterator.getDescendantValues; when true, subtree values are wrapped in a parallel
   * sequence processed in blocks of myBlockSize.
   */
  private boolean myParallel = false;
  private int myBlockSize = 50;

  /**
   * Case-insensitive by default.
   */
  public PrefixTree() {
    this(true);
  }

  public PrefixTree(boolean caseInsensitive) {
    this.caseInsensitive = caseInsensitive;
    parentToChildren = new TreeMap<Long, Node<T>>();
    // At this point root is still null and the map is empty, so createNode gives the root number
    // 0.
    root = createNode();
  }

  /**
   * Counts edges, which equals the number of nodes other than the root.
   */
  public int getNodesCount() {
    return parentToChildren.size();
  }

  public Node addValue(CharSequence key, T value) {
    return addValue(new CharSequenceIterable(key), value);
  }

  /**
   * Walks the key with create set, so missing nodes on the path are added and the node is never
   * null; the empty key stores the value on the root.
   */
  public Node addValue(CharIterable key, T value) {
    Node<T> node = getDescendantNode(null, key, true);
    node.addValue(value);
    return node;
  }

  public Iterable<T> removeValues(CharSequence key, IPredicate<T> predicate) {
    return removeValues(new CharSequenceIterable(key), predicate);
  }

  /**
   * Returns null and changes nothing when some key character has no child; otherwise returns what
   * the node's removeValues gives for the predicate, then prunes upward.
   */
  public Iterable<T> removeValues(CharIterable key, IPredicate<T> predicate) {
    List<Node<T>> path = new ArrayList<Node<T>>();
    Node<T> node = root;
    CharIterator i = key.iterator();
    while (i.hasNext()) {
      // path[k] is the parent of the node reached by the k-th key character, which the pruning
      // loop needs in order to delete that edge.
      path.add(node);
      Node<T> childNode = getChildNode(node, i.next(), false);
      if (childNode == null) return null;
      node = childNode;
    }
    Iterable<T> removedValues = node.removeValues(predicate);

    // Walks the key backwards, deleting the current node from its parent while it holds neither
    // values nor children, and stops at the first node still in use. Example: with only "ab"
    // stored, removing its value drops the 'b' node from the 'a' node, then the 'a' node from the
    // root. The root is never deleted because the loop runs at most once per key character.
    int pathElementIndex = path.size() - 1;
    CharIterator i1 = key.reverseIterator();
    while (i1.hasNext()) {
      if (!node.hasValues() && !hasChildNodes(node)) {
        Node<T> parentNode = path.get(pathElementIndex--);
        deleteNode(parentNode, i1.next());
        node = parentNode;
      } else {
        break;
      }
    }
    return removedValues;
  }

  /**
   * The removal result is ignored, so the new value is added even when oldKey was absent.
   */
  public Node replaceValue(CharSequence oldKey, IPredicate<T> predicate, CharSequence newKey, T newValue) {
    removeValues(oldKey, predicate);
    return addValue(newKey, newValue);
  }

  public void setParallel(boolean parallel) {
    myParallel = parallel;
  }

  /**
   * Also sets the block size used for parallel subtree iteration.
   */
  public void setParallel(boolean parallel, int blockSize) {
    myParallel = parallel;
    myBlockSize = blockSize;
  }

  public PrefixIterator<T> prefixIterator() {
    return new TreeIterator(this);
  }

  /**
   * Visits nodes in pre-order, children in ascending character order, passing each node's key and
   * its own values.
   */
  public void traverse(final _FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f) {
    traverse(root, new StringBuilder(), f);
  }

  private void traverse(Node<T> node, StringBuilder builder, final _FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f) {
    // The same builder goes to every call and is changed afterwards, so a callback that keeps the
    // key must copy it.
    f.invoke(builder, node.getValues());
    // Restoring this length after each child makes every sibling start from the parent's key.
    final int length = builder.length();
    for (Map.Entry<Long, Node<T>> child : SetSequence.fromSet(getChildNodesSubmap(node).entrySet())) {
      // The low 16 bits of the map key are the edge character.
      char c = (char) (int) (child.getKey() & 0x0000FFFF);
      builder.append(c);
      traverse(child.getValue(), builder, f);
      builder.setLength(length);
    }
  }

  /**
   * A null node means start at the root. Without create, the result is null as soon as a character
   * has no child; with create, missing children are added on the way.
   */
  private Node<T> getDescendantNode(Node<T> node, CharIterable subkey, boolean create) {
    if (node == null) node = root;
    CharIterator i = subkey.iterator();
    while (i.hasNext()) {
      node = getChildNode(node, i.next(), create);
      if (node == null) break;
    }
    return node;
  }

  /**
   * Nothing is collected here; the subtree is walked only when the result is iterated.
   */
  protected Iterable<T> getDescendantValues(Node<T> node) {
    if (node == null) node = root;
    return new MyIterable(node);
  }

  private Node<T> getChildNode(Node<T> node, char c, boolean create) {
    long nodeNumber = node.getNodeNumber();
    // Example: node 5 and 'B' in case-insensitive mode give (5 << 16) | 'b' = 0x50062.
    long childKey = (nodeNumber << 16) | getChar(c);
    Node<T> childNode = parentToChildren.get(childKey);
    if (create && childNode == null) {
      childNode = createNode();
      parentToChildren.put(childKey, childNode);
    }
    return childNode;
  }

  private boolean hasChildNodes(Node<T> node) {
    return !getChildNodesSubmap(node).isEmpty();
  }

  /**
   * Reuses the most recently freed number first, otherwise takes map size plus one once the root
   * exists: the root gets 0 and the first child 1. Without reuse, nodes 0 to 3 minus a deleted
   * node 2 would give size plus one = 3, which is a live number, merging two nodes' children.
   */
  private Node<T> createNode() {
    int nodeNumber;
    if (deletedIndices != null && !deletedIndices.isEmpty()) {
      nodeNumber = deletedIndices.remove(deletedIndices.size() - 1);
    } else {
      nodeNumber = parentToChildren.size() + (root != null ? 1 : 0);
    }
    return new Node<T>(nodeNumber);
  }

  private NavigableMap<Long, Node<T>> getChildNodesSubmap(Node<T> node) {
    long nodeNumber = node.getNodeNumber();
    // All children of a node lie between parent << 16 and that value with the low 16 bits set,
    // inclusive, so the slice holds exactly its edges in character order.
    long lowBound = nodeNumber << 16;
    long highBound = lowBound | 0x0000FFFF;
    return parentToChildren.subMap(lowBound, true, highBound, true);
  }

  /**
   * The edge must exist, or childNode.getNodeNumber() fails; removeValues calls this only on
   * childless nodes along the path it just walked, so no subtree is left unreachable.
   */
  private void deleteNode(Node<T> parentNode, char c) {
    long nodeNumber = parentNode.getNodeNumber();
    long childKey = (nodeNumber << 16) | getChar(c);
    Node<T> childNode = parentToChildren.remove(childKey);
    if (deletedIndices == null) {
      deletedIndices = new ArrayList<Integer>(1);
    }
    deletedIndices.add(childNode.getNodeNumber());
  }

  @Override
  public String toString() {
    return toString(null);
  }

  /**
   * Null prints the whole tree. Each node shows as {number} followed by its own text, then one
   * line per child, indented two more spaces per level and prefixed with the edge character and ':
   * '.
   */
  public String toString(Node<T> subtree) {
    if (subtree == null) subtree = root;
    StringBuilder builder = new StringBuilder();
    append(subtree, builder, 0);
    return builder.toString();
  }

  private void append(Node<T> subtree, StringBuilder builder, int offset) {
    builder.append('{').append(subtree.getNodeNumber()).append('}');
    subtree.appendToString(builder);
    for (Map.Entry<Long, Node<T>> pair : SetSequence.fromSet(getChildNodesSubmap(subtree).entrySet())) {
      builder.append('\n');
      for (int i = 0; i < offset + 2; i++) {
        builder.append(' ');
      }
      builder.append((char) (int) (pair.getKey() & 0x0000FFFF)).append(": ");
      append(pair.getValue(), builder, offset + 2);
    }
  }

  public boolean isCaseInsensitive() {
    return caseInsensitive;
  }

  /**
   * Applied to lookups as well as insertions, so both follow the same case folding.
   */
  private char getChar(char c) {
    return caseInsensitive ? Character.toLowerCase(c) : c;
  }

  /**
   * Cursor that starts at the root and descends by each subkey. Once a move fails, node stays
   * null, so every later move returns false and every value query returns null.
   */
  public static class TreeIterator<S> implements PrefixIterator<S> {
    protected PrefixTree<S> tree;
    protected Node<S> node;

    protected TreeIterator(PrefixTree<S> tree) {
      this.tree = tree;
      this.node = tree.root;
    }

    public boolean move(CharIterable subkey) {
      if (node == null) return false;
      node = tree.getDescendantNode(node, subkey, false);
      return node != null;
    }

    /**
     * Hook applied to values before predicate filtering; here it returns them unchanged.
     */
    protected Iterable<S> preselectValues(Iterable<S> values) {
      return values;
    }

    /**
     * Gives only the current node's own values, or null when the cursor has left the tree.
     */
    public Iterable<S> getValues(final IPredicate<S> predicate) {
      Iterable<S> values = null;
      if (node != null) {
        values = preselectValues(node.getValues());
        if (predicate != null) {
          values = Sequence.fromIterable(values).where(new IWhereFilter<S>() {
            public boolean accept(S it) {
              return predicate.matches(it);
            }
          });
        }
      }
      return values;
    }

    /**
     * Order matters: preselection runs first, then optional parallel wrapping, then the predicate
     * filter over the result.
     */
    public Iterable<S> getDescendantValues(final IPredicate<S> predicate) {
      Iterable<S> values = null;
      if (node != null) {
        values = preselectValues(tree.getDescendantValues(node));

        if (tree.myParallel) {
          values = ParallelSequenceFactory.newParallelSequence(values).setBlockSize(tree.myBlockSize);
        }

        if (predicate != null) {
          values = Sequence.fromIterable(values).where(new IWhereFilter<S>() {
            public boolean accept(S it) {
              return predicate.matches(it);
            }
          });
        }
      }
      return values;
    }
  }

  /**
   * Lazy view of every value in a subtree; each iterator call starts a fresh walk.
   */
  public class MyIterable implements Iterable<T> {
    private Node<T> subTreeRoot;

    public MyIterable(Node<T> _subTreeRoot) {
      subTreeRoot = _subTreeRoot;
    }

    public Iterator<T> iterator() {
      return new MyIterator(subTreeRoot);
    }
  }

  /**
   * Pre-order walk with an explicit stack, so deep keys do not deepen the Java call stack; a
   * node's values come before those of its descendants, and children come in ascending character
   * order.
   */
  public class MyIterator implements Iterator<T> {
    private List<Node<T>> stack = ListSequence.fromList(new ArrayList<Node<T>>());
    private Iterator<T> currentValues;

    private T nextElement;
    /**
     * UNKNOWN_NEXT means the next element is not computed yet; hasNext computes it once and caches
     * it in nextElement.
     */
    private int state = MyIteratorStates.UNKNOWN_NEXT;

    public MyIterator(Node<T> subTreeRoot) {
      ListSequence.fromList(this.stack).addElement(subTreeRoot);
    }

    public boolean hasNext() {
      switch (this.state) {
        case MyIteratorStates.UNKNOWN_NEXT:
          return advance();
        case MyIteratorStates.HAS_NEXT:
          return true;
        default:
          return false;
      }
    }

    /**
     * Resetting the state to UNKNOWN_NEXT makes the following hasNext fetch a new element.
     */
    public T next() {
      if (hasNext()) {
        this.state = MyIteratorStates.UNKNOWN_NEXT;
        return this.nextElement;
      }
      else {
        throw new NoSuchElementException();
      }
    }

    private boolean advance() {
      // Finishes the current node's remaining values before visiting more nodes.
      if (this.currentValues != null && this.currentValues.hasNext()) {
        this.nextElement = this.currentValues.next();
        this.state = MyIteratorStates.HAS_NEXT;
        return true;
      }

      while (ListSequence.fromList(this.stack).isNotEmpty()) {
        Node<T> currentNode = (Node<T>) ListSequence.fromList(this.stack).removeLastElement();

        // Children are pushed in descending order so the smallest character is popped first.
        Collection<Node<T>> reverseChildren = PrefixTree.this.getChildNodesSubmap(currentNode).descendingMap().values();
        ListSequence.fromList(this.stack).addSequence(CollectionSequence.fromCollection(reverseChildren));

        if (currentNode.hasValues()) {
          this.currentValues = Sequence.fromIterable(currentNode.getValues()).iterator();
          // Takes the first value at once, which relies on hasValues meaning at least one value
          // exists.
          this.nextElement = this.currentValues.next();
          this.state = MyIteratorStates.HAS_NEXT;
          return true;
        }
      }

      // NO_NEXT is final: later hasNext calls return false without walking again.
      this.state = MyIteratorStates.NO_NEXT;
      return false;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Integer state codes for MyIterator.
   */
  public static class MyIteratorStates {
    private static final int UNKNOWN_NEXT = 0;
    private static final int HAS_NEXT = 1;
    private static final int NO_NEXT = 2;

    public MyIteratorStates() {
    }
  }
}
