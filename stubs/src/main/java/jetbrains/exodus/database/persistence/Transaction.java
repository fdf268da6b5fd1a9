// Stand-in for the entity store library: a transaction of a contextual environment.
package jetbrains.exodus.database.persistence;

public interface Transaction extends jetbrains.exodus.env.Transaction {
}
