/*
 * Declares an empty component class with no members.
 */
package jetbrains.mps.webr.runtime.component;

public class AccordionPanel  {
  
}
