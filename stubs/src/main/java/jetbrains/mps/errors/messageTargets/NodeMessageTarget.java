// Stand-in for the language workbench (not the original): a message about the whole node.
package jetbrains.mps.errors.messageTargets;

public class NodeMessageTarget implements MessageTarget {
}
