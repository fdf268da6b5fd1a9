// Stand-in for the entity store library: lets a long query be cancelled.
package jetbrains.exodus.entitystore;

public interface QueryCancellingPolicy {
  boolean needToCancel();

  void doCancel();
}
