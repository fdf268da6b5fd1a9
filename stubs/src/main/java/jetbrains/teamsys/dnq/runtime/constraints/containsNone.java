// Stand-in for the dnq library: a string property must contain none of the given characters.
package jetbrains.teamsys.dnq.runtime.constraints;

import com.jetbrains.teamsys.dnq.database.PropertyConstraint;

public class containsNone extends PropertyConstraint<String> {
  private String chars = "";

  public void setChars(String chars) {
    this.chars = chars;
  }

  public boolean isValid(String value) {
    for (int i = 0; i < chars.length(); i++) {
      if (value.indexOf(chars.charAt(i)) >= 0) {
        return false;
      }
    }
    return true;
  }

  public String getExceptionMessage(String propertyName, String value) {
    return propertyName + " shouldn't contain characters " + chars;
  }
}
