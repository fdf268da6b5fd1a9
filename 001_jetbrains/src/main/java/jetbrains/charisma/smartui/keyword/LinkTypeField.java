/*
 * A search field for one directed issue link type, a link prototype paired with a direction. The
 * constructor computes the display name, the comparison id and the aliases once from the
 * prototype. "Has" queries select issues that own links of this exact type. Value queries take an
 * issue id and follow the link in the opposite direction from that issue. Ordinal and tree keys
 * are borrowed from the generic LINKS field, and visibility cannot be changed.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IssueIdFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;

public class LinkTypeField extends BaseField {
  private DirectedLink link;
  private final String presentation;
  private final Iterable<FieldAlias> fieldAliases;
  //used to compare objects
  private final String uniqueId;

  public LinkTypeField(DirectedLink link) {
    this.link = link;
    this.presentation = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).getNamePresentation(link.getPrototype());
    this.uniqueId = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).getNamePresentation(link.getPrototype()) + ":" + link.getCapitalizedRole();

    // createAliases reads the link field, so it must run after link is assigned.
    this.fieldAliases = createAliases();
  }

  @Override
  public String getPresentation() {
    return presentation;
  }

  @Override
  public String getUniqueId() {
    return uniqueId;
  }

  @Override
  public Iterable<Entity> filterHasField(Context rules, Entity me) {
    // Passes this link to whereHasLinks, narrowing to issues that have this directed link rather
    // than any link at all.
    return IssueLinkPrototypeUtil.whereHasLinks(QueryOperations.queryGetAll("Issue"), link);
  }

  @Override
  public Boolean matchesHasField(Entity issue, Context rules, Entity me) {
    // Uses the link as stored, without inversion, in agreement with filterHasField.
    return !QueryOperations.isEmpty(getLinkedIssues(issue, false));
  }

  @Override
  public int getOrdinal() {
    // Shares the LINKS ordinal and tree keys so link-type fields sort and group together with the
    // generic links field.
    return PredefinedField.LINKS.getOrdinal();
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return PredefinedField.LINKS.getTreeKeys();
  }

  @Override
  public Iterable<FieldAlias> getAliases() {
    return fieldAliases;
  }

  @Override
  public boolean isMultivalue() {
    return false;
  }

  public DirectedLink getLink() {
    return link;
  }

  @Override
  protected boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // Only the overload that also receives Context rules is supported.
    throw new UnsupportedOperationException();    //should never be called
  }

  @Override
  public boolean acceptsFieldValue(Context rules, Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    // Only predefined values are accepted, and they are checked as if they belonged to the LINKS
    // field; every other kind of value is rejected.
    if (value instanceof PredefinedFieldValue) {
      PredefinedFieldValue p = (PredefinedFieldValue) value;
      return p.acceptsPredefinedField(rules, activity, projects, PredefinedField.LINKS);
    }
    return false;
  }

  @Override
  public Iterable<Entity> filter(IFieldValue filterField, Context rules, Entity me) {
    // Only issue-id values can be filtered; any other value yields null, meaning unhandled.
    if (filterField instanceof IssueIdFieldValue.IssueIdFieldValueImpl) {
      Entity issue = ((IssueIdFieldValue.IssueIdFieldValueImpl) filterField).getFieldValue();
      // Inverted so that, from the named issue, the opposite direction reaches the issues that
      // hold this link towards it.
      return getLinkedIssues(issue, true);
    }
    return null;
  }

  @Override
  public Boolean matchesIssue(final Entity issueToMatch, IFieldValue filterField, Context rules, Entity me) {
    if (filterField instanceof IssueIdFieldValue.IssueIdFieldValueImpl) {
      Entity issue = ((IssueIdFieldValue.IssueIdFieldValueImpl) filterField).getFieldValue();
      // Scans the inverted links of the value issue linearly and matches when issueToMatch is
      // among the results.
      boolean matches = !QueryOperations.isEmpty(Sequence.fromIterable(getLinkedIssues(issue, true)).where(new IWhereFilter<Entity>() {
        @Override
        public boolean accept(Entity it) {
          return EntityOperations.equals(it, issueToMatch);
        }
      }));
      return matches;
    }
    return null;
  }

  private Iterable<Entity> getLinkedIssues(Entity issue, boolean invert) {
    DirectedLink directedLink = link;
    if (invert) {
      // OUTWARD becomes INWARD and INWARD becomes OUTWARD on the same prototype; any other
      // direction falls through and keeps the link unchanged.
      switch (directedLink.getDirection()) {
        case OUTWARD:
          directedLink = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, link.getPrototype());
          break;
        case INWARD:
          directedLink = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, link.getPrototype());
          break;
      }
    }
    return IssueLinkPrototypeUtil.getLinkedIssues(issue, directedLink);
  }

  @Override
  public boolean isVisible(Entity visibility) {
    // Link fields always report visible, and setVisible ignores changes.
    return true;
  }

  @Override
  public void setVisible(Entity visibility, boolean visible) {
    /*No links can be hidden    */
  }

  private Iterable<FieldAlias> createAliases() {
    // A non-empty localizedName on the prototype triggers a second alias carrying the
    // default-locale name.
    boolean linkHasTranslation = isNotEmpty((String) PrimitiveAssociationSemantics.get(link.getPrototype(), "localizedName", String.class, null));
    // Alias 0 is the capitalized role, usable with both the FILTER and HAS flags.
    Iterable<FieldAlias> result = Sequence.singleton(new FieldAlias(0, link.getCapitalizedRole(), new AliasFlag[]{AliasFlag.FILTER, AliasFlag.HAS}));
    if (linkHasTranslation) {
      // The boolean is true for every direction other than INWARD, selecting which default-locale
      // role name is used for alias 1.
      FieldAlias originalNameAlias = new FieldAlias(1, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).getDefaultLocaleCapitalizedRoleName((link.getDirection() != LinkDirection.INWARD), link.getPrototype()), false, new AliasFlag[]{AliasFlag.FILTER, AliasFlag.HAS});
      result = Sequence.fromIterable(result).concat(Sequence.fromIterable(Sequence.singleton(originalNameAlias)));
    }
    return result;
  }

  /**
   * Both null and "" count as empty.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
