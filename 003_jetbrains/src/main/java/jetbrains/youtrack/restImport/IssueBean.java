/*
 * Turns one imported issue, read from XML as a flat list of named fields plus comments, into an
 * IssueStub, and records problems in an ItemReport instead of throwing. parse drives everything.
 * Each typed getter removes its key from the lazily built field map and converts the text to a
 * number, user, group, build or project field value. Along the way it reports missing, malformed
 * or unknown values. Supplied project fields and the project's own custom fields are gathered into
 * one map keyed by field entity. Since getters consume keys, whatever is left after all of them
 * have run is reported as an unknown field, so that check must stay last.
 */
package jetbrains.youtrack.restImport;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.admin.IssueCommentStub;
import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.admin.IssueStubImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.service.IssueBuildService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "issue")
public class IssueBean {

  /**
   * Null until parse finishes; parse fills a fresh stub and assigns it here only after every field
   * has been read.
   */
  private IssueStub issueStub;

  /**
   * Lookups by name, in the project's field. A null result makes getField report the value as
   * unknown.
   */
  private static final _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super String> TYPE_CONVERTER = new _FunctionTypes._return_P2_E0<Entity, Entity, String>() {
    public Entity invoke(Entity project, String value) {
      return suppliedValue("issueType", project, value);
    }
  };

  private static final _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super String> STATE_CONVERTER = new _FunctionTypes._return_P2_E0<Entity, Entity, String>() {
    public Entity invoke(Entity project, String value) {
      return suppliedValue("issueState", project, value);
    }
  };

  /**
   * Groups are looked up without the project, so getGroup resolves a group even when project is
   * null.
   */
  private static final _FunctionTypes._return_P1_E0<? extends Entity, ? super String> GROUP_CONVERTER = new _FunctionTypes._return_P1_E0<Entity, String>() {
    public Entity invoke(String value) {
      return UserGroupImpl.findUserGroup(value);
    }
  };

  /**
   * Unlike the other converters, this one creates a missing build (and the project's build field).
   */
  private static final _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super String> BUILD_CONVERTER = new _FunctionTypes._return_P2_E0<Entity, Entity, String>() {
    public Entity invoke(Entity project, String value) {
      return (Entity) IssueBuildService.createBuild(project, value);
    }
  };

  private static final _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super String> SUBSYSTEM_CONVERTER = new _FunctionTypes._return_P2_E0<Entity, Entity, String>() {
    public Entity invoke(Entity project, String value) {
      return suppliedValue("issueSubsystem", project, value);
    }
  };

  /**
   * The value is the zero-based position of the priority in the project's priority field. A value
   * that is not an integer, such as "high", yields null. getField then reports it as an unknown
   * value, not as a bad format.
   */
  private static final _FunctionTypes._return_P2_E0<? extends Entity, ? super Entity, ? super String> PRIORITY_CONVERTER = new _FunctionTypes._return_P2_E0<Entity, Entity, String>() {
    public Entity invoke(Entity project, String value) {
      Entity priority;
      try {
        priority = suppliedValue("issuePriority", project, ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getPriorityFromNumber(project, Integer.parseInt(value)));
      } catch (NumberFormatException e) {
        priority = null;
      }
      return priority;
    }
  };

  @XmlAttribute(name = "id")
  private String id;

  @XmlElements(@XmlElement(name = "field"))
  private List<FieldBean> fields;

  @XmlElements(@XmlElement(name = "comment"))
  private List<CommentBean> comments;

  /**
   * Maps field name to values and is built once from fields. Getters remove the keys they read, so
   * the map shrinks as parse proceeds.
   */
  private Map<String, List<String>> fieldMap;

  /**
   * Created on first use; every getter and every comment check writes into this one report.
   */
  private ItemReport itemReport;

  public List<FieldBean> getFields() {
    return fields;
  }

  public String getId() {
    return id;
  }

  public Map<String, List<String>> getFieldMap() {
    if (fieldMap == null) {
      // Insertion order (access order false) keeps leftover fields reported in document order. A
      // field name given twice keeps only the values of the last FieldBean with that name.
      fieldMap = MapSequence.fromMap(new LinkedHashMap<String, List<String>>(16, (float) 0.75, false));
      for (FieldBean fieldBean : ListSequence.fromList(fields)) {
        MapSequence.fromMap(fieldMap).put(fieldBean.getName(), fieldBean.getValues());
      }
    }
    return fieldMap;
  }

  public ItemReport getItemReport() {
    if (itemReport == null) {
      itemReport = new ItemReport();
    }
    return itemReport;
  }

  public IssueStub getIssueStub() {
    return issueStub;
  }

  public void parse(Entity project, Set<Long> addedIssueNumbers) {
    IssueStubImpl issueStub = new IssueStubImpl();

    // getLong yields -1 when the value is absent or malformed, so the block below runs only for a
    // parsed value of zero or more. A given negative number such as "-5" is dropped without an
    // error.
    long numberInProject = getLong("numberInProject", true);
    if (numberInProject >= 0) {
      getItemReport().setItemId(String.valueOf(numberInProject));
      // A number is a duplicate if an earlier issue in the same request used it or the project
      // already has an issue with that numberInProject. Example: two issues both giving 7; the
      // second finds 7 in addedIssueNumbers and gets notUnique.
      if (SetSequence.fromSet(addedIssueNumbers).contains(numberInProject) ||
        (!EntityOperations.equals(project, null) &&
          !QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(project, "issues")), "Issue", new QueryTree.PropertyEqual("numberInProject", numberInProject))))) {
        getItemReport().notUnique("numberInProject", String.valueOf(numberInProject));
      }
      // Recorded whether or not it was a duplicate, so the set holds every number seen so far in
      // the request.
      SetSequence.fromSet(addedIssueNumbers).addElement(numberInProject);
      issueStub.setNumberInProject(numberInProject);
    }

    issueStub.setSummary(getString("summary", true));
    issueStub.setDescription(getString("description", false));

    issueStub.setCreated(getInstant("created", true));
    issueStub.setUpdated(getInstant("updated", false));
    issueStub.setUpdater(getUser("updaterName", false));

    issueStub.setResovled(getInstant("resolved", false));
    issueStub.setReporter(getUser("reporterName", true));
    // The fields below are project fields. Their values go in under the project's field and may
    // also come under the field's own name, which the custom field loop reads, so none is required.
    Map<Entity, Iterable<Object>> customFields = MapSequence.fromMap(new HashMap<Entity, Iterable<Object>>());
    // putSupplied skips null values, so an absent, unknown or unresolved value leaves that field
    // out of the map.
    putSupplied(customFields, "issueAssignee", project, getUser("assigneeName", false));

    putSupplied(customFields, "issueType", project, getType(project, "type", false));
    putSupplied(customFields, "issuePriority", project, getPriority(project, "priority", false));
    putSupplied(customFields, "issueState", project, getState(project, "state", false));

    putSupplied(customFields, "issueSubsystem", project, getSubsystem(project, "subsystem", false));

    // Each version field is multi-valued; every name is matched in the supplier's project field,
    // and the field name used in the import differs from the supplier name.
    putSupplied(customFields, "issueAffectedVersions", project, getVersions(project, "issueAffectedVersions", "affectsVersion"));
    putSupplied(customFields, "issueFixVersions", project, getVersions(project, "issueFixVersions", "fixedVersion"));

    // votes counts only the voters that resolved to users, not the raw number of voterName values.
    List<Entity> voters = getUsers("voterName");
    issueStub.setVoters(voters);
    issueStub.setVotes(QueryOperations.getSize(voters));
    issueStub.setWatchers(getUsers("watcherName"));

    putSupplied(customFields, "issueFixBuild", project, getBuild(project, "fixedInBuild", false));
    issueStub.setPermittedGroup(getGroup("permittedGroup", false));

    if (!EntityOperations.equals(project, null)) {
      // Each project custom field is matched by its prototype's name. If the import carries values
      // under that name, they replace whatever a supplied getter above stored for the same field
      // entity. A field that yields no values leaves any earlier entry untouched.
      for (Entity field : new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields"))) {
        Iterable<Object> values = getCustomField(field);
        if (Sequence.fromIterable(values).isNotEmpty()) {
          MapSequence.fromMap(customFields).put(field, values);
        }
      }
    }
    issueStub.setCustomFields(customFields);

    // Each CommentBean checks itself against this issue's report and yields its comment stub.
    issueStub.setComments(ListSequence.fromList(comments).select(new ISelector<CommentBean, IssueCommentStub>() {
      public IssueCommentStub select(CommentBean it) {
        return it.check(getItemReport());
      }
    }).<IssueCommentStub>toListSequence());

    // Only keys that no getter consumed remain here, such as misspelled names or project fields
    // given while project is null.
    for (String fieldName : SetSequence.fromSet(MapSequence.fromMap(getFieldMap()).keySet())) {
      getItemReport().unknownField(fieldName);
    }
    this.issueStub = issueStub;
  }

  public String getString(String fieldName, boolean required) {
    // Removing the key marks the field as consumed. Only the first value is used, and extra values
    // for a single-valued field are dropped without an error. An empty string counts as missing
    // for the required check.
    String value = ListSequence.fromList(MapSequence.fromMap(getFieldMap()).removeKey(fieldName)).first();
    if (StringUtils.isEmpty(value) && required) {
      getItemReport().requireField(fieldName);
    }
    return value;
  }

  public Long getInstant(String fieldName, boolean required) {
    // Instants are epoch milliseconds as decimal text. "abc" reports badFormat and yields null, as
    // does an absent field.
    String value = getString(fieldName, required);
    if (StringUtils.isNotEmpty(value)) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        getItemReport().badFormat(fieldName, value, "number (64-bit) of millis from 1970");
      }
    }
    return null;
  }

  public long getLong(String fieldName, boolean required) {
    // -1 stands for absent or unparsable; any error is already in the report by the time it is
    // returned.
    String value = getString(fieldName, required);
    if (StringUtils.isNotEmpty(value)) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException e) {
        getItemReport().badFormat(fieldName, value, "number (64-bit)");
      }
    }
    return -1;
  }

  public Entity getType(Entity project, String fieldName, boolean required) {
    return getField(project, fieldName, required, TYPE_CONVERTER);
  }

  public Entity getPriority(Entity project, String fieldName, boolean required) {
    return getField(project, fieldName, required, PRIORITY_CONVERTER);
  }

  public Entity getState(Entity project, String fieldName, boolean required) {
    return getField(project, fieldName, required, STATE_CONVERTER);
  }

  public Entity getUser(String fieldName, boolean required) {
    // getString has already reported a missing required login, so the lookup below only adds an
    // error for a login that matches no user.
    String login = getString(fieldName, required);
    return getUser(fieldName, login);
  }

  public Entity getSubsystem(Entity project, String fieldName, boolean required) {
    return getField(project, fieldName, required, SUBSYSTEM_CONVERTER);
  }

  public List<Entity> getUsers(String fieldName) {
    // Every value is a login. Unknown logins are reported one by one and left out, so two logins
    // of which one is unknown give a one-element list and one badFormat error. Returns null, not
    // an empty list, when the field is absent or has no values.
    List<String> logins = MapSequence.fromMap(getFieldMap()).removeKey(fieldName);
    if (ListSequence.fromList(logins).isNotEmpty()) {
      List<Entity> users = ListSequence.fromList(new ArrayList<Entity>(ListSequence.fromList(logins).count()));
      for (String login : ListSequence.fromList(logins)) {
        Entity user = getUser(fieldName, login);
        if (!EntityOperations.equals(user, null)) {
          ListSequence.fromList(users).addElement(user);
        }
      }
      return users;
    }
    return null;
  }

  private Entity getUser(String fieldName, String login) {
    // An empty login is treated as absent and reports nothing here.
    if (StringUtils.isNotEmpty(login)) {
      Entity user = UserImpl.findUser(login);
      if (!EntityOperations.equals(user, null)) {
        return user;
      }
      // bad login name
      getItemReport().badFormat(fieldName, login, "user login");
    }
    return null;
  }

  public Entity getGroup(String fieldName, boolean required) {
    return getField(fieldName, required, GROUP_CONVERTER);
  }

  public List<Entity> getVersions(Entity project, String supplier, final String fieldName) {
    // With no project the key is not removed, so these values end up reported as an unknown field.
    if (!EntityOperations.equals(project, null)) {
      List<String> versionNames = MapSequence.fromMap(getFieldMap()).removeKey(fieldName);
      if (ListSequence.fromList(versionNames).isNotEmpty()) {
        List<Entity> versions = ListSequence.fromList(new ArrayList<Entity>(ListSequence.fromList(versionNames).count()));
        for (String versionName : ListSequence.fromList(versionNames)) {
          // Takes the version with a matching name in the project's field of the supplier.
          Entity version = suppliedValue(supplier, project, versionName);
          if (!EntityOperations.equals(version, null)) {
            ListSequence.fromList(versions).addElement(version);
          } else {
            // version name not found
            getItemReport().badFormat(fieldName, versionName, "version name");
          }
        }
        return versions;
      }
    }
    return null;
  }

  public Entity getBuild(Entity project, String fieldName, boolean required) {
    return getField(project, fieldName, required, BUILD_CONVERTER);
  }

  private Iterable<Object> getCustomField(Entity field) {
    // The import names custom fields by the prototype's name, not by the project field entity.
    String fieldName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
    boolean required = false;

    Iterable<String> valueStrings = MapSequence.fromMap(getFieldMap()).removeKey(fieldName);
    List<Object> values = ListSequence.fromList(new ArrayList<Object>());
    if (Sequence.fromIterable(valueStrings).isEmpty() && required) {
      getItemReport().requireField(fieldName);
    } else {
      for (String valueString : Sequence.fromIterable(valueStrings)) {
        try {
          // The field's own type parses each string; a value the field rejects throws
          // ConstraintsValidationException and is left out of the result.
          Object value = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(valueString, field);
          ListSequence.fromList(values).addElement(value);
        } catch (ConstraintsValidationException e) {
          // One unknownValue is added per cause in the exception, so a single bad string can
          // produce several identical errors.
          for (DataIntegrityViolationException cause : Sequence.fromIterable(e.getCauses())) {
            // unknown value
            getItemReport().unknownValue(fieldName, valueString);
          }
        }
      }
    }
    return values;
  }

  /**
   * The value with the given name in the project's field of the supplied field bean, or null when
   * the project has no such field or the field has no such value.
   */
  private static Entity suppliedValue(String supplier, Entity project, String value) {
    Entity field = ((BaseSuppliedField) ServiceLocator.getBean(supplier)).getProjectField(project, false);
    if (EntityOperations.equals(field, null) || value == null) {
      return null;
    }
    try {
      // The field's type parses the name. A rejected name becomes null, which callers report as
      // unknownValue or badFormat.
      return (Entity) ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createValueFromString(value, field);
    } catch (ConstraintsValidationException e) {
      return null;
    }
  }

  private static void putSupplied(Map<Entity, Iterable<Object>> customFields, String supplier, Entity project, Entity value) {
    if (!EntityOperations.equals(value, null)) {
      // Wraps the single value in a one-element list; a null value stores nothing.
      putSupplied(customFields, supplier, project, ListSequence.fromListAndArray(new ArrayList<Entity>(), value));
    }
  }

  /**
   * Nothing is stored without values or when the project has no field for the supplier.
   */
  private static void putSupplied(Map<Entity, Iterable<Object>> customFields, String supplier, Entity project, List<Entity> values) {
    // The project is checked first because looking up the supplier's field needs a project.
    Entity field = (EntityOperations.equals(project, null) ? null : ((BaseSuppliedField) ServiceLocator.getBean(supplier)).getProjectField(project, false));
    if (!EntityOperations.equals(field, null) && ListSequence.fromList(values).isNotEmpty()) {
      // The cast is needed because the map holds Iterable<Object>; the list passed in is the one
      // stored.
      MapSequence.fromMap(customFields).put(field, (Iterable<Object>) (Iterable) values);
    }
  }

  private <T> T getField(Entity project, final String fieldName, boolean required, final _FunctionTypes._return_P2_E0<? extends T, ? super Entity, ? super String> convert) {
    T field = null;
    // Without a project nothing is read, so the key stays in the map and is later reported as an
    // unknown field, and no required-field error is raised.
    if (!EntityOperations.equals(project, null)) {
      // Binds project into a one-argument converter, so both getField forms share the reporting
      // logic below.
      field = this.<T>getField(fieldName, required, new _FunctionTypes._return_P1_E0<T, String>() {
        public T invoke(String value) {
          return convert.invoke(project, value);
        }
      });
    }
    return field;
  }

  private <T> T getField(String fieldName, boolean required, _FunctionTypes._return_P1_E0<? extends T, ? super String> convert) {
    // For a state given as "Fixd" that the project field lacks, convert returns null and
    // unknownValue records it. An absent or empty value returns null after only the required
    // check.
    String valueS = getString(fieldName, required);
    T value = null;
    if (StringUtils.isNotEmpty(valueS)) {
      value = convert.invoke(valueS);
      if (value == null) {
        getItemReport().unknownValue(fieldName, valueS);
      }
    }
    return value;
  }

}
