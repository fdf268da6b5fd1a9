/*
 * Declares TextareaInput as a TextInput, so it shares setText and adds nothing.
 */
package jetbrains.mps.webr.runtime.component;

public class TextareaInput extends jetbrains.mps.webr.runtime.component.TextInput {
}
