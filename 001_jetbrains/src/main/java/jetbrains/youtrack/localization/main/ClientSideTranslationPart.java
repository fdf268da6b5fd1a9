/*
 * Names the client-side translation bundles and maps each to its JSON file; TranslationsResource
 * looks a part up by its uppercased name.
 */
package jetbrains.youtrack.localization.main;

public enum ClientSideTranslationPart {
  REPORTS("youtrack-reports.json"),
  ADMIN("youtrack-admin.json"),
  AGILE("youtrack-agile.json"),
  COMMON("youtrack-common.json"),
  ISSUES("youtrack-issues.json"),;
  private String fileName;

  ClientSideTranslationPart(String filename) {
    this.fileName = filename;
  }

  public String getFileName() {
    return fileName;
  }
}
