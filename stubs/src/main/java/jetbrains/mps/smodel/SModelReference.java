// Stand-in for the language workbench (not the original): a model reference in its
// "id(long.name)" form.
package jetbrains.mps.smodel;

public class SModelReference {
  private final String myText;

  private SModelReference(String text) {
    myText = text;
  }

  public static SModelReference fromString(String text) {
    return new SModelReference(text);
  }

  public String getLongName() {
    int open = myText.indexOf('(');
    return (open < 0 ? myText : myText.substring(open + 1, myText.lastIndexOf(')')));
  }

  public String toString() {
    return myText;
  }
}
