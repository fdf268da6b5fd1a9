/*
 * Contract for a numeric key code with a general display name and an optional Mac one.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

public interface IKeyCode {
  int getCode();

  String getName();

  String getMacName();
}
