/*
 * Registers this language's intentions with the base descriptor. The constructor gives the base
 * class a module reference and a model reference, each built from a name and an identifier string,
 * and init adds six intention instances.
 */
package jetbrains.mps.webr.stateless.template.intentions;

import jetbrains.mps.intentions.BaseIntentionsDescriptor;
import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.SModelReference;

public class IntentionsDescriptor extends BaseIntentionsDescriptor {
  public IntentionsDescriptor() {
    super(new ModuleReference("jetbrains.mps.webr.stateless.template", "b5bd5bf5-de1d-429d-a348-7a4929147565"), SModelReference.fromString("r:1c750780-0428-46c8-9ac2-a4fb6b53ec1f(jetbrains.mps.webr.stateless.template.intentions)"));
  }

  /**
   * Each intention is paired with its own identifier string; the localization pair are the
   * disable/enable intentions defined in the same package.
   */
  public void init() {
    add(new CreateCssClassFromBrokenReference_Intention(), "455428991115982390");
    add(new CreateCssClassFromSoftReference_Intention(), "455428991115983183");
    add(new CreateCssClassFromText_Intention(), "455428991115757192");
    add(new ExtractTemplateFromSelectedNodes_Intention(), "4954354822225285167");
    add(new disableLocalization_Intention(), "8830736055024599523");
    add(new enableLocalization_Intention(), "8830736055024600137");
  }
}
