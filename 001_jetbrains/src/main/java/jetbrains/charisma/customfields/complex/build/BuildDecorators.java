/*
 * Container bean holding the ordered decorator list. It starts empty, so with nothing configured
 * rendering loops zero times. The setter replaces the whole list.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.ArrayList;
import java.util.List;

/**
 * The decorators of build values, in the order they are applied (bean "buildDecorators").
 */
public class BuildDecorators {
  private List<BuildDecorator> buildDecorators = new ArrayList<BuildDecorator>();

  public BuildDecorators() {
  }

  public List<BuildDecorator> getBuildDecorators() {
    return buildDecorators;
  }

  public void setBuildDecorators(List<BuildDecorator> buildDecorators) {
    this.buildDecorators = buildDecorators;
  }
}
