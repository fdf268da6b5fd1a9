/*
 * Each installer exposes a name and an install step that takes no arguments.
 */
package jetbrains.charisma.plugins;

/**
 * Fills the search prefix trees with its keywords. Installers run in the order of their names.
 */
public interface IPrefixTreeInstaller {
  String getName();

  void install();
}
