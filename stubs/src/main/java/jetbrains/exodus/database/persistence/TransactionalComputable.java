// Stand-in for the entity store library: work that gives a result inside a transaction.
package jetbrains.exodus.database.persistence;

public interface TransactionalComputable<T> {
  T compute(Transaction txn);
}
