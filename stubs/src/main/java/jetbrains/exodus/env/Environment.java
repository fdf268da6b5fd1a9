// Stand-in for the entity store library: a key-value environment kept in a directory.
package jetbrains.exodus.env;

public interface Environment {
  String getLocation();

  Transaction beginTransaction();

  EnvironmentConfig getEnvironmentConfig();

  void close();
}
