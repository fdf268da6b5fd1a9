/*
 * Parses saved-query texts with the program's parser bean and checks which kind of result
 * MeUserAnalyzer.getMeData derives from each parse. start() brings the server up and initialises
 * the prefix-tree bean before any query is parsed. The three checks run together inside one
 * _Txn.run block.
 */
package jetbrains.charisma.service;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Watch rules of a saved query narrow to the users "me" stands for on the issue only when the whole
 * query, as the program's parser reads it, is one "field: me" term. Without a licence no user or
 * issue exists, so the issue here is none (its reporter is none).
 */
public class MeUserAnalyzerTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  private static MeUserAnalyzer meData(String query) {
    // The parse result is handed straight to getMeData, with null as the issue.
    ParseResult result = ((Parser) ServiceLocator.getBean("parser")).parse(null, query, new Context());
    return MeUserAnalyzer.getMeData(result, null);
  }

  @Test
  public void onlyASingleMeTermNarrowsTheRules() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // One "by: me" term is the only query that yields SingleMeUserData.
        Assert.assertTrue(meData("by: me") instanceof MeUserAnalyzer.SingleMeUserData);
        // Two me terms joined by "or", or a me term followed by free text, both yield
        // NoMeUserData.
        Assert.assertTrue(meData("by: me or by: me") instanceof MeUserAnalyzer.NoMeUserData);
        Assert.assertTrue(meData("by: me crash") instanceof MeUserAnalyzer.NoMeUserData);
      }
    });
  }
}
