/*
 * Immutable name holder. equals and hashCode are not overridden, so two kinds with the same name
 * are still not equal, and toString shows the name.
 */
package jetbrains.mps.parser.runtime.context;

/**
 * Kind of an ASTNode, declared once per grammar rule as a constant; T is the node class the rule
 * builds. Kinds compare by identity.
 */
public class ASTType<T extends ASTNode> {
  private final String name;

  public ASTType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
