/*
 * Supplies fixed help texts: a sample Java stack trace, an HTML help blurb about code
 * highlighting, and a wiki code sample that uses the code tag with a lang parameter. Each getter
 * returns the same static string each time.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

public class WikiUtil {
  private static String SAMPLE_STACKTRACE =
      "java.lang.NullPointerException\n" +
          "\tat com.SomeClass.someMethod(SomeClass.java:20)\n" +
          "\tat com.SomeClass.someMethod2(SomeClass.java:10)";

  /**
   * HTML markup meant for display; the angle brackets around langname are written as entities so
   * they show literally.
   */
  private static String HELP_HIGHLIGHTER =
      "Code highlighter<br/><br/>" +
          "<div style=\"font-size: x-small;\">" +
          "By default, code highlighter supports C, C++, C#, Java, JavaScript, Perl, Python, Ruby and SH languages. " +
          "To enable highlighting for additional languages, use <em>'lang=&lt;langname&gt;'</em> parameter for the <em>code</em> tag. " +
          "Supported additional languages: apollo (AGC/AEA Assembly Language), css, hs (Haskell), lisp, lua, ml, scala, sql, vb, vhdl, wiki, yaml." +
          "</div>";
  /**
   * Wiki source rather than HTML: lang=hs picks one of the additional languages listed in
   * HELP_HIGHLIGHTER, and the closing code tag ends the block.
   */
  private static String SAMPLE_HIGHLIGHTER = "{code lang=hs}\n" +
      "-- Point-free style\n" +
      "fib :: Integer -> Integer\n" +
      "fib = (fibs !!)\n" +
      "       where fibs = 0 : scanl (+) 1 fibs\n " +
      "\n" +
      "-- Explicit\n" +
      "fib :: Integer -> Integer\n" +
      "fib n = fibs !! n\n" +
      "        where fibs = 0 : scanl (+) 1 fibs\n" +
      "{code}";

  public static String getSampleStackTrace() {
    return SAMPLE_STACKTRACE;
  }

  public static String getCodeHelp() {
    return HELP_HIGHLIGHTER;
  }

  public static String getCodeSample() {
    return SAMPLE_HIGHLIGHTER;
  }
}
