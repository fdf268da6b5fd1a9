/*
 * Describes a feature announcement: token, description, template, type, order, product and release
 * date. A user's seen or unseen state is delegated to the UserProfile reached through the user's
 * "profile" link. A new feature starts as COMMON, with order set to the largest int value. setDate
 * parses text, logs a parse failure and leaves the date as it was.
 */
package jetbrains.charisma.smartui.update;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class Feature {
  protected static Log log = LogFactory.getLog(Feature.class);
  public static final String DELIMITER = "|";
  /**
   * Stays null until setDate succeeds.
   */
  private Long date;
  private String _product;
  private String myToken;
  private String myDescription;
  private String myTemplate;
  private FeatureType myType;
  private int myOrder;

  public Feature() {
    setType(FeatureType.COMMON);
    // Any explicitly set order is therefore less than or equal to this default.
    setOrder(Integer.MAX_VALUE);
  }

  public boolean isUnseen(Entity u) {
    // Looks up the "profile" link and passes the profile entity in along with this feature.
    return UserProfileImpl.class.cast(DnqUtils.getPersistentClassInstance(AssociationSemantics.<jetbrains.exodus.entitystore.Entity>getToOne(u, "profile"), "UserProfile")).isUnseen(this, AssociationSemantics.<jetbrains.exodus.entitystore.Entity>getToOne(u, "profile"));
  }

  public void saveAsSeen(Entity u) {
    UserProfileImpl.class.cast(DnqUtils.getPersistentClassInstance(AssociationSemantics.<jetbrains.exodus.entitystore.Entity>getToOne(u, "profile"), "UserProfile")).saveAsSeen(this, AssociationSemantics.<jetbrains.exodus.entitystore.Entity>getToOne(u, "profile"));
  }

  public Long getReleaseDate() {
    return date;
  }

  /**
   * A null or empty string leaves the date unchanged. Parsing uses the "releaseDateFormat"
   * formatter in the JVM's default time zone.
   */
  public void setDate(String usFormatDate) {
    if (usFormatDate != null && usFormatDate.length() > 0) {
      try {
        this.date = DateTimeOperations.convert(DateTimeOperations.parseDateTime(usFormatDate, DateFormats.INSTANCE.getFormatter("releaseDateFormat"), DateTimeZone.getDefault(), null, null));
      } catch (Exception ex) {
        if (log.isErrorEnabled()) {
          // The message uses the description, so set it before the date to get useful logs.
          log.error("Can't parse release date of feature: " + getDescription(), ex);
        }
      }
    }
  }

  public String getToken() {
    return myToken;
  }

  public void setToken(String value) {
    myToken = value;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String value) {
    myDescription = value;
  }

  public String getTemplate() {
    return myTemplate;
  }

  public void setTemplate(String value) {
    myTemplate = value;
  }

  public FeatureType getType() {
    return myType;
  }

  public void setType(FeatureType value) {
    myType = value;
  }

  public String getProduct() {
    // A missing product shows the localized "Feature.Unknown_product" text, and that text is not
    // stored.
    if (_product == null) {
      return Localizer.class.cast(((Object) ServiceLocator.getBean("localizer"))).localizedMsg("Feature.Unknown_product");
    }
    return _product;
  }

  public void setProduct(String value) {
    _product = value;
  }

  public int getOrder() {
    return myOrder;
  }

  public void setOrder(int value) {
    myOrder = value;
  }
}
