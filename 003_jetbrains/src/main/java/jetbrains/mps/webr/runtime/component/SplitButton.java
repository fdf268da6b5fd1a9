/*
 * Declares SplitButton as a Button subtype with no members of its own.
 */
package jetbrains.mps.webr.runtime.component;

public class SplitButton extends jetbrains.mps.webr.runtime.component.Button {
}
