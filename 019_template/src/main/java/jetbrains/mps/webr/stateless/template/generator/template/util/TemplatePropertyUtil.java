/*
 * Builds the expression used as the default value for a baseLanguage type node, as a fresh node
 * tree. getDefaultValue asks the type's behavior for a default first and uses its own chain of
 * concept checks only when that returns null. Each branch instantiates one quotation class whose
 * createNode builds a new, unattached tree on every call. Byte, short and char get a parenthesized
 * cast of zero, the other numeric types the integer constant zero, boolean the false constant, and
 * anything else the null literal.
 */
package jetbrains.mps.webr.stateless.template.generator.template.util;

import java.util.HashSet;

import jetbrains.mps.baseLanguage.behavior.Type_Behavior;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;

public class TemplatePropertyUtil {
  public TemplatePropertyUtil() {
  }

  /**
   * The behavior default always takes precedence; the quotations below are only a fallback for
   * types that yield none.
   */
  public static SNode getDefaultValue(SNode _this) {
    SNode value = Type_Behavior.call_createDefaultTypeExpression_3359611512358152580(_this);
    if (value == null) {
      // The first matching concept wins; e.g. a ShortType with no behavior default skips the byte
      // check and becomes ((short) 0).
      if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.ByteType")) {
        value = new QuotationClass_m6jo2g_a0a0a0a1a0().createNode();
      } else if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.ShortType")) {
        value = new QuotationClass_m6jo2g_a0a0a0a0b0a().createNode();
      } else if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.IntegerType")) {
        // IntegerType maps to a bare int constant 0, with no cast needed.
        value = new QuotationClass_m6jo2g_a0a0a1a0b0a().createNode();
      } else if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.LongType")) {
        // LongType also gets the int constant 0 rather than a long literal; Java widens it
        // wherever a long is expected.
        value = new QuotationClass_m6jo2g_a0a0a2a0b0a().createNode();
      } else if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.BooleanType")) {
        // Boolean defaults to the false constant.
        value = new QuotationClass_m6jo2g_a0a0a3a0b0a().createNode();
      } else if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.CharType")) {
        // Char gets a cast because the constant 0 alone would be typed as int.
        value = new QuotationClass_m6jo2g_a0a0a4a0b0a().createNode();
      } else if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.FloatType")) {
        // Float and double likewise get the int constant 0, which widens to 0.0 in those contexts.
        value = new QuotationClass_m6jo2g_a0a0a5a0b0a().createNode();
      } else if (SNodeOperations.isInstanceOf(_this, "jetbrains.mps.baseLanguage.structure.DoubleType")) {
        value = new QuotationClass_m6jo2g_a0a0a6a0b0a().createNode();
      } else {
        // Reached for every type outside the eight primitives, such as class or array types: the
        // default is the null literal.
        value = new QuotationClass_m6jo2g_a0a0a0a0b0a_0().createNode();
      }
    }
    return value;
  }

  /**
   * Builds ((byte) 0): a ParenthesizedExpression around a CastExpression whose operand is the
   * constant 0 and whose type is ByteType.
   */
  public static class QuotationClass_m6jo2g_a0a0a0a1a0 {
    public QuotationClass_m6jo2g_a0a0a0a1a0() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      SNode quotedNode_2 = null;
      SNode quotedNode_3 = null;
      SNode quotedNode_4 = null;
      // The parenthesized node is created first and becomes the result, but its child is attached
      // only after the cast is complete.
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ParenthesizedExpression", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_5 = quotedNode_1;
      quotedNode_2 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.CastExpression", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_6 = quotedNode_2;
      quotedNode_3 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.IntegerConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_7 = quotedNode_3;
      // Node properties hold text, so the constant's value is stored as the string "0".
      quotedNode1_7.setProperty("value", "0");
      quotedNode_2.addChild("expression", quotedNode1_7);
      quotedNode_4 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ByteType", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_8 = quotedNode_4;
      quotedNode_2.addChild("type", quotedNode1_8);
      // Attaching the finished cast last means the returned tree already holds both the constant
      // and the type.
      quotedNode_1.addChild("expression", quotedNode1_6);
      result = quotedNode1_5;
      return result;
    }
  }

  /**
   * Same shape as the byte quotation with ShortType as the cast type, giving ((short) 0).
   */
  public static class QuotationClass_m6jo2g_a0a0a0a0b0a {
    public QuotationClass_m6jo2g_a0a0a0a0b0a() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      SNode quotedNode_2 = null;
      SNode quotedNode_3 = null;
      SNode quotedNode_4 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ParenthesizedExpression", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_5 = quotedNode_1;
      quotedNode_2 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.CastExpression", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_6 = quotedNode_2;
      quotedNode_3 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.IntegerConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_7 = quotedNode_3;
      quotedNode1_7.setProperty("value", "0");
      quotedNode_2.addChild("expression", quotedNode1_7);
      // Only this type node differs from the byte quotation.
      quotedNode_4 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ShortType", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_8 = quotedNode_4;
      quotedNode_2.addChild("type", quotedNode1_8);
      quotedNode_1.addChild("expression", quotedNode1_6);
      result = quotedNode1_5;
      return result;
    }
  }

  /**
   * Builds a bare IntegerConstant with value "0"; used for IntegerType.
   */
  public static class QuotationClass_m6jo2g_a0a0a1a0b0a {
    public QuotationClass_m6jo2g_a0a0a1a0b0a() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.IntegerConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      quotedNode1_2.setProperty("value", "0");
      result = quotedNode1_2;
      return result;
    }
  }

  /**
   * Same output as the integer quotation; used for LongType.
   */
  public static class QuotationClass_m6jo2g_a0a0a2a0b0a {
    public QuotationClass_m6jo2g_a0a0a2a0b0a() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.IntegerConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      quotedNode1_2.setProperty("value", "0");
      result = quotedNode1_2;
      return result;
    }
  }

  /**
   * Builds a BooleanConstant whose value property is the text "false".
   */
  public static class QuotationClass_m6jo2g_a0a0a3a0b0a {
    public QuotationClass_m6jo2g_a0a0a3a0b0a() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.BooleanConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      quotedNode1_2.setProperty("value", "false");
      result = quotedNode1_2;
      return result;
    }
  }

  /**
   * Builds ((char) 0), the same cast shape as for byte and short with CharType as the cast type.
   */
  public static class QuotationClass_m6jo2g_a0a0a4a0b0a {
    public QuotationClass_m6jo2g_a0a0a4a0b0a() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      SNode quotedNode_2 = null;
      SNode quotedNode_3 = null;
      SNode quotedNode_4 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.ParenthesizedExpression", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_5 = quotedNode_1;
      quotedNode_2 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.CastExpression", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_6 = quotedNode_2;
      quotedNode_3 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.IntegerConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_7 = quotedNode_3;
      quotedNode1_7.setProperty("value", "0");
      quotedNode_2.addChild("expression", quotedNode1_7);
      quotedNode_4 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.CharType", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_8 = quotedNode_4;
      quotedNode_2.addChild("type", quotedNode1_8);
      quotedNode_1.addChild("expression", quotedNode1_6);
      result = quotedNode1_5;
      return result;
    }
  }

  /**
   * Builds the int constant 0 for FloatType.
   */
  public static class QuotationClass_m6jo2g_a0a0a5a0b0a {
    public QuotationClass_m6jo2g_a0a0a5a0b0a() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.IntegerConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      quotedNode1_2.setProperty("value", "0");
      result = quotedNode1_2;
      return result;
    }
  }

  /**
   * Builds the int constant 0 for DoubleType.
   */
  public static class QuotationClass_m6jo2g_a0a0a6a0b0a {
    public QuotationClass_m6jo2g_a0a0a6a0b0a() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.IntegerConstant", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      quotedNode1_2.setProperty("value", "0");
      result = quotedNode1_2;
      return result;
    }
  }

  /**
   * Builds a NullLiteral with no properties or children; used for every type the chain does not
   * recognise.
   */
  public static class QuotationClass_m6jo2g_a0a0a0a0b0a_0 {
    public QuotationClass_m6jo2g_a0a0a0a0b0a_0() {
    }

    public SNode createNode() {
      SNode result = null;
      new HashSet<>();
      SNode quotedNode_1 = null;
      quotedNode_1 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.baseLanguage.structure.NullLiteral", null, GlobalScope.getInstance(), false);
      SNode quotedNode1_2 = quotedNode_1;
      result = quotedNode1_2;
      return result;
    }
  }
}
