/*
 * Marker interface, with no methods, implemented by content-value behavior descriptors.
 */
package jetbrains.mps.webr.stateless.template.behavior;

public interface IContentValue_BehaviorDescriptor {
}
