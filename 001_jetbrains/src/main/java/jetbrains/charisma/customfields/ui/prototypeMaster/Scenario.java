/*
 * Lists the custom-field scenarios, each pairing the step index it starts on with a display title;
 * only WAIT_FOR_REFINEMENT starts at step 0, and it shares its title with EDIT_OLD.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

public enum Scenario {
  CREATE_NEW(1, "Create custom field"),
  EDIT_OLD(1, "Edit custom field"),
  CLONE_OLD(1, "Clone custom field"),
  WAIT_FOR_REFINEMENT(0, "Edit custom field");

  private int startStep;
  private String title;

  Scenario(int startStep, String title) {
    this.startStep = startStep;
    this.title = title;
  }

  public int getStartStep() {
    return startStep;
  }

  public String getTitle(){
    return title;
  }

}
