/*
 * Decides whether a concept is allowed, using the concept's name and the name of the module that
 * owns the concept's model. A fixed set of concept names is accepted first. After that, concepts
 * from four listed language modules are refused, and all others pass. The class is a static
 * utility with a private constructor, so it has no instances.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class StatefullWebrCompatibility {
  /**
   * Entries are bare concept names with no language part, so a concept with the same name from any
   * module passes. The repeated entry has no effect in a set.
   */
  private static Set<String> supportedConceptsFromUnsupportedLanguages = SetSequence.fromSetAndArray(new HashSet<String>(), "IfContent", "ForEachLoop", "LoopVariableDeclaration", "LoopVariableDeclaration", "LoopVariableReference", "LoopVariable", "HtmlTemplateUri", "TemplateArgument", "TermExpression", "ClassReference", "ExpressionClassReference", "KeyStrokeReferenceExpression", "KeyPresentationOperation", "KeyDescriptionOperation", "WikiContent");
  private static Set<String> unsupportedLanguages = SetSequence.fromSetAndArray(new HashSet<String>(), "webr.templateLanguageInternal", "webr.templateLanguage", "jetbrains.mps.webr.baseTemplate", "jetbrains.mps.webr.htmlComponent");

  private StatefullWebrCompatibility() {
  }

  // whitelisted concepts pass; otherwise concepts from the listed languages are rejected
  public static boolean isSupportedConcept(SNode conceptNodeToCheck) {
    // The name check comes before the module check, so a whitelisted name overrides a banned
    // module. A "ForEachLoop" concept from "webr.templateLanguage" returns true here, while any
    // other concept of that module returns false below.
    String conceptName = SPropertyOperations.getString(conceptNodeToCheck, "name");
    if (SetSequence.fromSet(supportedConceptsFromUnsupportedLanguages).contains(conceptName)) {
      return true;
    }
    // The module is found from the concept node's own model, and the "name" property of its module
    // stub is compared against the set.
    String moduleName = SPropertyOperations.getString(SModelOperations.getModuleStub(SNodeOperations.getModel(conceptNodeToCheck)), "name");
    if (SetSequence.fromSet(unsupportedLanguages).contains(moduleName)) {
      return false;
    }
    return true;
  }
}
