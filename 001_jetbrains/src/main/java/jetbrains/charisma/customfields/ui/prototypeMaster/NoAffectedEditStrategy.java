/*
 * Edit strategy whose master starts at step 1, with everything else inherited from EditStrategy.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.exodus.entitystore.Entity;

public class NoAffectedEditStrategy extends  EditStrategy {

  public NoAffectedEditStrategy(Entity prototype) {
    super(prototype);
  }

  @Override
  public int getStartStep() {
    return 1;
  }
}
