/*
 * Plugs period parsing into a prefix-tree lookup. prefixIterator() hands out a fresh iterator per
 * lookup, move() feeds it chunks of typed text, and getValues() parses the collected text with the
 * "periodFormatterHolder" formatter into at most one PeriodFieldValue. Nothing is stored, so the
 * node count is zero and no value has descendants. Text with characters other than letters and
 * digits, or text the formatter rejects, yields no values.
 */
package jetbrains.youtrack.timetracking.periodField;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.plugin.PeriodFormattersHolder;

import org.joda.time.Period;

/**
 * Accepts text shaped like a period (2w1d4h45m, with the localized suffixes of the period
 * formatter) instead of walking a stored tree; its value is the parsed period.
 */
public class PeriodPrefixIterable implements PrefixIterable<PeriodFieldValue> {

  public PeriodPrefixIterable() {
  }

  public int getNodesCount() {
    // No stored nodes; values are built from the typed text.
    return 0;
  }

  public PrefixIterator<PeriodFieldValue> prefixIterator() {
    // A new iterator each time, since each one holds its own text and rejection state.
    return new PeriodPrefixIterable.PeriodPrefixIterator();
  }

  private static Iterable<PeriodFieldValue> empty() {
    // Shared empty result for rejected, blank or unparsable text.
    return Sequence.<PeriodFieldValue>fromIterable(Collections.<PeriodFieldValue>emptyList());
  }

  /**
   * Collects digits and letters; any other character rejects the text for good.
   */
  private class PeriodPrefixIterator implements PrefixIterator<PeriodFieldValue> {
    private StringBuilder text = new StringBuilder();
    private boolean rejected = false;

    public PeriodPrefixIterator() {
    }

    /**
     * Returns whether the text so far may still be a period. Once false, it stays false for the
     * rest of the lookup.
     */
    public boolean move(CharIterable step) {
      if (rejected) {
        return false;
      }
      CharIterator iterator = step.iterator();
      while (iterator.hasNext()) {
        char c = iterator.next();
        // For example, "2w 1d" stops at the space: rejected is set, and getValues then returns
        // nothing, even for the "2w" collected before it.
        if (!(Character.isLetterOrDigit(c))) {
          rejected = true;
          return false;
        }
        text.append(c);
      }
      return true;
    }

    public Iterable<PeriodFieldValue> getValues(final IPredicate<PeriodFieldValue> predicate) {
      // Empty text has no period to parse, so nothing is offered until a character arrives.
      if (rejected || text.length() == 0) {
        return empty();
      }
      Period period;
      try {
        period = ((PeriodFormattersHolder) ServiceLocator.getBean("periodFormatterHolder")).getFormatter().parsePeriod(text.toString());
      } catch (IllegalArgumentException e) {
        return empty();
      }
      Iterable<PeriodFieldValue> values = Sequence.singleton(new PeriodFieldValue(period));
      // A null predicate means no filter. Otherwise, the single value is kept only if the
      // predicate matches it.
      return (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<PeriodFieldValue>() {
        public boolean accept(PeriodFieldValue it) {
          return predicate.matches(it);
        }
      }));
    }

    /**
     * A typed period never completes to longer values.
     */
    public Iterable<PeriodFieldValue> getDescendantValues(IPredicate<PeriodFieldValue> predicate) {
      return empty();
    }
  }
}
