package jetbrains.mps.businessRules.runtime;

/**
 * A rule condition that supplies its own facts to check, under one fact name.
 */
public interface OnScheduleWhen extends When {
  public Iterable findFacts();

  public String getFactName();
}
