/*
 * An empty marker interface: it declares no methods, so implementing it only tags a type.
 */
package jetbrains.mps.internationalization.runtime;

public interface ILocalizedException {

}
