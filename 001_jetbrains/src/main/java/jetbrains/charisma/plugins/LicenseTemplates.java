/*
 * A plain holder for one template name, which is null until setLicenseExtTemplate is called.
 */
package jetbrains.charisma.plugins;

/**
 * Names the extra template shown on the licence page, if one is set.
 */
public class LicenseTemplates {
  private String myLicenseExtTemplate;

  public LicenseTemplates() {
  }

  public String getLicenseExtTemplate() {
    return myLicenseExtTemplate;
  }

  public void setLicenseExtTemplate(String value) {
    myLicenseExtTemplate = value;
  }
}
