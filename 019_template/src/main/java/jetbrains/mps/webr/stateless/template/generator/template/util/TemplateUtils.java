/*
 * Derives the names of generated template code from a template node: its class, fully qualified
 * class, render method and builder names. The package part is the long name of the model that
 * holds the node, so each fully qualified name depends on that model. With a null template, the
 * builder name comes instead from two classifier types quoted from a fixed runtime model.
 */
package jetbrains.mps.webr.stateless.template.generator.template.util;

import java.util.HashSet;

import jetbrains.mps.lang.core.behavior.INamedConcept_Behavior;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.SModelReference;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodeId;
import jetbrains.mps.smodel.SReference;

public class TemplateUtils {
  private TemplateUtils() {
  }

  /**
   * For a template named "Page" this gives "PageTemplate".
   */
  public static String getClassName(SNode template) {
    return SPropertyOperations.getString(template, "name") + "Template";
  }

  /**
   * Example: in a model whose long name is "a.b", template "Page" gives "a.b.PageTemplate".
   */
  public static String getClassFqName(SNode template) {
    return TemplateUtils.getPackage(template) + "." + TemplateUtils.getClassName(template);
  }

  /**
   * Template "Page" renders through "doRenderPage".
   */
  public static String getRenderMethodName(SNode template) {
    return "doRender" + SPropertyOperations.getString(template, "name");
  }

  public static String getBuilderClassName(SNode template) {
    return SPropertyOperations.getString(template, "name") + "Builder";
  }

  /**
   * With a template, the builder is nested in that template's class, e.g.
   * "a.b.PageTemplate.PageBuilder".
   */
  public static String getBuilderFqName(SNode template) {
    String fqName;
    if (template != null) {
      fqName = TemplateUtils.getClassFqName(template) + '.' + TemplateUtils.getBuilderClassName(template);
    } else {
      // Without a template, the name joins the fully qualified name of one referenced classifier
      // with the simple name of another, both reached through ClassifierType nodes built anew on
      // each call.
      fqName = INamedConcept_Behavior.call_getFqName_1213877404258(SLinkOperations.getTarget(new TemplateUtils.QuotationClass_51hyxn_a0a0a0a0a0b0e().createNode(), "classifier", false)) + '.' + SPropertyOperations.getString(SLinkOperations.getTarget(new TemplateUtils.QuotationClass_51hyxn_a0a0a0a0a1a4().createNode(), "classifier", false), "name");
    }
    return fqName;
  }

  private static String getPackage(SNode n) {
    // The node must belong to a model, whose long name serves as the Java package.
    return SNodeOperations.getModel(n).getLongName();
  }

  /**
   * Builds a ClassifierType whose classifier reference points at a fixed node in the runtime
   * model; only that classifier's name is read.
   */
  public static class QuotationClass_51hyxn_a0a0a0a0a1a4 {
    public QuotationClass_51hyxn_a0a0a0a0a1a4() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ClassifierType", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      quotedNode1_2.addReference(SReference.create("classifier", quotedNode1_2, SModelReference.fromString("r:881e5d26-ed93-43dc-96d6-6247a8c37fdf(jetbrains.mps.webr.stateless.template.runtime)"), SNodeId.fromString("6242248443578269731")));
      result = quotedNode1_2;
      return result;
    }
  }

  /**
   * Builds a ClassifierType for a different fixed classifier in the same runtime model; its fully
   * qualified name forms the prefix.
   */
  public static class QuotationClass_51hyxn_a0a0a0a0a0b0e {
    public QuotationClass_51hyxn_a0a0a0a0a0b0e() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ClassifierType", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      quotedNode1_2.addReference(SReference.create("classifier", quotedNode1_2, SModelReference.fromString("r:881e5d26-ed93-43dc-96d6-6247a8c37fdf(jetbrains.mps.webr.stateless.template.runtime)"), SNodeId.fromString("3501968959745846462")));
      result = quotedNode1_2;
      return result;
    }
  }
}
