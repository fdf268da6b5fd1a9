package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserFieldService;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.keyword.UsedValueUtil;
import jetbrains.charisma.smartui.parser.date.NamedDatePeriod;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search query language through the program's "parser" bean, behind the licence check: the
 * program's prefix trees are filled as its start does after that check. Without a licence no user
 * exists, so values that need a reader's permission (issue ids, custom field values) are not found
 * here, and "me" is none.
 */
public class SearchQueryTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  private static Parser parser() {
    return (Parser) ServiceLocator.getBean("parser");
  }

  /**
   * Issues created in January 2020 and January 2021, made in a session that is then aborted:
   * committing an issue runs the workflow listeners, which the start behind the licence check
   * leaves uninitialised.
   */
  private static void withIssues(_FunctionTypes._void_P2_E0<Entity, Entity> check) {
    TransientStoreSession session = DnqUtils.beginTransientSession("search");
    try {
      Entity of2020 = session.newEntity("Issue");
      PrimitiveAssociationSemantics.set(of2020, "created", 1579046400000L, Long.class);
      Entity of2021 = session.newEntity("Issue");
      PrimitiveAssociationSemantics.set(of2021, "created", 1610668800000L, Long.class);
      check.invoke(of2020, of2021);
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  private static List<Entity> issues(String query) {
    return issues(parser().parse(null, query, new Context()));
  }

  private static List<Entity> issues(ParseResult result) {
    return Sequence.fromIterable(new IssuesSearchRequestExecutor().filter(result.getAST(), new Context(), null)).toListSequence();
  }

  /**
   * No user is resident, so dates are read in the program's default time zone.
   */
  @Test
  public void queryBuildsTheIssueQuery() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        Assert.assertEquals(Arrays.asList(of2020), issues("created: 2020-01"));
        Assert.assertEquals(Arrays.asList(of2021), issues("created: -2020-01"));
        Assert.assertEquals(Arrays.asList(of2020), issues("created: 2019-12-01 .. 2020-02-01"));
        ParseResult sorted = parser().parse(null, "created: 2019-12 .. 2021-02 sort by: created desc", new Context());
        Assert.assertEquals(Arrays.asList(of2021, of2020), Sequence.fromIterable(SortPropertiesUtil.sort(issues(sorted), sorted.getAST(), new Context())).toListSequence());
        ParseResult text = parser().parse(null, "created: 2020-01 crash", new Context());
        Assert.assertEquals("[crash]", Sequence.fromIterable(text.getTextSearch(null)).toListSequence().toString());
      }
    });
  }

  @Test
  public void orAndAndParenthesesCombineTheTerms() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        Assert.assertEquals(2, issues("created: 2020-01 or created: 2021-01").size());
        Assert.assertEquals(Arrays.asList(of2021), issues("(created: 2020-01 or created: 2021-01) and created: -2020-01"));
      }
    });
  }

  @Test
  public void unknownValueIsAnErrorAndUnderlined() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        List<ParseError> errors = Sequence.fromIterable(parser().parse(null, "#Nonexistent", new Context()).getParseErrors(new Context(), null)).toListSequence();
        Assert.assertEquals(1, errors.size());
        Assert.assertEquals("Unknown value Nonexistent", errors.get(0).getMessage(null));
        boolean underlined = false;
        for (StyleRange range : parser().getStyleRanges(null, "#Nonexistent", new Context())) {
          underlined |= Parser.ERROR_CLASS.equals(range.getStyleClass()) && range.getStartOffset() == 1 && range.getLength() == 11;
        }
        Assert.assertTrue(underlined);
      }
    });
  }

  @Test
  public void suggestsValuesForTheWordAtTheCaret() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        List<String> options = new ArrayList<String>();
        for (SuggestItem item : parser().suggest(null, "#Unres", new Context(), 6, 10)) {
          options.add(item.getOption());
        }
        Assert.assertTrue(options.toString(), options.contains("Unresolved"));
      }
    });
  }

  /**
   * The values of "voted by" used by a set of issues: "none" for the issue without voters, then
   * each voter.
   */
  @Test
  public void votedByValuesAreTheVoters() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        Entity root = UserImpl.findUser("root");
        DirectedAssociationSemantics.createToMany(of2020, "voters", root);
        PrefixTrees trees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
        Assert.assertEquals(Arrays.asList(UserFieldService.findEmptyUserField(trees), UserFieldService.findUserField(trees, root)), Sequence.fromIterable(UsedValueUtil.selectUsedValues(PredefinedField.VOTED_BY, Arrays.asList(of2020, of2021), null)).toListSequence());
      }
    });
  }

  /**
   * "sunday" is the Sunday just before this week's Monday, a past day, not this week's Sunday.
   */
  @Test
  public void sundayIsTheSundayBeforeThisWeek() {
    withIssues(new _FunctionTypes._void_P2_E0<Entity, Entity>() {
      public void invoke(Entity of2020, Entity of2021) {
        PrimitiveAssociationSemantics.set(of2020, "created", NamedDatePeriod.LAST_WEEK.getTo() - 12 * 3600 * 1000L, Long.class);
        Assert.assertEquals(Arrays.asList(of2020), issues("created: sunday"));
      }
    });
  }
}
