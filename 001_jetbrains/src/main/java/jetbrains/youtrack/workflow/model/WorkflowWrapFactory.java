package jetbrains.youtrack.workflow.model;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class WorkflowWrapFactory extends WrapFactory {

  private WorkflowClassShutter classShutter;

  public WorkflowWrapFactory() {
    // Strings, numbers and booleans reach scripts as script values, not as Java objects of classes
    // the shutter refuses.
    setJavaPrimitiveWrap(false);
  }

  @Override
  public Scriptable wrapAsJavaObject(Context ctx, Scriptable scope, Object javaObject, Class<?> staticType) {
    if (javaObject != null) {
      classShutter.checkClass(javaObject.getClass());
    }
    if (staticType != null) {
      classShutter.checkClass(staticType);
    }
    return super.wrapAsJavaObject(ctx, scope, javaObject, staticType);
  }

  public void setClassShutter(WorkflowClassShutter classShutter) {
    this.classShutter = classShutter;
  }
}
