/*
 * Writes a temporary translations folder that lists three locales but has message files only for
 * fr and de_DE. It sets the custom-translations property, starts the program and stores the
 * localizer bean in a static field shared by all tests. Tests change the localizer's current
 * locale, and the @After method puts back LocaleUtil.DEFAULT_LOCALE, so each test starts in the
 * default language whatever the previous test chose.
 */
package jetbrains.mps.internationalization.runtime;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The program's texts come from the "localizer" bean: English from the program's messages
 * file, other languages from custom translations (folder named by a system property), with
 * plural forms and a fall-back to English.
 */
public class LocalizerTest {
  private static Localizer localizer;

  @BeforeClass
  public static void start() throws Exception {
    File translations = Files.createTempDirectory("translations").toFile();
    // it_IT is listed but gets no folder of its own; languageOnlyLocaleAndLocaleWithoutFolder
    // relies on that.
    write(new File(translations, "supportedLocales.xml"), "<locales><localeEntry><locale>de_DE</locale><name>Deutsch</name></localeEntry>" +
        "<localeEntry><locale>fr</locale><name>Français</name></localeEntry><localeEntry><locale>it_IT</locale><name>Italiano</name></localeEntry></locales>");
    write(new File(translations, "fr/messages.properties"), "Quoting.text=Texte\n");
    // After Java and properties unescaping, the last key ends in [\=0]. That exact-value form is
    // what a count of 0 picks ahead of [other] in pluralFormsAndExactValues.
    write(new File(translations, "de_DE/messages.properties"), "Quoting.text=Text\n" +
        "StatusLine.Found_{0}_issues[one]={0} Aufgabe gefunden\n" +
        "StatusLine.Found_{0}_issues[other]={0} Aufgaben gefunden\n" +
        "StatusLine.Found_{0}_issues[\\\\\\=0]=Keine Aufgaben gefunden\n");
    System.setProperty("jetbrains.mps.webr.i18n.custom-translations", translations.getAbsolutePath());
    ProgramServer.startWithBeans();
    localizer = (Localizer) ServiceLocator.getBean("localizer");
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  @After
  public void backToEnglish() {
    localizer.setLocale(LocaleUtil.DEFAULT_LOCALE);
  }

  @Test
  public void messagesInTheChosenLanguage() {
    // The three arguments fill {0}, {1} and {2} of the English text: ">" + "Text to" + "\n>" +
    // "reply on" + "\n".
    Assert.assertEquals(">Text to\n>reply on\n", localizer.localizedMsg("Quoting.{0}Text_to{1}reply_on{2}", ">", "\n>", "\n"));
    Assert.assertEquals("Deutsch", localizer.byLocaleId("de_DE").getName());
    localizer.setLocale(localizer.byLocaleId("de_DE").getLocale());
    Assert.assertEquals("Text", localizer.localizedMsg("Quoting.text"));
    // a text the translation lacks falls back to English
    Assert.assertEquals("Your reply", localizer.localizedMsg("Quoting.Your_reply"));
    Assert.assertEquals("Text", localizer.getMsgInLocale("Quoting.text", Locale.GERMANY));
    // Locale.FRANCE is fr_FR, which is not among the listed locales, so English comes back even
    // though the fr folder translates this id.
    Assert.assertEquals("text", localizer.getMsgInLocale("Quoting.text", Locale.FRANCE));
  }

  /**
   * A locale given by its language alone is read, and a listed locale without a folder falls back
   * to English.
   */
  @Test
  public void languageOnlyLocaleAndLocaleWithoutFolder() {
    Assert.assertEquals("Texte", localizer.getMsgInLocale("Quoting.text", localizer.byLocaleId("fr").getLocale()));
    Assert.assertEquals("text", localizer.getMsgInLocale("Quoting.text", localizer.byLocaleId("it_IT").getLocale()));
  }

  @Test
  public void pluralFormsAndExactValues() {
    localizer.setLocale(Locale.GERMANY);
    // 0 matches the exact-value form, 1 the [one] form, and 7 passed as a Long the [other] form,
    // so both Integer and Long counts select plural forms.
    Assert.assertEquals("Keine Aufgaben gefunden", localizer.localizedMsg("StatusLine.Found_{0}_issues", 0));
    Assert.assertEquals("1 Aufgabe gefunden", localizer.localizedMsg("StatusLine.Found_{0}_issues", 1));
    Assert.assertEquals("7 Aufgaben gefunden", localizer.localizedMsg("StatusLine.Found_{0}_issues", 7L));
    // translations are read again on reload
    localizer.reload();
    Assert.assertEquals("1 Aufgabe gefunden", localizer.localizedMsg("StatusLine.Found_{0}_issues", 1));
  }

  /**
   * Placeholders without a value are written back, a false flag blanks the value after it, and an
   * id the program's messages lack is an error.
   */
  @Test
  public void parametersAndUnknownIds() {
    Assert.assertEquals(">Text to{1}reply on{2}", localizer.localizedMsg("Quoting.{0}Text_to{1}reply_on{2}", ">"));
    // Each Boolean flag governs the value after it. true keeps "A" for {0}, false blanks "B" for
    // {1}, and "C" fills {2}, which gives "AText toreply onC".
    Assert.assertEquals("AText toreply onC", localizer.localizedMsg("Quoting.{0}Text_to{1}reply_on{2}", true, "A", false, "B", "C"));
    try {
      localizer.localizedMsg("No.such.message");
      Assert.fail();
    } catch (RuntimeException expected) {
      // The error message quotes the requested id exactly as it was given.
      Assert.assertEquals("No localized entry with id 'No.such.message'.", expected.getMessage());
    }
  }
}
