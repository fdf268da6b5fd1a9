/*
 * Decides whether a parsed search query is one positive condition whose only value is a
 * MyFieldValue on a user-valued field. If so, it finds which users of a given issue that condition
 * refers to, so watch rules can be narrowed to rules owned by those users. getMeData walks the AST
 * one check at a time and returns the shared NoMeUserData at the first shape it does not accept.
 * Each of the three subclasses then implements filterWatchRules in its own way: owner equality,
 * owner set membership, or no filtering.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.user.MyFieldValue;
import jetbrains.charisma.customfields.complex.user.ParserUserField;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ASTUtil;
import jetbrains.charisma.smartui.parser.search.CategoryParser;
import jetbrains.charisma.smartui.parser.search.CategoryType;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.SearchRequestParser;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public abstract class MeUserAnalyzer {

  /**
   * Stateless, so one shared instance serves every rejected query.
   */
  private static final NoMeUserData NO_ME_USER_DATA = new NoMeUserData();

  public abstract Iterable<Entity> filterWatchRules(Iterable<Entity> allRules);

  /**
   * Accepted shape: no top-level tail, exactly one item, categorized with a SEARCH head, no tail
   * after the value, a positive value without a range end, and at most one field value, which must
   * be a MyFieldValue. The field then selects the issue's users: BY maps to reporter, UPDATED_BY
   * to updatedBy, COMMENTED_BY to comment authors, VOTED_BY to voters, and a ParserUserField to
   * its value on the issue.
   */
  @NotNull
  public static MeUserAnalyzer getMeData(final ParseResult parseResult, Entity issue) {
    if (Sequence.fromIterable(ASTNode.getChildren(parseResult.getAST(), "tail")).isNotEmpty()) {
      return NO_ME_USER_DATA;
    }
    ASTNode headRoot = ASTUtil.findSingleTerm(parseResult.getAST());
    if (Sequence.fromIterable(ASTNode.getChildren(headRoot, "item")).count() != 1) {
      return NO_ME_USER_DATA;
    }
    ASTNode item = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(headRoot, "item")).first();
    if (Sequence.fromIterable(ASTNode.getChildren(item, "categorized")).isEmpty()) {
      return NO_ME_USER_DATA;
    }
    ASTNode catTerm = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(item, "categorized")).first();
    if (((SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(catTerm, "head")).first()).type != CategoryType.SEARCH) {
      return NO_ME_USER_DATA;
    }
    if (Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(catTerm, "valueEnd"), "tail")).isNotEmpty()) {
      return NO_ME_USER_DATA;
    }
    CategoryParser.CategoryValueASTNode valueEnd = (CategoryParser.CategoryValueASTNode) Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(catTerm, "valueEnd"), "head")).first();
    // Negated values and ranges such as "a .. b" are rejected.
    if (!(valueEnd.pos) || Sequence.fromIterable(ASTNode.getChildren(ASTNode.getChildren(valueEnd, "rangeEnd"), "rightValue")).isNotEmpty()) {
      return NO_ME_USER_DATA;
    }
    CategoryParser.CategoryFieldASTNode catField = (CategoryParser.CategoryFieldASTNode) Sequence.fromIterable(ASTNode.getChildren(valueEnd, "leftValue")).first();
    // More than one value, as in a list of users, cannot be reduced to a single condition.
    if (ListSequence.fromList(catField.fieldValues).count() > 1) {
      return NO_ME_USER_DATA;
    }
    IFieldValue fieldValue = (IFieldValue) ListSequence.fromList(catField.fieldValues).first();
    if (!(fieldValue instanceof MyFieldValue)) {
      return NO_ME_USER_DATA;
    }
    BaseField baseField = catField.field;
    if (PredefinedField.BY.equals(baseField)) {
      return new MeUserAnalyzer.SingleMeUserData(AssociationSemantics.getToOne(issue, "reporter"));
    } else if (PredefinedField.UPDATED_BY.equals(baseField)) {
      return new MeUserAnalyzer.SingleMeUserData(AssociationSemantics.getToOne(issue, "updatedBy"));
    } else if (PredefinedField.COMMENTED_BY.equals(baseField)) {
      // selectDistinct on "author" lists a user who commented several times only once.
      return new MeUserAnalyzer.MultiMeUserData(QueryOperations.selectDistinct(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue), "author"));
    } else if (PredefinedField.VOTED_BY.equals(baseField)) {
      return new MeUserAnalyzer.MultiMeUserData(AssociationSemantics.getToMany(issue, "voters"));
    } else if (baseField instanceof ParserUserField) {
      ParserUserField pUserField = ((ParserUserField) baseField);
      Object value = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(pUserField.getCustomFieldPrototype(), "CustomFieldPrototype")).getValue(issue, pUserField.getCustomFieldPrototype());
      // A multi-value custom field's value is used as an Iterable of users; a single-value one is
      // cast to User.
      return (pUserField.isMultivalue() ? new MeUserAnalyzer.MultiMeUserData((Iterable<Entity>) value) : new MeUserAnalyzer.SingleMeUserData(DnqUtils.cast(value, "User")));
    } else {
      return NO_ME_USER_DATA;
    }
  }

  /**
   * Keeps only rules whose "owner" link equals the one user, applied as a WatchRule query filter.
   */
  public static class SingleMeUserData extends MeUserAnalyzer {
    private final Entity user;

    private SingleMeUserData(Entity user) {
      this.user = user;
    }

    @Override
    public Iterable<Entity> filterWatchRules(Iterable<Entity> allRules) {
      return QueryOperations.query(allRules, "WatchRule", new LinkEqual("owner", user));
    }

    public Entity getUser() {
      return user;
    }
  }

  public static class MultiMeUserData extends MeUserAnalyzer {
    private final Set<Entity> users;

    /**
     * Collects the users into a new HashSet, so filterWatchRules tests membership by entity
     * equality.
     */
    private MultiMeUserData(Iterable<Entity> users) {
      this.users = SetSequence.fromSetWithValues(new HashSet<Entity>(), users);
    }

    @Override
    public Iterable<Entity> filterWatchRules(Iterable<Entity> allRules) {
      // Lazy filter that keeps rules whose owner is among the collected users.
      return (Iterable<Entity>) Sequence.<Entity>fromIterable(allRules).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity rule) {
          return QueryOperations.contains(users, AssociationSemantics.getToOne(rule, "owner"));
        }
      });
    }

    public Set<Entity> getUsers() {
      return users;
    }
  }

  public static class NoMeUserData extends MeUserAnalyzer {
    private NoMeUserData() {
    }

    @Override
    public Iterable<Entity> filterWatchRules(Iterable<Entity> allRules) {
      // No usable condition was found, so every rule passes.
      return allRules;
    }
  }
}
