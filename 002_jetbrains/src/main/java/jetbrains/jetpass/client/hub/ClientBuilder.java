/*
 * Single-method interface whose build returns a value of type T.
 */
package jetbrains.jetpass.client.hub;

public interface ClientBuilder<T> {

  T build();
}
