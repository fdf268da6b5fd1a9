/*
 * Picks a principal search filter from the first word of the text, which acts as a category when
 * it is a prefix of users, roles, groups or projects.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.List;

import jetbrains.charisma.smartui.filter.AbstractFilter;

public class PrincipialSearchRequest {
  private static PrincipialSearchRequest instance = null;

  public PrincipialSearchRequest() {
  }

  public AbstractFilter parse(String text, List<ParseError> parseErrors) {
    if (text == null) {
      return new UserTextSearchFilter("");
    }
    int k = text.indexOf(" ");
    String s;
    // Without a space the whole text is the category word, and k is set so that substring(k+1)
    // gives an empty query; for example, "pro" gives a project search for everything. Empty text
    // matches users first.
    if (k == -1) {
      s = text;
      k = text.length() - 1;
    } else {
      s = text.substring(0, k);
    }

    if ("users".startsWith(s)) {
      return new UserTextSearchFilter(text.substring(k + 1));
    } else if ("roles".startsWith(s)) {
      return new RoleTextSearchFilter(text.substring(k + 1));
    } else if ("groups".startsWith(s)) {
      return new UserGroupTextSearchFilter(text.substring(k + 1));
    } else if ("projects".startsWith(s)) {
      return new ProjectTextSearchFilter(text.substring(k + 1));
    } else {
      // An unrecognized first word makes the whole text a user search.
      return new UserTextSearchFilter(text);
    }
  }

  public static PrincipialSearchRequest getInstance() {
    if (instance == null) {
      instance = new PrincipialSearchRequest();
    }
    return instance;
  }
}
