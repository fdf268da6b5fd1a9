// Stand-in for the entity store library: work done inside a transaction.
package jetbrains.exodus.database.persistence;

public interface TransactionalExecutable {
  void execute(Transaction txn);
}
