/*
 * Declares a single accessor that returns the template name for the button.
 */
package jetbrains.charisma.plugins;

/**
 * One button on the login screen, drawn by the template it names.
 */
public interface LoginButton {
  String getTemplate();
}
