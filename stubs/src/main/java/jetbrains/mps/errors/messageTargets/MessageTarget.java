// Stand-in for the language workbench (not the original): what part of a node a message is about.
package jetbrains.mps.errors.messageTargets;

public interface MessageTarget {
}
