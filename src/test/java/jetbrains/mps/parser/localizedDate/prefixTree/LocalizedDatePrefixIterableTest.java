/*
 * Starts the program, then feeds typed text through a prefix iterator of
 * LocalizedDatePrefixIterable and takes the first DateLiteral found. The tests compare that
 * literal's suggestion with the typed text and its format presentation with the localizer's texts
 * for each date field.
 */
package jetbrains.mps.parser.localizedDate.prefixTree;

import java.util.TimeZone;

import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * A date typed in a search query is suggested, completed and presented by the program's
 * localized date tree (as PrefixTrees makes it).
 */
public class LocalizedDatePrefixIterableTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  private static DateLiteral typed(String text) {
    // getValue returns the stored data unchanged, so the iterator's values are the DateLiteral
    // objects themselves.
    LocalizedDatePrefixIterable<DateLiteral> dates = new LocalizedDatePrefixIterable<DateLiteral>() {
      public DateLiteral getValue(DateLiteral data) {
        return data;
      }
    };
    PrefixIterator<DateLiteral> iterator = dates.prefixIterator();
    // move steps the iterator through every character of the text. The values at the position
    // reached are read next, and only the first is used.
    iterator.move(new CharSequenceIterable(text));
    DateLiteral literal = Sequence.fromIterable(iterator.getValues(null)).first();
    // A null first value means the text reached no date in the tree, and the assertion names the
    // text.
    Assert.assertNotNull(text + " is not read as a date", literal);
    return literal;
  }

  @Test
  public void typedDatesCompleteToWhatTheQueryReads() {
    TimeZone utc = TimeZone.getTimeZone("UTC");
    Assert.assertEquals("2024-03-05T10:30:15", typed("2024-03-05T10:30:15").getSuggestion(utc));
    // A date typed without its year is suggested back with the same fields, so the suggestion
    // follows what was typed rather than filling in a year.
    Assert.assertEquals("03-05T10:30:15", typed("03-05T10:30:15").getSuggestion(utc));
    // the format shown next to the suggestion names the fields in the user's language, in order
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    // The expected presentation is assembled from the localizer's current texts, so it holds in
    // whatever language is active. The field order is year, month, day, the separator, then hour,
    // minute and second.
    Assert.assertEquals(localizer.localizedMsg("DateFormatPresentations.year") + "-" + localizer.localizedMsg("DateFormatPresentations.month") + "-" +
        localizer.localizedMsg("DateFormatPresentations.day") + localizer.localizedMsg("DateFormatPresentations.date_time_separator") +
        localizer.localizedMsg("DateFormatPresentations.hour") + ":" + localizer.localizedMsg("DateFormatPresentations.minute") + ":" +
        localizer.localizedMsg("DateFormatPresentations.second"), typed("2024-03-05T10:30:15").getFormat());
  }
}
