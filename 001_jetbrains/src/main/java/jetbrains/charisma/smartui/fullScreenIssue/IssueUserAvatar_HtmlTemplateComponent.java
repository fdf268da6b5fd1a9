/*
 * Shows a 16x16 avatar image for one user held in a user custom field of an issue. Before
 * rendering, a handler reads the field's prototype from the "userField" parameter and asks the
 * prototype's type for its values on the "issue" parameter. It casts each value to a User, sorts
 * the users by visible name and keeps the first one in a field. renderTemplate then reads only
 * that field, so the before-render handler must run first for the current parameters. When there
 * is no first user, nothing is written.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueUserAvatar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set by the before-render handler and read by renderTemplate through the current template
   * component. It stays null when the field has no user values.
   */
  private Entity firstUserValue;

  public IssueUserAvatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueUserAvatar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueUserAvatar", templateParameters);
  }

  public IssueUserAvatar_HtmlTemplateComponent() {
    super(null, null, "IssueUserAvatar");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before renderTemplate, so the sorted lookup happens once per render rather than inside
    // the markup code.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        // The "prototype" to-one link of the field entity is looked up three times: to get its
        // persistent class, its type, and again as the argument to getValues together with the
        // issue.
        IssueUserAvatar_HtmlTemplateComponent.this.firstUserValue = QueryOperations.getFirst(QueryOperations.query(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("userField"), "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne((Entity) getTemplateParameters().get("userField"), "prototype")).getValues((Entity) getTemplateParameters().get("issue"), AssociationSemantics.getToOne((Entity) getTemplateParameters().get("userField"), "prototype"))).select(new ISelector<Object, Entity>() {
          public Entity select(Object it) {
            // Each raw value is cast to a User entity so the query can sort it as a "User".
            return DnqUtils.<Entity>cast(it, "User");
          }
        }), "User", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleName(it);
          }
        }), true)));
      }
    };
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The current template component is cast back to this class to reach firstUserValue. A null
    // value skips the whole img element.
    if (!(EntityOperations.equals(((IssueUserAvatar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUserValue, null))) {
      builderContext.appendIndent();
      builderContext.append("<img src=\"");
      // The avatar URL is requested at size 16, the same as the width and height attributes below,
      // and is HTML-escaped before it goes into src.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueUserAvatar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUserValue, "User")).getAvatarUrl(16, ((IssueUserAvatar_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).firstUserValue)));
      builderContext.append("\"");
      builderContext.append(" width=\"");
      builderContext.append(HtmlStringUtil.html(16));
      builderContext.append("\"");
      builderContext.append(" height=\"");
      builderContext.append(HtmlStringUtil.html(16));
      builderContext.append("\"");
      builderContext.append(" class=\"fsi-property-avatar\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
    }
  }
}
