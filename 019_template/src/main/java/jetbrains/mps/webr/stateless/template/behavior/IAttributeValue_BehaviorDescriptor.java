/*
 * Marker interface, with no methods, implemented by attribute-value behavior descriptors.
 */
package jetbrains.mps.webr.stateless.template.behavior;

public interface IAttributeValue_BehaviorDescriptor {
}
