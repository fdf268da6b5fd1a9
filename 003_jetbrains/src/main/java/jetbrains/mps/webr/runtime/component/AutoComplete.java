/*
 * A component type that adds nothing to SelectInput.
 */
package jetbrains.mps.webr.runtime.component;

public class AutoComplete extends SelectInput {
}
