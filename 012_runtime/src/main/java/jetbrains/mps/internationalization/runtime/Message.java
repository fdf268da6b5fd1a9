/*
 * Parses a message template once into literal text parts and the parameter indexes between them,
 * then fills the indexes from call arguments. Placeholders look like {0} or {?0}. parts always has
 * one more element than variables, so the output is part 0, then each value followed by the next
 * part. The three fill methods differ only in their target: a returned string, a TBuilderContext,
 * or a TemplateBuilderContext. Each first runs its arguments through reduceParams.
 */
package jetbrains.mps.internationalization.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.textBuilder.TBuilderContext;

public class Message {
  /**
   * Matches a brace, an optional question mark, one or more digits and a closing brace. The ? form
   * is parsed exactly like the plain one.
   */
  private static Pattern VARIABLE_PATTERN = Pattern.compile("\\{\\??\\d+\\}");
  protected static Log log = LogFactory.getLog(Message.class);

  private List<String> parts = ListSequence.fromList(new ArrayList<String>());
  private List<Integer> variables = ListSequence.fromList(new ArrayList<Integer>());

  public Message(String message) {
    Matcher matcher = VARIABLE_PATTERN.matcher(message);
    int cur = 0;
    while (matcher.find()) {
      int start = matcher.start();
      int end = matcher.end();

      // Adds the literal text between the previous match and this one, which may be empty. For
      // example, "{0}{1}" gives parts "", "", "" and variables 0, 1.
      ListSequence.fromList(parts).addElement(message.substring(cur, start));

      // Strips the braces. The digits are then parsed to an Integer, so "{?12}" gives index 12.
      String variable = message.substring(start + 1, end - 1);
      if (variable.charAt(0) == '?') {
        variable = variable.substring(1);
      }
      ListSequence.fromList(variables).addElement(new Integer(variable));

      cur = end;
    }
    // Adds the tail after the last placeholder, even when empty, which keeps parts one longer than
    // variables.
    ListSequence.fromList(parts).addElement(message.substring(cur));

    // unescape
    for (int i = 0; i < ListSequence.fromList(parts).count(); i++) {
      // Runs after splitting, so it changes only literal text, never the parsed indexes.
      ListSequence.fromList(parts).setElement(i, ListSequence.fromList(parts).getElement(i).replace("\\{", "{"));
    }
  }

  public String substituteParams(Object... params) {
    List<Object> reducedParams = reduceParams(params);
    TBuilderContext builderContext = null;
    int start = 0;
    // A TBuilderContext as the first reduced argument becomes the context for function arguments
    // and shifts every index by one. With (ctx, "a"), {0} reads "a".
    if (ListSequence.fromList(reducedParams).count() >= 1) {
      if (ListSequence.fromList(reducedParams).getElement(0) instanceof TBuilderContext) {
        builderContext = (TBuilderContext) ListSequence.fromList(reducedParams).getElement(0);
        start = 1;
      }
    }

    StringBuilder result = new StringBuilder(ListSequence.fromList(parts).getElement(0));
    for (int i = 0; i < ListSequence.fromList(variables).count(); i++) {
      // An index past the arguments is written back as {n} rather than failing. For example, "Hi
      // {1}" with one argument yields "Hi {1}", and {?1} also comes out as {1}.
      if (ListSequence.fromList(variables).getElement(i) + start < ListSequence.fromList(reducedParams).count()) {
        Object param = (Object) ListSequence.fromList(reducedParams).getElement(ListSequence.fromList(variables).getElement(i) + start);
        // A one-argument function is called with the context, which is null when none was passed,
        // and its result is appended.
        if (param instanceof _FunctionTypes._return_P1_E0) {
          result.append(((Object) ((_FunctionTypes._return_P1_E0) param).invoke(builderContext)));
        } else {
          result.append(param);
        }
      } else {
        result.append("{" + ListSequence.fromList(variables).getElement(i) + "}");
      }
      result.append(ListSequence.fromList(parts).getElement(i + 1));
    }
    return result.toString();
  }

  public void substituteParamsForTemplateContent(TBuilderContext builderContext, Object... params) {
    List<Object> reducedParams = reduceParams(params);

    builderContext.append(ListSequence.fromList(parts).getElement(0));
    for (int i = 0; i < ListSequence.fromList(variables).count(); i++) {
      // Indexes are not shifted here, because the context arrives as its own parameter.
      if (ListSequence.fromList(variables).getElement(i) < ListSequence.fromList(reducedParams).count()) {
        Object param = (Object) ListSequence.fromList(reducedParams).getElement(ListSequence.fromList(variables).getElement(i));
        // Function arguments write into the context themselves, and the value returned by the
        // returning kind is dropped.
        if (param instanceof _FunctionTypes._void_P1_E0) {
          ((_FunctionTypes._void_P1_E0) param).invoke(builderContext);
        } else if (param instanceof _FunctionTypes._return_P1_E0) {
          ((_FunctionTypes._return_P1_E0) param).invoke(builderContext);
        } else {
          builderContext.append(param);
        }
      } else {
        builderContext.append("{" + ListSequence.fromList(variables).getElement(i) + "}");
        // Besides the {n} placeholder, a missing argument logs an error with an
        // IllegalArgumentException for the stack trace.
        if (log.isErrorEnabled()) {
          log.error("The l10n message requires at least " + (ListSequence.fromList(variables).getElement(i) + 1) + " parameters. " + "Seems like generation is broken.", new IllegalArgumentException("Not enough l10n message parameters"));
        }
      }
      builderContext.append(ListSequence.fromList(parts).getElement(i + 1));
    }
  }
  public void substituteParamsForStatelessTemplateContent(TemplateBuilderContext builderContext, Object... params) {
    List<Object> reducedParams = reduceParams(params);

    builderContext.append(ListSequence.fromList(parts).getElement(0));
    for (int i = 0; i < ListSequence.fromList(variables).count(); i++) {
      if (ListSequence.fromList(variables).getElement(i) < ListSequence.fromList(reducedParams).count()) {
        Object param = (Object) ListSequence.fromList(reducedParams).getElement(ListSequence.fromList(variables).getElement(i));
        if (param instanceof _FunctionTypes._void_P1_E0) {
          ((_FunctionTypes._void_P1_E0) param).invoke(builderContext);
        } else if (param instanceof _FunctionTypes._return_P1_E0) {
          ((_FunctionTypes._return_P1_E0) param).invoke(builderContext);
        } else if (param != null) {
          // Unlike the TBuilderContext variant, a null argument appends nothing here.
          builderContext.append(param.toString());
        }
      } else {
        builderContext.append("{" + ListSequence.fromList(variables).getElement(i) + "}");
        if (log.isErrorEnabled()) {
          log.error("The l10n message requires at least " + (ListSequence.fromList(variables).getElement(i) + 1) + " parameters. " + "Seems like generation is broken.", new IllegalArgumentException("Not enough l10n message parameters"));
        }
      }
      builderContext.append(ListSequence.fromList(parts).getElement(i + 1));
    }
  }

  /**
   * A Boolean consumes the argument after it. True keeps that argument and false puts an empty
   * string in its place, so the pair counts as one index. For example, ("a", false, "b", "c")
   * reduces to ["a", "", "c"].
   */
  private List<Object> reduceParams(Object... params) {
    List<Object> reducedParamsList = ListSequence.fromList(new ArrayList<Object>());
    for (int i = 0; i < params.length; i++) {
      if (params[i] instanceof Boolean) {
        if ((Boolean) params[i]) {
          ListSequence.fromList(reducedParamsList).addElement(params[i + 1]);
        } else {
          ListSequence.fromList(reducedParamsList).addElement("");
        }
        i++;
      } else {
        ListSequence.fromList(reducedParamsList).addElement(params[i]);
      }
    }
    return reducedParamsList;
  }
}
