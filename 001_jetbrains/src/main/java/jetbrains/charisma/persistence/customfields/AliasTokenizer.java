/*
 * Keeps a raw user string and splits it on commas into trimmed tokens only when asked, caching
 * them. isValid both checks the string and fills the cache, and iterator and toFieldAliases read
 * tokens through it. setValue clears the cache, so the next isValid parses the new value. An
 * invalid value iterates as empty.
 */
package jetbrains.charisma.persistence.customfields;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import jetbrains.charisma.smartui.keyword.AliasFlag;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * Splits a user input to a set of nonempty tokens by comma (',')
 */
public class AliasTokenizer implements Iterable<String> {
  public static final String DELIMITER = ",";

  /**
   * Returned for invalid values; next yields null instead of throwing.
   */
  private static final Iterator<String> EMPTY_ITERATOR =new Iterator<String>(){
    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public String next() {
      return null;
    }

    @Override
    public void remove() {

    }
  };

  /**
   * Matches any token that contains at least one ASCII punctuation character anywhere. For
   * example, "a.b" and "x-" are rejected, while "foo bar" passes.
   */
  private static Pattern PUNCTUATION_PATTERN = Pattern.compile("(?:.*\\p{Punct})+.*", 0);

  private List<String> tokens = null;
  private String internalValue = null;

  public AliasTokenizer() {
    setValue(null);
  }

  public AliasTokenizer(String input) {
    setValue(input);
  }

  @Override
  public Iterator<String> iterator() {
    return isValid() ? ListSequence.fromList(tokens).iterator() : EMPTY_ITERATOR;
  }

  /**
   * The value is valid if it is empty, or if it doesn't start with ','
   * and consists of at least one token, each non-blank and free of punctuation symbols.
   *
   * @return whether the value is valid
   */
  public boolean isValid() {
    // A non-null cache means the current value was already parsed and accepted, so the result is
    // reused.
    if (tokens == null) {
      if (isEmpty(getValue())) {
        return true;
      }

      if (getValue().startsWith(",")) {
        return false;
      }

      List<String> token = ListSequence.fromList(new ArrayList<String>());
      // StringTokenizer skips empty pieces between adjacent commas, so "a,,b" gives a and b. A
      // piece that is blank after trimming, as in "a, ,b", fails the check below.
      StringTokenizer tokenizer = new StringTokenizer(getValue(), ",", false);

      String tk = null;
      while (tokenizer.hasMoreTokens()) {
        tk = trim(tokenizer.nextToken());
        if (tk == null || tk.length() == 0 || PUNCTUATION_PATTERN.matcher(tk).matches()) {
          return false;
        }
        ListSequence.fromList(token).addElement(tk);
      }

      // Rejects a value that produced no token at all.
      if(tk == null){
        return false;
      }

      tokens = token;
    }

    return true;
  }

  /**
   * Ordinals rise by one per token from beginOrdinal. For example, "a,b" with 5 gives aliases
   * numbered 5 and 6; an invalid value gives none.
   */
  public Iterable<FieldAlias> toFieldAliases(int beginOrdinal) {
    List<FieldAlias> aliases = ListSequence.fromList(new ArrayList<FieldAlias>());
    for (String alias : Sequence.fromIterable(this)) {
      ListSequence.fromList(aliases).addElement(new FieldAlias(beginOrdinal++, alias, false, true, false, false, true, new AliasFlag[]{}));
    }
    return aliases;
  }

  public String getValue() {
    return internalValue;
  }

  public void setValue(String value) {
    // Drops the cached tokens so validity is recomputed for the new value.
    tokens = null;
    internalValue = value;
  }

  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static String trim(String value) {
    return value == null ? null : value.trim();
  }
}
