/*
 * Declares PasswordInput as a TextInput, inheriting setText and the labelled-input helpers
 * unchanged.
 */
package jetbrains.mps.webr.runtime.component;

public class PasswordInput extends jetbrains.mps.webr.runtime.component.TextInput {
}
