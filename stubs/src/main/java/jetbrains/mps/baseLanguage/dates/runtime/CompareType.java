// Stand-in for the code generator's runtime (not the original library): the comparison a date
// comparison makes (see DateTimeOperations.compare).
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  EQ,
  NE,
  LT,
  LE,
  GT,
  GE
}
