/*
 * Plain holder pairing a file's download URL with its display name.
 */
package jetbrains.charisma.restold;

public class FileUrl  {

  public FileUrl(String url, String name) {
    this.url = url;
    this.name = name;
  }

  public String url;
  public String name;
}
