/*
 * Writes a temporary custom-translations folder before the program starts: a locale list naming
 * de_DE and a German dates.properties. It points the system property at that folder and only then
 * starts the program with its beans. The tests print periods, distances from a reference instant
 * and times with a preposition. English output uses Locale.US, and German output uses DE with the
 * translated texts.
 */
package jetbrains.mps.internationalization.dates.runtime;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.PeriodFormatter;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Dates as the program prints them ("3 hours ago", "at 14:07") through its DateFormats table and
 * the localized printers; rules checked with a custom German translation of their texts.
 */
public class LocalizedDatesTest {
  private static final Locale DE = Locale.GERMANY;

  @BeforeClass
  public static void start() throws Exception {
    File translations = Files.createTempDirectory("translations").toFile();
    write(new File(translations, "supportedLocales.xml"), "<locales><localeEntry><locale>de_DE</locale><name>Deutsch</name></localeEntry></locales>");
    // The and-text is written as "\\ und " so the properties escape keeps its leading space.
    // Trailing spaces after "und" and "um" survive because properties values keep trailing
    // whitespace, which gives "2 Monate und 3 Tage" and "um 14:07".
    StringBuilder texts = new StringBuilder("internationalization.dates.before=vor {0}\ninternationalization.dates.after=in {0}\n" +
        "internationalization.dates.and=\\ und \njetbrains.charisma.main.humanTimeWithPreposition=um \n");
    // Each unit gets a [one] and an [other] form under internationalization.dates.<unit>, with {0}
    // for the count. For example, hour yields "hour[one]={0} Stunde" and "hour[other]={0}
    // Stunden".
    String[][] units = {{"year", "Jahr", "Jahre"}, {"month", "Monat", "Monate"}, {"week", "Woche", "Wochen"}, {"day", "Tag", "Tage"},
        {"hour", "Stunde", "Stunden"}, {"minute", "Minute", "Minuten"}, {"second", "Sekunde", "Sekunden"}, {"millisecond", "Millisekunde", "Millisekunden"}};
    for (String[] unit : units) {
      texts.append("internationalization.dates.").append(unit[0]).append("[one]={0} ").append(unit[1]).append('\n');
      texts.append("internationalization.dates.").append(unit[0]).append("[other]={0} ").append(unit[2]).append('\n');
    }
    write(new File(translations, "de_DE/dates.properties"), texts.toString());
    System.setProperty("jetbrains.mps.webr.i18n.custom-translations", translations.getAbsolutePath());
    ProgramServer.startWithBeans();
  }

  private static void write(File file, String text) throws Exception {
    // The parent folder is created when missing, because dates.properties goes into a de_DE
    // subfolder of the temporary folder.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  /**
   * Issue changes, comments and drafts show their time with the "optimal" format, in the
   * program's default language.
   */
  @Test
  public void updatesPrintHowLongAgo() {
    // The instant is taken from the current clock, so its distance from now is 3 hours. The
    // optimal format prints that in English for Locale.US.
    Assert.assertEquals("3 hours ago", DateTimeOperations.print(new DateTime().minusHours(3).getMillis(), DateFormats.INSTANCE.getFormatter("optimal"), Locale.US));
    Assert.assertEquals("5 minutes ago", DateTimeOperations.print(new DateTime().minusMinutes(5).getMillis(), DateFormats.INSTANCE.getFormatter("optimal"), Locale.US));
  }

  @Test
  public void periodsJoinTheirNonZeroFields() {
    PeriodFormatter formatter = new PeriodFormatter(new LocalizedPeriodPrinter(), null).withLocale(DE);
    // The constructor arguments are years 1, months 2, weeks 0 and days 3. The zero weeks field is
    // skipped, the earlier fields are joined with ", ", and the last pair with the and-text. Each
    // count picks [one] or [other]: 1 Jahr, 2 Monate, 3 Tage.
    Assert.assertEquals("1 Jahr, 2 Monate und 3 Tage", formatter.print(new Period(1, 2, 0, 3, 0, 0, 0, 0)));
    Assert.assertEquals("2 Stunden und 1 Minute", formatter.print(new Period(0, 0, 0, 0, 2, 1, 0, 0)));
    Assert.assertEquals("5 Tage", formatter.print(Period.days(5)));
    // nothing to print: the smallest unit with 0
    Assert.assertEquals("0 Millisekunden", formatter.print(Period.ZERO));
  }

  @Test
  public void offsetsFromAReferenceFoldIntoTheirFields() {
    DateTime reference = new DateTime(2024, 3, 5, 14, 0, DateTimeZone.UTC);
    // The printer measures the printed instant against reference in days, then hours. 49 hours
    // before is 2 days with 1 hour left over, and the direction picks "vor {0}" or "in {0}".
    DateTimeFormatter daysHours = new DateTimeFormatterBuilder().append(new LocalizedOffsetDateTimePrinter(reference, DurationFieldType.days(), DurationFieldType.hours())).toFormatter().withLocale(DE);
    Assert.assertEquals("vor 2 Tage und 1 Stunde", daysHours.withZone(DateTimeZone.UTC).print(reference.minusHours(49)));
    // 3 hours after the reference has 0 days, so only the hours field is printed.
    Assert.assertEquals("in 3 Stunden", daysHours.withZone(DateTimeZone.UTC).print(reference.plusHours(3)));
    // the zone the instant is shown in does not change its distance
    Assert.assertEquals("vor 2 Tage und 1 Stunde", daysHours.withZone(DateTimeZone.forOffsetHours(5)).print(reference.minusHours(49)));
  }

  @Test
  public void prepositionsPrintAndParseInTheLanguage() {
    // The zone is fixed to UTC, so 14:07 UTC prints as 14:07 after the translated preposition "um
    // ".
    DateTimeFormatter atTime = DateFormats.INSTANCE.getFormatter("humanTimeWithPreposition").withLocale(DE).withZone(DateTimeZone.UTC);
    Assert.assertEquals("um 14:07", atTime.print(new DateTime(2024, 3, 5, 14, 7, DateTimeZone.UTC)));
    // Parsing accepts the preposition in any letter case and gives back only the time of day.
    Assert.assertEquals(new LocalTime(14, 7), atTime.parseLocalTime("UM 14:07"));
    try {
      // The English preposition is refused once the locale is German. Joda's error message quotes
      // the whole input.
      atTime.parseLocalTime("at 14:07");
      Assert.fail();
    } catch (IllegalArgumentException expected) {
      Assert.assertEquals("Invalid format: \"at 14:07\"", expected.getMessage());
    }
  }
}
