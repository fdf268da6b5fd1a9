/*
 * JAXB bean that gives clients the Ring integration state as XML or JSON. It carries the Ring URL,
 * whether the instance is hosted, the service id, whether the new UI and Hub permissions are in
 * use, the logo URL and the localization config. The two-argument constructor computes every field
 * once through the eval methods, which read the ringSettings entity, global configuration and the
 * current user. After that the getters only return these snapshots. The no-argument constructor
 * leaves the fields at their defaults for JAXB.
 */
package jetbrains.youtrack.ring.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.authentication.RingAuthenticationManager;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.user.SecurityDelegate;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.L10nConfig;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.BaseApplication;

@XmlRootElement(name = "ring")
@XmlType(name = "Ring")
public class Ring {


  @XmlAttribute(name = "url")
  private String url;
  @XmlAttribute(name = "isYoutrackHosted")
  private boolean isYoutrackHosted;
  @XmlAttribute(name = "serviceId")
  private String serviceId;
  @XmlAttribute(name = "useIssues")
  private boolean useIssues;
  @XmlAttribute(name = "usePermissions")
  private boolean usePermissions;
  @XmlAttribute(name = "logoUrl")
  private String logoUrl;
  @XmlElement(name = "l10nConfig")
  private L10nConfig l10nConfig;

  public Ring() {
  }

  /**
   * Fields are evaluated in the order written here; evalUseIssues and evalLogoUrl read service
   * beans and the current user, so the result depends on the calling context.
   */
  public Ring(Entity ringSettings, L10nConfig l10nConfig) {
    this.url = evalUrl(ringSettings, l10nConfig);
    this.isYoutrackHosted = evalIsYoutrackHosted(ringSettings, l10nConfig);
    this.serviceId = evalServiceId(ringSettings, l10nConfig);
    this.useIssues = evalUseIssues(ringSettings, l10nConfig);
    this.usePermissions = evalUsePermissions(ringSettings, l10nConfig);
    this.logoUrl = evalLogoUrl(ringSettings, l10nConfig);
    this.l10nConfig = evalL10nConfig(ringSettings, l10nConfig);
  }

  public String getUrl() {
    return this.url;
  }

  public boolean getIsYoutrackHosted() {
    return this.isYoutrackHosted;
  }

  public String getServiceId() {
    return this.serviceId;
  }

  public boolean getUseIssues() {
    return this.useIssues;
  }

  public boolean getUsePermissions() {
    return this.usePermissions;
  }

  public String getLogoUrl() {
    return this.logoUrl;
  }

  public L10nConfig getL10nConfig() {
    return this.l10nConfig;
  }

  private String evalUrl(Entity ringSettings, L10nConfig l10nConfig) {
    // Gives null when integration is disabled. During request processing the stored URL goes
    // through the authentication manager's postprocessUrl; otherwise it is returned as stored.
    return RingSettingsImpl.isIntegrationEnabled() ? (BaseApplication.isInsideRequestProcessing()) ? ((RingAuthenticationManager) ServiceLocator.getBean("ringAuthenticationManager")).postprocessUrl((String) PrimitiveAssociationSemantics.get(ringSettings, "url", String.class, null)) : (String) PrimitiveAssociationSemantics.get(ringSettings, "url", String.class, null) : null;
  }

  private boolean evalIsYoutrackHosted(Entity ringSettings, L10nConfig l10nConfig) {
    return ConfigurationUtil.isYoutrackHosted();
  }

  private String evalServiceId(Entity ringSettings, L10nConfig l10nConfig) {
    return (String) PrimitiveAssociationSemantics.get(ringSettings, "serviceId", String.class, null);
  }

  private boolean evalUseIssues(Entity ringSettings, L10nConfig l10nConfig) {
    // The && short-circuits, so the current user's useNewUi profile setting is read only when
    // newUiFeatureFlag is enabled; a null setting would throw on unboxing.
    return ((PerGroupFeatureFlag) ServiceLocator.getBean("newUiFeatureFlag")).isEnabled() && (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "useNewUi", Boolean.class, null);
  }

  private boolean evalUsePermissions(Entity ringSettings, L10nConfig l10nConfig) {
    return SecurityDelegate.isHubSecurityEnabled();
  }

  private String evalLogoUrl(Entity ringSettings, L10nConfig l10nConfig) {
    // The logo URL comes from the applicationMetaData bean, through the persistent class instance
    // registered for ApplicationMetaData.
    String result = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity)ServiceLocator.getBean("applicationMetaData"));
    // replaceFirst removes only the first match, so /youtrack/logo.png becomes /logo.png;
    // non-hosted instances keep the prefix.
    if (ConfigurationUtil.isYoutrackHosted() && result.startsWith("/youtrack")) {
      // hosted instances: drop the leading /youtrack prefix
      result = result.replaceFirst("/youtrack","");
    }
    return result;
  }

  private L10nConfig evalL10nConfig(Entity ringSettings, L10nConfig l10nConfig) {
    // Returns the caller's localization config unchanged.
    return l10nConfig;
  }

}
