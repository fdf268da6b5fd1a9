/*
 * Unchecked error raised when rule processing passes its iteration cap. It carries the cap and the
 * ThenWithNamedFacts list given to the constructor. A cap of 100 gives the message "Max interation
 * limit [100] was exceeded.".
 */
package jetbrains.mps.businessRules.runtime.exceptions;

import java.util.List;

import jetbrains.mps.businessRules.runtime.ThenWithNamedFacts;

public class ExceedMaxInterationsLimit extends BusinessRulesException {

  private List<ThenWithNamedFacts> thensDump;
  private int maxIterations;
  
  public ExceedMaxInterationsLimit(int maxIterations, List<ThenWithNamedFacts> thensDump) {
    super("Max interation limit [" + maxIterations + "] was exceeded.");
    this.thensDump = thensDump;
    this.maxIterations = maxIterations;
  }

  public List<ThenWithNamedFacts> getThensDump() {
    return thensDump;
  }


  public int getMaxIterations() {
    return maxIterations;
  }

}
