// Stand-in for the entity store library: a transaction of a key-value environment.
package jetbrains.exodus.env;

public interface Transaction {
  boolean flush();

  boolean commit();

  void abort();
}
