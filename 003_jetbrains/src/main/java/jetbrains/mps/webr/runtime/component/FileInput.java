/*
 * A labeled input type with no members of its own.
 */
package jetbrains.mps.webr.runtime.component;

public class FileInput extends LabeledInput {
}
