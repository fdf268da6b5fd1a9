/*
 * Offers a quick fix that adds a single named value to a project custom field's bundle. The
 * constructor hands the field's owning project to QuickFix. apply passes the value as a
 * one-element sequence to AddValuesExtension.addValuesToField. getDescription renders a localized
 * HTML sentence naming the value and the field. isAccessible decides whether a given user may run
 * the fix by asking the field's bundle whether it is editable.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddValueToCustomFieldFix extends QuickFix {
  private final Entity field;
  private final String value;

  public AddValueToCustomFieldFix(Entity field, String value) {
    // The superclass receives the project the field belongs to, read through the field's "project"
    // link, rather than the field itself.
    super(AssociationSemantics.getToOne(field, "project"));
    this.field = field;
    this.value = value;
  }

  public void apply() {
    AddValuesExtension.addValuesToField(this.field, Sequence.<String>singleton(this.value));
  }

  public String getDescription() {
    return ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext _ctb) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddValueToCustomFieldFix.Add_value_{0}_to_the_field_{1}", _ctb, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            // The value is HTML-escaped before it is wrapped in the bold span, so its text cannot
            // add markup to the description.
            it.append(HtmlStringUtil.html(AddValueToCustomFieldFix.this.value));
            it.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext it) {
            it.append("<span class=\"bold\">");
            // The field is named by its prototype's name presentation, reached through the
            // "prototype" link and escaped the same way as the value.
            it.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.<Entity>getToOne(field, "prototype"))));
            it.append("</span>");
          }
        }});
      }
    }, false);
  }

  public boolean isAccessible(final Entity user) {
    Entity bundle = null;
    if (DnqUtils._instanceOf(this.field, "UserProjectCustomField")) {
      bundle = AssociationSemantics.<Entity>getToOne(DnqUtils.cast(this.field, "UserProjectCustomField"), "bundle");
    } else if (DnqUtils._instanceOf(this.field, "BundleProjectCustomField")) {
      bundle = AssociationSemantics.<Entity>getToOne(DnqUtils.cast(this.field, "BundleProjectCustomField"), "bundle");
    }
    // Only user and bundle project fields yield a bundle here. Any other field kind, or such a
    // field with no bundle yet, leaves bundle null, and the fix is reported as not accessible.
    return (!(EntityOperations.equals(bundle, null)) ? ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isEditable(user, bundle) : false);
  }
}
