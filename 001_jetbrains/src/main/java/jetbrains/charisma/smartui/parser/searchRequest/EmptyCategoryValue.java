/*
 * A parse error reporting that one or more fields were given no value. Its base message is empty;
 * the real text is built on each getMessage call from the field presentations.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;

public class EmptyCategoryValue extends ParseError {
  private Iterable<BaseField> categories;

  public EmptyCategoryValue(@NotNull Iterable<BaseField> categories) {
    super("");
    this.categories = categories;
  }

  @Override
  public String getMessage(Context context) {
    // With two or more fields, their presentations are joined by a localized separator into the
    // plural template, so fields A and B give one message naming both. Otherwise the singular
    // template names only the first field. The context argument is not used.
    if (Sequence.fromIterable(this.categories).count() > 1) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCategoryValue.Value_expected_for_fields_{0}", new Object[]{IterableUtils.join(Sequence.fromIterable(this.categories).select(new ISelector<BaseField, String>() {
        public String select(BaseField it) {
          return it.getPresentation();
        }
      }), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCategoryValue.comma", new Object[0]))});
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EmptyCategoryValue.Value_expected_for_field_{0}", new Object[]{Sequence.fromIterable(this.categories).first().getPresentation()});
  }
}
