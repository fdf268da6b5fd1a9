// Stand-in for the dnq library: a string property must be an absolute URL.
package jetbrains.teamsys.dnq.runtime.constraints;

import com.jetbrains.teamsys.dnq.database.PropertyConstraint;
import java.net.MalformedURLException;
import java.net.URL;

public class url extends PropertyConstraint<String> {

  public boolean isValid(String value) {
    try {
      new URL(value);
      return true;
    } catch (MalformedURLException e) {
      return false;
    }
  }

  public String getExceptionMessage(String propertyName, String value) {
    return propertyName + " should be valid url";
  }
}
