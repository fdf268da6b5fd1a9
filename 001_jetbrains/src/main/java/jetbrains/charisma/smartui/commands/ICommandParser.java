/*
 * Declares the one operation that turns command text, given the prefix-tree data and a context,
 * into a command list.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;

/**
 * Parses a command text into its commands against the prefix trees.
 */
public interface ICommandParser {
  ICommandList parse(PrefixTrees.Data data, String command, Context ctx);
}
