/*
 * Unchecked error that keeps the name of a fact missing from working memory, for getFactName, and
 * puts that name in brackets in its message.
 */
package jetbrains.mps.businessRules.runtime.exceptions;

public class FactNotFound extends BusinessRulesException {
  private String factName;
  
  public FactNotFound(String factName) {
    super("Fact with name [" + factName + "] can't be fouind in working memory.");
    this.factName = factName;
  }
  
  public String getFactName() {
    return factName;
  }

}
