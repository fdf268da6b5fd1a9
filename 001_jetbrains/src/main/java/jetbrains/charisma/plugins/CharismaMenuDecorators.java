/*
 * Builds a menu's display text by chaining every configured decorator, starting from the plain
 * menu name.
 */
package jetbrains.charisma.plugins;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class CharismaMenuDecorators {
  private List<CharismaMenuDecorator> myDecorators;

  public CharismaMenuDecorators() {
  }

  public String decorate(final String menuId, final String menuName) {
    // foldRight seeds with menuName and applies decorators from last to first, each getting the
    // previous text as s. For decorators [A, B] the result is A(id, name, B(id, name, name)), so
    // the first decorator in the list is outermost.
    return ListSequence.fromList(getDecorators()).foldRight(menuName, new IRightCombinator<CharismaMenuDecorator, String>() {
      public String combine(CharismaMenuDecorator it, String s) {
        return it.decorate(menuId, menuName, s);
      }
    });
  }

  public List<CharismaMenuDecorator> getDecorators() {
    return myDecorators;
  }

  public void setDecorators(List<CharismaMenuDecorator> value) {
    myDecorators = value;
  }
}
