/*
 * Adds values to, and removes them from, a named prefix tree held in the shared "prefixTrees"
 * bean. Subclasses either call the public add and remove directly or supply getKey and
 * createFieldValue so that install(Iterable) and add(T) can turn each entity into one or more
 * keyed values. Each key is tokenized into words and stored as one word path; when plural is set,
 * the key's plural forms are stored or removed too. Values removed from the tree are passed to the
 * processRemoved hook.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.lexer.WordsIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixCollection;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class PrefixTreeInstaller<T, V> {
  /**
   * Name of the tree in PrefixTrees that add(T) writes to.
   */
  protected String treeKey;
  /**
   * Whether add(T) also stores plural forms of each key.
   */
  protected boolean plural;

  public PrefixTreeInstaller(String treeKey, boolean plural) {
    this.treeKey = treeKey;
    this.plural = plural;
  }

  /**
   * getClass() gives the runtime subclass, so each installer reports its own class name.
   */
  public String getName() {
    return getClass().getName();
  }

  /**
   * Calls add(T) for each value, so getKey and createFieldValue must be overridden first.
   */
  public void install(Iterable<T> initialValues) {
    Sequence.fromIterable(initialValues).visitAll(new IVisitor<T>() {
      public void visit(T it) {
        add(it);
      }
    });
  }


  /**
   * Each pair is a key text and the offset where matching starts; the default throws, so
   * subclasses that use add(T) must override it.
   */
  protected Iterable<Tuples._2<String, Integer>> getKey(T entity) {
    throw new UnsupportedOperationException();
  }

  /**
   * Also throws by default; matchingStart is the offset paired with the key by getKey.
   */
  protected V createFieldValue(T entity, int matchingStart) {
    throw new UnsupportedOperationException();
  }

  protected void add(T entity) {
    Iterable<Tuples._2<String, Integer>> keyPairs = getKey(entity);
    for (Tuples._2<String, Integer> key : Sequence.fromIterable(keyPairs)) {
      add(treeKey, key._0(), createFieldValue(entity, key._1()), plural);
    }
  }

  /**
   * Null, empty and taboo keys are ignored without error.
   */
  public void add(final String treeKey, final String key, final V value, final boolean plural) {
    if (key == null || key.length() == 0 || isTabooWord(key)) {
      return;
    }
    // The key and its plural forms are all added within one write call on the named tree.
    getPrefixTrees().write(treeKey, new _FunctionTypes._void_P1_E0<PrefixCollection>() {
      public void invoke(PrefixCollection trees) {
        add(trees, key, value);
        if (plural) {
          // Inside the loop, plural names the String form and shadows the boolean parameter.
          for (String plural : PluralUtil.getPlurals(key)) {
            add(trees, plural, value);
          }
        }
      }
    });
  }

  /**
   * Removes only the values under the key, and under its plurals if asked, that the predicate
   * accepts.
   */
  public void remove(final String treeKey, final String oldKey, final IPredicate predicate, final boolean plural) {
    if (oldKey == null || oldKey.length() == 0 || isTabooWord(oldKey)) {
      return;
    }
    getPrefixTrees().write(treeKey, new _FunctionTypes._void_P1_E0<PrefixCollection>() {
      public void invoke(PrefixCollection trees) {
        remove(trees, oldKey, predicate);
        if (plural) {
          for (String plural : PluralUtil.getPlurals(oldKey)) {
            remove(trees, plural, predicate);
          }
        }
      }
    });
  }

  /**
   * Looks up the bean from the ServiceLocator on every call.
   */
  protected PrefixTrees getPrefixTrees() {
    return (PrefixTrees) ServiceLocator.getBean("prefixTrees");
  }

  /**
   * Always false here; subclasses override it to block keys from both add and remove.
   */
  protected boolean isTabooWord(String key) {
    return false;
  }

  /**
   * Hook for values taken out of the tree; does nothing by default.
   */
  protected void processRemoved(Iterable<V> values) {
  }

  private void add(PrefixCollection collection, String key, V value) {
    List<Word> words = Tokenizer.toWords(key, true, false);
    // The word range covers indexes 0 through count-1, so the whole tokenized key forms one path.
    WordsIterable skey = new WordsIterable(words, 0, ListSequence.fromList(words).count() - 1);
    collection.addValue(skey, value);
  }

  private void remove(PrefixCollection collection, String key, IPredicate predicate) {
    List<Word> words = Tokenizer.toWords(key, true, false);
    WordsIterable skey = new WordsIterable(words, 0, ListSequence.fromList(words).count() - 1);
    // The removed values go to the hook after each single key is removed.
    processRemoved(collection.removeValues(skey, predicate));
  }

  /**
   * Builds candidate keys: one entry for the first word and one for each later word whose type is
   * TOKEN. Each entry holds the text Word.toString(words, i) yields and baseOffset plus that
   * word's start offset. Example: baseOffset 10 and a word starting at 4 gives offset 14.
   */
  public static Iterable<Tuples._2<String, Integer>> splitWords(String s, int baseOffset) {
    List<Tuples._2<String, Integer>> res = ListSequence.fromList(new ArrayList<Tuples._2<String, Integer>>());
    List<Word> words = Tokenizer.toWords(s, false, false);
    for (int i = 0; i < ListSequence.fromList(words).count(); i++) {
      Word word = ListSequence.fromList(words).getElement(i);
      // i == 0 keeps the first word even when it is not a TOKEN, so any input with at least one
      // word yields at least one entry.
      if (word.getType() == Word.Type.TOKEN || i == 0) {
        String suffix = Word.toString(words, i);
        ListSequence.fromList(res).addElement(MultiTuple.<String, Integer>from(suffix, baseOffset + word.getStartOffset()));
      }
    }
    return res;
  }
}
