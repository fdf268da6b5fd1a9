/*
 * Changes how targets of the "stylesheet" reference of StylesheetReferenceText are displayed. Each
 * target is shown by the file name that an ITextRoot behavior method computes for it. The choice
 * of selectable targets is left to the base scope provider.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.ReferencePresentationContext;
import jetbrains.mps.smodel.runtime.ReferenceScopeProvider;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseScopeProvider;
import jetbrains.mps.webr.uri.behavior.ITextRoot_Behavior;

import org.jetbrains.annotations.Nullable;

public class StylesheetReferenceText_Constraints extends BaseConstraintsDescriptor {
  public StylesheetReferenceText_Constraints() {
    super("jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText");
  }

  protected Map<String, ReferenceConstraintsDescriptor> getNotDefaultReferences() {
    Map<String, ReferenceConstraintsDescriptor> result = new HashMap<String, ReferenceConstraintsDescriptor>();
    // The key and the role passed to the descriptor must both be the link role "stylesheet", or
    // the override will not apply to that reference.
    result.put("stylesheet", new BaseReferenceConstraintsDescriptor("stylesheet", this) {
      @Nullable
      public ReferenceScopeProvider getScopeProvider() {
        return new BaseScopeProvider() {
          public boolean hasPresentation() {
            // Returning true makes the getPresentation override below supply the display text for
            // each target.
            return true;
          }

          public String getPresentation(IOperationContext operationContext, ReferencePresentationContext _context) {
            // The displayed text is whatever the behavior method returns as the file name for the
            // presented node.
            return ITextRoot_Behavior.call_getFileName_6384193110545593472(_context.getParameterNode());
          }
        };
      }
    });
    return result;
  }
}
