/*
 * Acts as the wiki processor entry point: incoming text has its carriage returns removed by clean
 * and is then handed either to IssueLinkProcessorMarkup for rendering or to
 * IssueLinkProcessorRemoveMarkup for stripping markup. getHelp builds a cached list of help
 * entries once and returns that same list on every later call. Each entry pairs a supplier of a
 * localized caption with a supplier of sample markup. Building the list only creates these
 * supplier objects, so localization, permission queries and metadata lookups run only when a
 * supplier is invoked, in the context of whoever invokes it. Instances come from getInstance,
 * because the constructor is private.
 */
package jetbrains.charisma.wiki;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.WikiBlockHelp;
import jetbrains.mps.webr.wiki.processor.runtime.WikiProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinkProcessor implements WikiProcessor {
  /**
   * Help entries shared by every caller; getHelp fills the list once.
   */
  private static List<WikiBlockHelp> HELP;
  /**
   * Guards the one-time build in getHelp; it becomes true only after the last entry has been
   * added.
   */
  private static boolean HELP_READY;
  /**
   * Singleton created lazily by getInstance.
   */
  private static IssueLinkProcessor INSTANCE;

  private IssueLinkProcessor() {
  }

  /**
   * Removes every '\r' in two passes. The first pass counts the characters to keep so the array is
   * sized exactly, and the second copies them. For "a\r\nb" the count is 3 and the result is
   * "a\nb". Null returns null, and an empty string gives an empty string.
   */
  public String clean(String arg) {
    if (arg == null) {
      return null;
    }
    int s = 0;
    for (int i = 0; i < arg.length(); i++) {
      s += (arg.charAt(i) == '\r' ? 0 : 1);
    }
    char[] ar = new char[s];
    s = 0;
    for (int i = 0; i < arg.length(); i++) {
      if (arg.charAt(i) != '\r') {
        ar[s++] = arg.charAt(i);
      }
    }
    return new String(ar);
  }

  public IWikiProcessor createProcessor(String s) {
    // Cleaned first, so the markup parser sees only '\n' line ends; the rendered output is wrapped
    // in a div.
    IssueLinkProcessorMarkup result = IssueLinkProcessorMarkup.create(clean(s));
    result.setWrapWithDiv(true);
    return result;
  }

  public IWikiProcessor createRemoveMarkupProcessor(String s) {
    // Same cleaning, but the returned processor removes markup rather than rendering it, and no
    // div wrapping is requested.
    IssueLinkProcessorRemoveMarkup result = IssueLinkProcessorRemoveMarkup.create(clean(s));
    return result;
  }

  public List<WikiBlockHelp> getHelp() {
    // The unlocked check skips synchronization once the list exists. The check repeated inside the
    // lock keeps two threads that both passed the first check from building the list twice. The
    // lock is this instance.
    if (!HELP_READY) {
      synchronized (this) {
        if (!HELP_READY) {
          // Each addElement below appends one entry in display order. Its first supplier yields
          // the caption, its second yields the sample, and true is passed as the third
          // WikiBlockHelp argument.
          HELP = ListSequence.fromList(new ArrayList<WikiBlockHelp>());
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Link_to_issue_");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The sample is the id of the first issue the current user may see: all issues are
              // filtered by applyPermissions for the resident user and the first one is taken.
              // That query is built twice, once to obtain the Issue wrapper and once as the entity
              // passed to getId.
              return IssueLinkProcessor.concat(((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())), "Issue")).getId(QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident()))));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Link_to_issue_attachment");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // With a single argument concat returns it unchanged, because newlines go only
              // between arguments.
              return IssueLinkProcessor.concat("[file:attachment.png]");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Draw_picture");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Takes the logo URL from the application metadata bean and keeps the part after the
              // last '/', then wraps it in '!'. For example, "/static/img/logo.png" becomes
              // "logo.png" and the sample is "!logo.png!". When the URL has no '/', lastIndexOf
              // gives -1, so the whole URL is kept.
              return IssueLinkProcessor.concat("!" + ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData")).substring(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData")).lastIndexOf('/') + 1) + "!");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.User_login");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("@root");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLink.Link_to_issue");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Same issue-id sample as the first entry, under a different caption key.
              return IssueLinkProcessor.concat(((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident())), "Issue")).getId(QueryOperations.getFirst(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), CurrentUserResidence.getResident()))));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.You_can_color_your_text_use_keyword_or_#RRGGBB");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Two colored spans, one colored by keyword and one by #RRGGBB code, joined by a
              // localized connecting word.
              return IssueLinkProcessor.concat("{color:green}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.green") + "{color} " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.and") + " {color:#E6E6FA}" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TextColorer.another_color") + "{color}");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The header level is also passed to the localized message. The sample wraps its
              // text in that many '=' marks and ends with "\r\n"; level 4 uses "====", and the
              // entries below step down to one mark.
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header", 4);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("====" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_4_header_sample", 4) + "====\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header", 3);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("===" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_3_header_sample", 3) + "===\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header", 2);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("==" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_2_header_sample", 2) + "==\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header", 1);
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("=" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Level_1_header_sample", 1) + "=\r\n");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Five quote marks mean bold italic in the sample; the bold and italic entries below
              // use three and two.
              return IssueLinkProcessor.concat("'''''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_italic_sample") + "'''''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("'''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_sample") + "'''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("''" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Italic_sample") + "''");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Strike");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("--" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.deleted") + "--");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Line_break");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // Three arguments give a three-line sample, the first line, "-----" and the second
              // line, joined by '\n'.
              return IssueLinkProcessor.concat(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.first_line"), "-----", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.second_line"));
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Adds_text_on_mouseover");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              // The visible text and its mouseover text are separated by '|' inside a pair of "~~"
              // marks.
              return IssueLinkProcessor.concat("~~" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text") + "|" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Text_on_mouseover") + "~~");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("+" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Underline_sample") + "+");
            }
          }, true));
          ListSequence.fromList(HELP).addElement(new WikiBlockHelp(new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a");
            }
          }, new _FunctionTypes._return_P0_E0<String>() {
            public String invoke() {
              return IssueLinkProcessor.concat("*" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RichText.Bold_a_sample") + "*");
            }
          }, true));
          // Set only after every entry is in the list, so the unlocked check in later calls skips
          // the build.
          HELP_READY = true;
        }
      }
    }
    // The same list object is returned on every call, so all callers share it, and a change made
    // through one caller is seen by the others.
    return HELP;
  }

  /**
   * Creates the instance on the first call; later calls return that same object.
   */
  public static IssueLinkProcessor getInstance() {
    if (INSTANCE == null) {
      return INSTANCE = new IssueLinkProcessor();
    }
    return INSTANCE;
  }

  /**
   * Joins the strings with '\n' between them and none after the last, e.g. ("a", "b", "c") gives
   * "a\nb\nc"; no arguments give "".
   */
  private static String concat(final String... strings) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < strings.length; i++) {
      sb.append(strings[i]);
      if (i < strings.length - 1) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
