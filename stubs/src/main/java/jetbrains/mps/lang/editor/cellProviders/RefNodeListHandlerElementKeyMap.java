// Stand-in for the language workbench (not the original): the key that inserts the next list
// element.
package jetbrains.mps.lang.editor.cellProviders;

public class RefNodeListHandlerElementKeyMap {
  private final RefNodeListHandler myHandler;
  private final String mySeparator;

  public RefNodeListHandlerElementKeyMap(RefNodeListHandler handler, String separator) {
    myHandler = handler;
    mySeparator = separator;
  }
}
