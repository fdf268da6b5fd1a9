/*
 * Registers this language's single find-usages finder with the IDE, bound to the module and model
 * references passed to the base descriptor; init adds the finder under its id string.
 */
package jetbrains.mps.internationalization.findUsages;

import jetbrains.mps.ide.findusages.BaseFindUsagesDescriptor;
import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.SModelReference;

public class FindUsagesDescriptor extends BaseFindUsagesDescriptor {
  public FindUsagesDescriptor() {
    super(new ModuleReference("jetbrains.mps.internationalization", "032906bb-dc9f-4668-93ed-79d4d82ef1ab"), SModelReference.fromString("r:2b06f4fc-22a2-46b9-a87d-4c649a427488(jetbrains.mps.internationalization.findUsages)"));
  }

  public void init() {
    this.add(new FindEqualLocalized_Finder(), "4991965021638746329");
  }
}
