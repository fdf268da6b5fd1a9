/*
 * Holds one shared static DateFormats instance, public and reassignable, for the package.
 */
package jetbrains.charisma.main;

public class _FormatTables {
  public static DateFormats DATE_FORMATS = new jetbrains.charisma.main.DateFormats();
}
