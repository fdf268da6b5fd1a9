package jetbrains.charisma.smartui.problem;

/**
 * One offered fix for a Problem; subclasses supply apply(), equality through blindlyEquals() and a
 * matching hashCode().
 */
public abstract class ProblemSolution {
  private final String description;

  public ProblemSolution(String description) {
    this.description = description;
  }

  public abstract void apply();

  /**
   * Null means no child template is rendered under this solution.
   */
  public String getTemplate() {
    return null;
  }

  public String getDescription() {
    return description;
  }

  public boolean canBeApplied() {
    return true;
  }

  /**
   * Now it's not allowed to override this method. Use blindlyEquals() instead.
   */
  public final boolean equals(Object object) {
    if (object == null || !(object instanceof ProblemSolution)) {
      return false;
    }
    ProblemSolution that = (ProblemSolution) object;
    // Both directions must agree, so equality stays symmetric even between different subclasses.
    return that.blindlyEquals(this) && this.blindlyEquals(that);
  }

  /**
   * The same contract as for equals() must be implemented.
   */
  abstract public int hashCode();

  /**
   * The same contract as for equals() must be implemented.
   */
  protected abstract boolean blindlyEquals(ProblemSolution other);
}
