/*
 * Read-only span whose start, end and integer type underline() writes into each client range
 * object.
 */
package jetbrains.mps.webr.htmlComponent.bl;

public interface Range {
  public int getStart();

  public int getEnd();

  public int getType();
}
