// Stand-in for the language workbench (not the original): a node's type, as its language's
// inference rules give it; null when they give none.
package jetbrains.mps.typesystem.inference;

import jetbrains.mps.lang.pattern.IMatchingPattern;
import jetbrains.mps.smodel.SNode;

public class TypeChecker {
  private static final TypeChecker INSTANCE = new TypeChecker();

  public static TypeChecker getInstance() {
    return INSTANCE;
  }

  public SNode getTypeOf(SNode node) {
    SNode type = new TypeCheckingContext().typeOf(node, null, null, false);
    return (TypeCheckingContext.isVariable(type) ? null : type);
  }

  public RuntimeSupport getRuntimeSupport() {
    return new RuntimeSupport();
  }

  public static class RuntimeSupport {
    /**
     * The type itself when it matches the pattern; the stand-in does not walk up to supertypes.
     */
    public SNode coerce_(SNode type, IMatchingPattern pattern, boolean isShallow) {
      return (type != null && pattern.match(type) ? type : null);
    }
  }
}
