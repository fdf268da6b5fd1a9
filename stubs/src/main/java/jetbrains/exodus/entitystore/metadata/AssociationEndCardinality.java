// Stand-in for the entity store library: how many targets one association end holds.
package jetbrains.exodus.entitystore.metadata;

public enum AssociationEndCardinality {
  _0_1, _1, _0_n, _1_n;

  public boolean isMultiple() {
    return this == _0_n || this == _1_n;
  }

  public boolean isRequired() {
    return this == _1 || this == _1_n;
  }
}
