/*
 * Either renumbers a bundle's values in the order they are passed in or, when reordering is
 * refused, redraws the template and shows a localized error. Any other persistence of the new
 * order rests on the session flush.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EditBundleUtil {
  private EditBundleUtil() {
  }

  public static void reorderIfAllowed(boolean allowed, Iterable<? extends Entity> fields, final TemplateComponent template) {
    if (allowed) {
      // A mutable box lets the anonymous visitor advance the counter. Ordinals start at 0, so
      // three fields get 0, 1 and 2 in iteration order.
      final Wrappers._int index = new Wrappers._int(0);
      Sequence.fromIterable(fields).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          PrimitiveAssociationSemantics.set(it, "ordinal", index.value++, Integer.class);
        }
      });
      // Flushes the current transient session so the new ordinals are written at once rather than
      // later.
      DnqUtils.getCurrentTransientSession().flush();
    } else {
      // The template is redrawn from stored data, which still holds the old ordinals, and then the
      // error message is added as a second response.
      Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
      Widget.addCommandResponseSafe(template, BaseHtmlTemplate.showErrorMessage(template, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditBundleUtil.You_are_not_alowed_to_reorder_values_in_this_bundle", new Object[0])));
    }
  }
}
