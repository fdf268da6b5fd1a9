// Stand-in for the language workbench (not the original): base of generated patterns, which
// keep the nodes they capture in fields read by name.
package jetbrains.mps.lang.pattern;

public abstract class GeneratedMatchingPattern implements IMatchingPattern {
  public abstract boolean hasAntiquotations();

  public abstract void fillFieldValuesFrom(GeneratedMatchingPattern pattern);

  public abstract void performActions(Object parameter);

  public abstract Object getFieldValue(String fieldName);
}
