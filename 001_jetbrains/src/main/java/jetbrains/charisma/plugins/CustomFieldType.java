/*
 * Base for kinds of custom field. A subclass supplies how values are parsed, stored, read,
 * compared, filtered and rendered, while this class manages the shared persistent pieces. It finds
 * or creates a field's global prototype by key and a project's field for that prototype, applying
 * the prototype's defaults to newly created project fields. It registers and removes the Issue
 * association that carries a prototype's values, named by the prototype id, with cardinality taken
 * from isMultiValue. A keyword installer, created by the subclass and told to listen at
 * construction, keeps prefix trees in step as prototypes are added and removed.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.persistent.IssueContainerExtension;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.AssociationEndCardinality;
import jetbrains.exodus.entitystore.metadata.AssociationType;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaDataImpl;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings(value = {"ConstantConditions"})
public abstract class CustomFieldType<T extends Entity, V extends Object> implements IPrefixTreeInstaller {
  // Field initializers run before any subclass field is initialized, so createAloneCustomField and
  // createInstaller must not depend on subclass fields.
  private AloneCustomField aloneCustomField = createAloneCustomField();
  // Created by the subclass factory during field initialization and then told to listen in the
  // constructor.
  public CustomFieldKeyWordInstaller installer = createInstaller();
  // Holds the localizer key given to setNamePresentation, not display text.
  private String localizationId;
  private String myName;
  private String myEditor;
  private String myEditorMobile;
  private String myProjectStep2;
  private String myProjectStep3;
  private String myProjectStep4;
  private String myPrototypeStep3;
  private String myPrototypeStep4;
  private String myDefaultsRenderer;

  protected CustomFieldType() {
    // Relies on installer already being assigned by its field initializer; a null from
    // createInstaller throws a NullPointerException here.
    installer.listen();
  }

  protected Entity createPrototype(String name) {
    return CustomFieldPrototypeImpl.constructor(name, this);
  }

  protected abstract CustomFieldKeyWordInstaller createInstaller();

  protected abstract T createProjectCustomField(Entity project, Entity prototype);

  public abstract V createValueFromString(String value);

  public abstract FieldValueRenderer<V> getValueRenderer(String valueDelimiter);

  // Defaults to the same renderer as getValueRenderer; override it to render a single value
  // differently.
  public FieldValueRenderer<?> getSingleValueRenderer(String valueDelimiter) {
    return getValueRenderer(valueDelimiter);
  }

  public CustomFieldWrapper<T, V> getFieldWrapper(Entity i, T field) {
    // Resolves the issue's container and delegates to the abstract overload.
    return getFieldWrapper(IssueContainerExtension.getContainer(i), field);
  }

  public abstract CustomFieldWrapper<T, V> getFieldWrapper(IssueContainer issueContainer, T field);

  public boolean hasChanges(Entity i, Entity prototype) {
    // Asks whether the issue, which must be a TransientEntity, has pending changes on the name
    // equal to the prototype id. registerAssociation uses that same id as the association name.
    return EntityOperations.hasChanges((TransientEntity) i, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public abstract void setValue(Entity i, Entity prototype, V v);

  public boolean canSetValue(Entity i, Entity prototype, Object v) {
    // A value can be set only when the issue's project has a field for this prototype; v itself is
    // not checked.
    Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.<Entity>getToOne(i, "project"), prototype);
    return !(EntityOperations.equals(pcf, null));
  }

  public abstract void setValues(Entity i, Entity prototype, Iterable<Object> vs);

  public abstract V getValue(Entity i, Entity prototype);

  public abstract Iterable<Object> getValues(Entity i, Entity prototype);

  public Iterable<Object> sortValues(Iterable<Object> vs) {
    // Sorts ascending using the subclass's compare.
    return Sequence.fromIterable(vs).sort(new Comparator<Object>() {
      public int compare(Object o1, Object o2) {
        return CustomFieldType.this.compare(o1, o2);
      }
    }, true);
  }

  public abstract int compare(Object o1, Object o2);

  public abstract boolean isMultiValue();

  public abstract Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, V value);

  public T getProjectCustomField(Entity project, final Entity prototype) {
    // Searches the project's fields for a ProjectCustomField whose prototype link equals the given
    // prototype.
    T instance = (T) QueryOperations.getFirst(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
    if (EntityOperations.<T>equals(instance, null)) {
      // Creation and applying defaults run under the class-wide lock that syncCreatePrototype also
      // takes.
      synchronized (CustomFieldType.class) {
        instance = createProjectCustomField(project, prototype);
        // Defaults are applied only when the prototype has a defaults entity, and only to a field
        // created just now. An existing field is returned unchanged.
        if (!(EntityOperations.equals(AssociationSemantics.getToOne(prototype, "defaults"), null))) {
          ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(prototype, "defaults"), "CustomFieldDefaults")).apply(instance, AssociationSemantics.<Entity>getToOne(prototype, "defaults"));
        }
      }
    }
    return instance;
  }

  public Entity getPrototype(String key) {
    // Lock-free fast path. Only when no prototype is found does it go to syncCreatePrototype,
    // which searches again under the lock.
    Entity p = CustomFieldPrototypeImpl.findPrototype(key);
    if (EntityOperations.equals(p, null)) {
      p = syncCreatePrototype(key);
    }
    return p;
  }

  public Entity syncCreatePrototype(String key) {
    synchronized (CustomFieldType.class) {
      // Rechecked under the lock, so a prototype another thread created in the meantime is reused
      // instead of created twice.
      Entity instance = CustomFieldPrototypeImpl.findPrototype(key);
      if (EntityOperations.equals(instance, null)) {
        // The default createPrototype uses the key as the prototype's name and links it to this
        // type.
        instance = createPrototype(key);
      }
      return instance;
    }
  }

  public boolean isHidden() {
    return false;
  }

  public boolean permitsDefaultValue() {
    return true;
  }

  public abstract String getValueType();

  public Class getValueClass() {
    // Values are entities unless a subclass overrides this.
    return Entity.class;
  }

  public void registerAssociation(Entity prototype) {
    // Registers an Issue link to the value type, named by the prototype id, only if it is not
    // already present, so repeated calls add nothing.
    ModelMetaData metaData = ((ModelMetaData) ServiceLocator.getBean("modelMetaData"));
    String id = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    // The cast requires the modelMetaData bean to be a ModelMetaDataImpl; any other implementation
    // throws a ClassCastException.
    boolean hasAssociation = ((ModelMetaDataImpl) metaData).hasAssociation("Issue", getValueType(), id);
    if (!(hasAssociation)) {
      // A multi-value field gets cardinality 0..n on the issue side and a single-value field gets
      // 0..1. The opposite end, named by the same id, is always 0..n.
      AssociationEndCardinality associationEndCardinality = (isMultiValue() ? AssociationEndCardinality._0_n : AssociationEndCardinality._0_1);
      metaData.addAssociation("Issue", getValueType(), getAssociationType(), id, associationEndCardinality, false, true, false, true, id, AssociationEndCardinality._0_n, false, false, false, false);
    }
  }

  public AssociationType getAssociationType() {
    // Undirected unless a subclass overrides it; this is the type registerAssociation passes to
    // addAssociation.
    return AssociationType.Undirected;
  }

  // Counterpart of registerAssociation: removes the Issue association named by the prototype id.
  public void unregisterAssocation(Entity prototype) {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).removeAssociation("Issue", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public void install() {
    installer.install();
  }

  // No-op by default; subclasses with configurable defaults override this together with
  // getDefaults.
  public void setDefaults(Entity defaults, Map<String, String> params) {
  }

  public Map<String, String> getDefaults(Entity defaults) {
    // A new empty map in insertion order, since the access-order flag is false.
    return MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));
  }

  // No-op by default.
  public void checkAutoAttachedConstraints(Entity defaults) {
  }

  public AloneCustomField getAloneCustomField() {
    return this.aloneCustomField;
  }

  public void addFieldToPrefixTrees(Entity prototype) {
    // Keeps the keyword prefix trees in step when a prototype is added; removeFieldFromPrefixTrees
    // is the matching removal.
    this.installer.add(prototype);
  }

  public void removeFieldFromPrefixTrees(Entity prototype) {
    this.installer.remove(prototype);
  }

  protected abstract AloneCustomField createAloneCustomField();

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getNamePresentation() {
    // Localized on every read from the key given to setNamePresentation. The setter takes a key,
    // while the getter returns display text.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(this.localizationId);
  }

  public void setNamePresentation(String value) {
    this.localizationId = value;
  }

  public String getEditor() {
    return myEditor;
  }

  public void setEditor(String value) {
    myEditor = value;
  }

  public String getEditorMobile() {
    return myEditorMobile;
  }

  public void setEditorMobile(String value) {
    myEditorMobile = value;
  }

  public String getProjectStep2() {
    return myProjectStep2;
  }

  public void setProjectStep2(String value) {
    myProjectStep2 = value;
  }

  public String getProjectStep3() {
    return myProjectStep3;
  }

  public void setProjectStep3(String value) {
    myProjectStep3 = value;
  }

  public String getProjectStep4() {
    return myProjectStep4;
  }

  public void setProjectStep4(String value) {
    myProjectStep4 = value;
  }

  public String getPrototypeStep3() {
    return myPrototypeStep3;
  }

  public void setPrototypeStep3(String value) {
    myPrototypeStep3 = value;
  }

  public String getPrototypeStep4() {
    return myPrototypeStep4;
  }

  public void setPrototypeStep4(String value) {
    myPrototypeStep4 = value;
  }

  public String getDefaultsRenderer() {
    return myDefaultsRenderer;
  }

  public void setDefaultsRenderer(String value) {
    myDefaultsRenderer = value;
  }
}
