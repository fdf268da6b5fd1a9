/*
 * Base for processors that react to a fixed set of exact messages: subclasses list the strings and
 * handle a match, and tryProcess claims only exact, case-sensitive matches.
 */
package jetbrains.youtrack.jabber.bot;

import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public abstract class HardcodedMessageProcessor implements IMessageProcessor {

  /**
   * Filled once in the constructor, so getPossibleMssages runs before subclass fields are
   * initialized and must not depend on them.
   */
  private Set<String> possibleMessages = SetSequence.fromSet(new HashSet<String>());

  public HardcodedMessageProcessor() {
    SetSequence.fromSet(possibleMessages).addSequence(Sequence.fromIterable(getPossibleMssages()));
  }

  public abstract Iterable<String> getPossibleMssages();

  public final boolean tryProcess(String message) {
    if (SetSequence.fromSet(possibleMessages).contains(message)) {
      internalProcess(message);
      return true;
    }
    return false;
  }

  protected abstract void internalProcess(String message);

}
