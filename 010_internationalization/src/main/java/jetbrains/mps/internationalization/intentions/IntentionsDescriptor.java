/*
 * Registers this language's intentions with the IDE. The constructor binds the descriptor to the
 * module and intentions model references, and init adds ten intention instances, each under its
 * own id string. Each id is the key its intention is registered under, so an id must stay paired
 * with the same intention class.
 */
package jetbrains.mps.internationalization.intentions;

import jetbrains.mps.intentions.BaseIntentionsDescriptor;
import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.SModelReference;

public class IntentionsDescriptor extends BaseIntentionsDescriptor {
  public IntentionsDescriptor() {
    super(new ModuleReference("jetbrains.mps.internationalization", "032906bb-dc9f-4668-93ed-79d4d82ef1ab"), SModelReference.fromString("r:c42c61d3-2c93-4d01-8890-c9412bbc678d(jetbrains.mps.internationalization.intentions)"));
  }

  /**
   * Each call creates a new instance and adds it in the order written here.
   */
  public void init() {
    this.add(new AddDescriptionToReusableMessage_Intention(), "5017383949375023543");
    this.add(new Convert_string_literal_to_localized_literal_Intention(), "2829124728219723798");
    this.add(new RegeneratenId_Intention(), "6315199062417438296");
    this.add(new Replace_date_format_expresssion_with_localized_expresssion_Intention(), "7230676876595400534");
    this.add(new Replace_parse_date_expression_with_localized_expression_Intention(), "4480491982124125025");
    this.add(new addVariant_Intention(), "5114297017991478306");
    this.add(new convertContentListToLocalizedListOfContent_Intention(), "4491305363210611687");
    this.add(new replaceJsStringLiteralWithLocalizable_Intention(), "4991965021638367482");
    this.add(new replaceStringLiteralWithLocalizable_Intention(), "5457576085225745670");
    this.add(new replaceTextWithLocalizable_Intention(), "5457576085225745483");
  }
}
