/*
 * Matches date and time literals character by character against a fixed chain of DateNode steps,
 * and hands the DateLiteral it builds to subclass hooks that produce values. initialize builds
 * three chains that share their tails, starting at the year, at the month and at the hour, and
 * stores their heads in roots. Each DatePrefixIterator keeps one DateLiteral per root, advances
 * every live one on each character and drops a path as soon as its node rejects the character. A
 * subclass supplies results by overriding getValue or getValues, and may override initialize to
 * change the placeholder strings used in presentations.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;

public abstract class DatePrefixIterable<T> implements PrefixIterable<T> {
  /**
   * Heads of the independent match paths in the order y0 (year first), m0 (month first), h0 (time
   * only); assigned only by initialize(...) and read each time an iterator is created.
   */
  private DateNode[] roots;

  /**
   * Calls the overridable initialize() from the constructor, so an override runs before the
   * subclass's own fields are assigned; it must end up calling initialize(...), or roots stays
   * null and prefixIterator throws on roots.length.
   */
  public DatePrefixIterable() {
    initialize();
  }

  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new DatePrefixIterable.DatePrefixIterator();
  }

  /**
   * Default hook throws; the default getValues calls it, so a subclass must override one of the
   * two.
   */
  public T getValue(DateLiteral data) {
    throw new UnsupportedOperationException("getValue() or getValues() should be overriden");
  }

  /**
   * Called by the iterator only for paths whose current node reports isFinal, wrapping the single
   * getValue result.
   */
  public Iterable<T> getValues(DateLiteral data) {
    return Sequence.singleton(getValue(data));
  }

  /**
   * Queried for every live path, final or not; empty unless overridden, so the iterator's
   * getDescendantValues yields nothing by default.
   */
  public Iterable<T> getDescendantValues(DateLiteral data) {
    return Sequence.fromIterable(Collections.<T>emptyList());
  }

  /**
   * Accepts every predicate; DatePrefixIterator never consults it.
   */
  public boolean matches(final IPredicate<T> predicate) {
    return true;
  }

  /**
   * Default placeholders in the order year, month, day, time separator, hour, minute, second;
   * month and minute both show as mm. The time supplier is also passed to the separator node t and
   * quoted into every suggestion pattern.
   */
  protected void initialize() {
    initialize(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "yyyy";
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "mm";
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "dd";
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "T";
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "hh";
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "mm";
      }
    }, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "ss";
      }
    });
  }

  /**
   * Builds the chain back to front so each node can be given its already built successor. Each
   * level gets its own pair of format closures, so a partial match reports the pattern of the part
   * it is in. The placeholder suppliers are invoked on every format call rather than read once.
   */
  protected final void initialize(final _FunctionTypes._return_P0_E0<? extends String> year, final _FunctionTypes._return_P0_E0<? extends String> month, final _FunctionTypes._return_P0_E0<? extends String> day, final _FunctionTypes._return_P0_E0<? extends String> time, final _FunctionTypes._return_P0_E0<? extends String> hour, final _FunctionTypes._return_P0_E0<? extends String> minute, final _FunctionTypes._return_P0_E0<? extends String> second) {
    // A value of -1 from getDay or getYear marks a part that was not read: with day and year it is
    // yyyy-MM-dd'T'HH:mm:ss under the default T, with a day but year -1 it is MM-dd'T'HH:mm:ss,
    // without a day HH:mm:ss. The separator is quoted so the pattern keeps it as literal text.
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> secondSuggestionFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getDay() != -1 ? (data.getYear() != -1 ? "yyyy-MM-dd'" + time.invoke() + "'HH:mm:ss" : "MM-dd'" + time.invoke() + "'HH:mm:ss") : "HH:mm:ss");
      }
    };
    // Same three cases built from the placeholders; defaults give yyyy-mm-ddThh:mm:ss,
    // mm-ddThh:mm:ss or hh:mm:ss.
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> secondFormatPresentation = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getDay() != -1 ? (data.getYear() != -1 ? year.invoke() + "-" + month.invoke() + "-" + day.invoke() + time.invoke() + hour.invoke() + ":" + minute.invoke() + ":" + second.invoke() : month.invoke() + "-" + day.invoke() + time.invoke() + hour.invoke() + ":" + minute.invoke() + ":" + second.invoke()) : hour.invoke() + ":" + minute.invoke() + ":" + second.invoke());
      }
    };
    // Minute-level variants drop the seconds; used by the hour and minute digits and the
    // separators before them.
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> minuteSuggestionFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getDay() != -1 ? (data.getYear() != -1 ? "yyyy-MM-dd'" + time.invoke() + "'HH:mm" : "MM-dd'" + time.invoke() + "'HH:mm") : "HH:mm");
      }
    };
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> minuteFormatPresentation = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getDay() != -1 ? (data.getYear() != -1 ? year.invoke() + "-" + month.invoke() + "-" + day.invoke() + time.invoke() + hour.invoke() + ":" + minute.invoke() : month.invoke() + "-" + day.invoke() + time.invoke() + hour.invoke() + ":" + minute.invoke()) : hour.invoke() + ":" + minute.invoke());
      }
    };
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> daySuggestionFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getYear() != -1 ? "yyyy-MM-dd" : "MM-dd");
      }
    };
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> dayFormatPresentation = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getYear() != -1 ? year.invoke() + "-" + month.invoke() + "-" + day.invoke() : month.invoke() + "-" + day.invoke());
      }
    };
    // Without a year the month level reports the month-day pattern MM-dd, not a month-only one.
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> monthSuggestionFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getYear() != -1 ? "yyyy-MM" : "MM-dd");
      }
    };
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> monthFormatPresentation = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return (data.getYear() != -1 ? year.invoke() + "-" + month.invoke() : month.invoke() + "-" + day.invoke());
      }
    };
    // Year-level formats ignore the literal and always include the month.
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> yearSuggestionFormat = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return "yyyy-MM";
      }
    };
    final _FunctionTypes._return_P1_E0<? extends String, ? super DateLiteral> yearFormatPresentation = new _FunctionTypes._return_P1_E0<String, DateLiteral>() {
      public String invoke(DateLiteral data) {
        return year.invoke() + "-" + month.invoke();
      }
    };

    // Tail shared by all three paths: End takes no further character and is always final.
    DateNode e = new End(secondSuggestionFormat, secondFormatPresentation);

    // Digit data indices run 0..13 in reading order: 0-3 year, 4-5 month, 6-7 day, 8-9 hour, 10-11
    // minute, 12-13 second; the first second digit is limited to 0..5.
    DateNode s1 = new Digit(e, 13, 0, 9, null, secondSuggestionFormat, secondFormatPresentation);
    DateNode s0 = new Digit(s1, 12, 0, 5, null, secondSuggestionFormat, secondFormatPresentation);
    DateNode c1 = new Separator(s0, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ":";
      }
    }, true, secondSuggestionFormat, secondFormatPresentation, true);

    DateNode min1 = new Digit(c1, 11, 0, 9, null, minuteSuggestionFormat, minuteFormatPresentation);
    DateNode min0 = new Digit(min1, 10, 0, 5, null, minuteSuggestionFormat, minuteFormatPresentation);
    DateNode c0 = new Separator(min0, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return ":";
      }
    }, false, minuteSuggestionFormat, minuteFormatPresentation, true);

    // The check runs after the second hour digit is stored; h0 already limits the first digit to
    // 0..2, and this rejects any hour that getHour puts outside 0..23.
    DateNode h1 = new Digit(c0, 9, 0, 9, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return 0 <= data.getHour() && data.getHour() <= 23;
      }
    }, minuteSuggestionFormat, minuteFormatPresentation);
    DateNode h0 = new Digit(h1, 8, 0, 2, null, minuteSuggestionFormat, minuteFormatPresentation);
    // Wrapped in its own closure so the configurable time supplier is invoked each time rather
    // than fixed here.
    DateNode t = new Separator(h0, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return time.invoke();
      }
    }, true, minuteSuggestionFormat, minuteFormatPresentation, true);

    // day0 only bounds the day from above by getDaysInMoth, while day1 also requires at least 1,
    // so a day of zero fails on its second digit.
    DateNode day1 = new Digit(t, 7, 0, 9, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return 1 <= data.getDay() && data.getDay() <= data.getDaysInMoth();
      }
    }, daySuggestionFormat, dayFormatPresentation);
    DateNode day0 = new Digit(day1, 6, 0, 3, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return data.getDay() <= data.getDaysInMoth();
      }
    }, daySuggestionFormat, dayFormatPresentation);
    // This separator is given a predicate that is true only when a year has been read.
    DateNode d1 = new Separator(day0, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "-";
      }
    }, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return data.getYear() != -1;
      }
    }, daySuggestionFormat, dayFormatPresentation, false);

    // m0 admits only 0 or 1, and this check on the second digit then keeps getMonth within 1..12.
    DateNode m1 = new Digit(d1, 5, 0, 9, new _FunctionTypes._return_P1_E0<Boolean, DateLiteral>() {
      public Boolean invoke(DateLiteral data) {
        return 1 <= data.getMonth() && data.getMonth() <= 12;
      }
    }, monthSuggestionFormat, monthFormatPresentation);
    DateNode m0 = new Digit(m1, 4, 0, 1, null, monthSuggestionFormat, monthFormatPresentation);
    DateNode d0 = new Separator(m0, new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return "-";
      }
    }, false, yearSuggestionFormat, yearFormatPresentation, false);

    // Year digits carry no value check, so any four digits pass.
    DateNode y3 = new Digit(d0, 3, 0, 9, null, yearSuggestionFormat, yearFormatPresentation);
    DateNode y2 = new Digit(y3, 2, 0, 9, null, yearSuggestionFormat, yearFormatPresentation);
    DateNode y1 = new Digit(y2, 1, 0, 9, null, yearSuggestionFormat, yearFormatPresentation);
    DateNode y0 = new Digit(y1, 0, 0, 9, null, yearSuggestionFormat, yearFormatPresentation);

    // m0 is also reached from y0 through d0, and h0 from the day path through t, so the same tails
    // serve year-first, month-first and time-only input.
    roots = new DateNode[]{y0, m0, h0};
  }

  /**
   * Tracks every root path in parallel for one input; a slot set to null never comes back.
   */
  private class DatePrefixIterator implements PrefixIterator<T> {
    private DateLiteral[] datas;

    private DatePrefixIterator() {
      // datas[i] always belongs to roots[i]; step later reads each literal's current node through
      // getNode.
      datas = new DateLiteral[roots.length];
      for (int i = 0; i < roots.length; i++) {
        datas[i] = new DateLiteral(roots[i]);
      }
    }

    /**
     * Returns false as soon as no path is alive before a character, but still returns true when
     * the last character ends every path, which then shows as empty results. State carries over
     * between calls, so one literal may be fed in several steps.
     */
    public boolean move(CharIterable step) {
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        if (!pathExists()) {
          return false;
        }
        char c = i.next();
        step(c);
      }
      return true;
    }

    /**
     * Only live paths whose current node is final contribute; each path's values are filtered by a
     * non-null predicate and concatenated in root order.
     */
    public Iterable<T> getValues(final IPredicate<T> predicate) {
      Iterable<T> result = Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
      for (int i = 0; i < datas.length; i++) {
        if (datas[i] != null) {
          if (datas[i].getNode().isFinal(datas[i])) {
            Iterable<T> values = DatePrefixIterable.this.getValues(datas[i]);
            values = (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<T>() {
              public boolean accept(T it) {
                return predicate.matches(it);
              }
            }));
            result = Sequence.fromIterable(result).concat(Sequence.fromIterable(values));
          }
        }
      }
      return result;
    }

    /**
     * Unlike getValues this asks every live path, final or not.
     */
    public Iterable<T> getDescendantValues(final IPredicate<T> predicate) {
      Iterable<T> result = Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
      for (int i = 0; i < datas.length; i++) {
        if (datas[i] != null) {
          Iterable<T> values = DatePrefixIterable.this.getDescendantValues(datas[i]);
          values = (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<T>() {
            public boolean accept(T it) {
              return predicate.matches(it);
            }
          }));
          result = Sequence.fromIterable(result).concat(Sequence.fromIterable(values));
        }
      }
      return result;
    }

    /**
     * True while at least one root path is alive.
     */
    private boolean pathExists() {
      for (int i = 0; i < datas.length; i++) {
        if (datas[i] != null) {
          return true;
        }
      }
      return false;
    }

    /**
     * Advances every live path by c; a null successor from DateNode.step ends that path for good
     * by clearing its slot.
     */
    private void step(char c) {
      for (int i = 0; i < datas.length; i++) {
        if (datas[i] != null) {
          DateNode node = datas[i].getNode();
          node = node.step(c, datas[i]);
          if (node != null) {
            datas[i].setNode(node);
          } else {
            datas[i] = null;
          }
        }
      }
    }
  }
}
