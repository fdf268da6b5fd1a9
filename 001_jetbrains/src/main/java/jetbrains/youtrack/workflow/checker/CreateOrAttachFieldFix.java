/*
 * Offers a workflow-checker quick fix that makes a custom field of a given type and name available
 * in a project and fills it with value names. The constructor checks whether any prototype of that
 * type already has the name and stores the answer in create. getDescription and isAccessible both
 * branch on that stored answer, while apply resolves the prototype and the project field and hands
 * the collected values to them.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CreateOrAttachFieldFix extends QuickFix {
  private final String fieldName;
  private final CustomFieldType fieldType;
  /**
   * Value names that apply adds to the field. Because this is a set, a name repeated in the
   * constructor argument is kept only once. It stays empty when the three-argument constructor is
   * used.
   */
  protected final Set<String> valueNames = SetSequence.fromSet(new HashSet<String>());
  /**
   * True when no CustomFieldPrototype of fieldType is named fieldName at construction time. It is
   * computed once, so a prototype created later does not change the description or the permission
   * check of this instance.
   */
  private boolean create;

  public CreateOrAttachFieldFix(Entity project, String fieldName, CustomFieldType fieldType) {
    super(project);
    this.fieldName = fieldName;
    this.fieldType = fieldType;
    // Narrows all prototypes to fieldType, then to those whose name property equals fieldName; an
    // empty result sets create.
    this.create = QueryOperations.isEmpty(QueryOperations.query(CustomFieldPrototypeImpl.filterByType(QueryOperations.queryGetAll("CustomFieldPrototype"), fieldType), "CustomFieldPrototype", new PropertyEqual("name", fieldName)));
  }

  public CreateOrAttachFieldFix(Entity project, String fieldName, CustomFieldType fieldType, Iterable<String> valueNames) {
    this(project, fieldName, fieldType);
    // Chains to the base constructor first, so create is already computed before the given names
    // are copied into the set.
    SetSequence.fromSet(this.valueNames).addSequence(Sequence.fromIterable(valueNames));
  }

  @Override
  public void apply() {
    // Looks up the prototype by name through the field type, then the project's field for that
    // prototype; this field receives valueNames.
    Entity field = fieldType.getProjectCustomField(project, fieldType.getPrototype(this.fieldName));
    AddValuesExtension.addValuesToField(field, this.valueNames);
  }

  @Override
  public String getDescription() {
    // The create branch uses the create-and-attach template and bolds the type name. The
    // fall-through below uses the attach template and puts the type name in a plain span. Both
    // bold the project name.
    if (this.create) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateOrAttachFieldFix.Create_and_attach_custom_field_of_{0}_type_to_project_{1}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(CreateOrAttachFieldFix.this.fieldType.getNamePresentation()));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              // A project with no name shows IssueFolderImpl.getNullName() instead.
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(CreateOrAttachFieldFix.this.project, "name", String.class, IssueFolderImpl.getNullName())));
              builderContext.append("</span>");
            }
          });
        }
      }, false);
    }
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateOrAttachFieldFix.Attach_custom_field_of_{0}_type_to_project_{1}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span>");
            builderContext.append(HtmlStringUtil.html(CreateOrAttachFieldFix.this.fieldType.getNamePresentation()));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(CreateOrAttachFieldFix.this.project, "name", String.class, IssueFolderImpl.getNullName())));
            builderContext.append("</span>");
          }
        });
      }
    }, false);
  }

  @Override
  public boolean isAccessible(Entity user) {
    // Project UPDATE permission is evaluated in both branches.
    boolean allowed = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Project", OperationImpl.toOperation((OperationImpl.UPDATE).get()), project, user);
    if (this.create) {
      // In the create case an application-wide ADMIN_APP grant is also enough, and a user with
      // only project UPDATE still passes through the second operand.
      return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_APP, user) || allowed;
    }
    return allowed;
  }
}
