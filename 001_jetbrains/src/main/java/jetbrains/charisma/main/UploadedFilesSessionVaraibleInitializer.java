/*
 * Supplies a new, empty raw HashMap as a session variable's initial value, creating one per call.
 */
package jetbrains.charisma.main;

import java.util.HashMap;

import jetbrains.mps.webr.runtime.session.SessionVariableInitializer;

public class UploadedFilesSessionVaraibleInitializer implements SessionVariableInitializer {

  @Override
  public Object getInitialValue() {
    return new HashMap();
  }
}
