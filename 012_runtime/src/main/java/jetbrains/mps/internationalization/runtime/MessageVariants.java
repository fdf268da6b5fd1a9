/*
 * Holds every translation of one message id: an optional default text, texts per plural form
 * indexed by the locale's plural rule, and texts for exact numeric values. A lookup takes the
 * first numeric parameter and tries an exact-value text, then the plural form chosen by the rule,
 * then the default. It either returns the substituted string or writes the text into a template
 * builder context. The add methods fill these three stores while properties are parsed, and
 * getMissingMessagesInLocale compares them with another instance to list the translations that
 * instance lacks.
 */
package jetbrains.mps.internationalization.runtime;

import com.google.gwt.i18n.client.PluralRule;

import java.util.Iterator;
import java.util.Locale;

import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import webr.framework.textBuilder.TBuilderContext;

public class MessageVariants {

  private Message defaultVariant;
  /**
   * Indexed by position in the locale's plural form list. It is sized on the first plural-form add
   * and holds null for forms that have no text.
   */
  private Message[] generalVariants;
  /**
   * Keyed by the exact numeric parameter value and created on the first exact-value add.
   */
  private LongHashMap<Message> concreteVariants;

  public String getMessage(PluralRule pluralRules, Object... params) {
    return getMessageGeneric(pluralRules, null, params);
  }

  public void getMessageForTemplateContent(PluralRule pluralRules, TBuilderContext builderContext, Object... params) {
    getMessageGeneric(pluralRules, builderContext, params);
  }

  public void getMessageForStatelessTemplateContent(PluralRule pluralRules, TemplateBuilderContext builderContext, Object... params) {
    getMessageGeneric(pluralRules, builderContext, params);
  }

  /**
   * The three public getters differ only in the context passed here. A null context returns the
   * substituted string; otherwise the text goes into the context and an empty string comes back.
   * Returns null when no store yields a message.
   */
  private String getMessageGeneric(PluralRule pluralRules, Object builderContext, Object... params) {
    Long value;

    // When no parameter is a Number the value is 0, so an exact-value text for 0 can still match.
    value = getPluralValue(params);
    if (concreteVariants != null) {
      Message message = concreteVariants.get(value);
      if (message != null) {
        return returnMessage(builderContext, message, params);
      }
    }

    if (value != null && generalVariants != null) {
      // select maps the value to a plural form index; if the rule maps 5 to index 1,
      // generalVariants[1] is used.
      int cardinality = pluralRules.select(value.intValue());
      Message message = generalVariants[cardinality];
      if (message != null) {
        return returnMessage(builderContext, message, params);
      }
    }

    Message message = defaultVariant;
    if (message != null) {
      return returnMessage(builderContext, message, params);
    }

    return null;

  }

  /**
   * Uses only the first Number among params, truncated by longValue, so 2.7 becomes 2.
   */
  private Long getPluralValue(Object... params) {
    long value = 0;

    for (Object o : params) {
      if (o instanceof Number) {
        value = ((Number) o).longValue();
        break;
      }
    }
    return value;
  }

  private String returnMessage(Object builderContext, Message message, Object... params) {
    if (builderContext == null) {
      return message.substituteParams(params);
    } else if (builderContext instanceof TBuilderContext) {
      message.substituteParamsForTemplateContent((TBuilderContext) builderContext, params);
      return "";
    } else {
      // builderContext is a TemplateBuilderContext
      message.substituteParamsForStatelessTemplateContent((TemplateBuilderContext) builderContext, params);
      return "";
    }
  }

  /**
   * Returns false without replacing when a default already exists, so the caller can report a
   * duplicate.
   */
  public boolean add(String defaultValue) {
    if (defaultVariant != null)
      return false;

    this.defaultVariant = new Message(defaultValue);
    return true;
  }

  /**
   * size is used only on the first call, when the array is created. Later calls assume the same
   * length, and a cardinality outside it throws ArrayIndexOutOfBoundsException.
   */
  public boolean add(final int cardinality, String value, int size) {
    if (generalVariants == null) {
      generalVariants = new Message[size];
    }

    if (generalVariants[cardinality] != null)
      return false;

    generalVariants[cardinality] = new Message(value);
    return true;
  }

  /**
   * Keeps the first text for a value; a second add with the same parameter returns false.
   */
  public boolean add(final long parameter, String value) {
    if (concreteVariants == null) {
      concreteVariants = new LongHashMap<Message>();
    }

    if (concreteVariants.containsKey(parameter))
      return false;

    concreteVariants.put(parameter, new Message(value));
    return true;
  }

  /**
   * Lazily yields the names of translations present here but absent in variants, in the key syntax
   * the parser reads: id for the default, id[form] for plural forms named by locale, and id[\=n]
   * for exact values. A null variants counts as lacking everything.
   */
  public Iterable<String> getMissingMessagesInLocale(final String id, final MessageVariants variants, final Locale locale) {
    return Sequence.fromClosure(new ISequenceClosure<String>() {
      public Iterable<String> iterable() {
        return new Iterable<String>() {
          public Iterator<String> iterator() {
            return new YieldingIterator<String>() {
              // 0: default variant, 1: start of plural forms, 2: plural forms,
              // 3: start of concrete values, 4: concrete values, other: done
              private int state = 0;
              private PluralRule.PluralForm[] pluralForms;
              private int i;
              private Iterator<Long> cardIterator;

              // Each call resumes from state and loops until it yields one name (true) or reaches
              // the done state (false). continue moves between states without yielding.
              protected boolean moveToNext() {
                while (true) {
                  switch (state) {
                    case 0:
                      state = 1;
                      if (defaultVariant != null && defaultVariantOf(variants) == null) {
                        this.yield(id);
                        return true;
                      }
                      continue;
                    case 1:
                      if (generalVariants != null) {
                        // Form names and count come from the rule for locale, the other side's
                        // locale.
                        pluralForms = LocaleUtil.getPluralRules(locale).pluralForms();
                        i = 0;
                        state = 2;
                      } else {
                        state = 3;
                      }
                      continue;
                    case 2:
                      if (i >= pluralForms.length) {
                        state = 3;
                        continue;
                      }
                      int current = i++;
                      if (generalVariantsOf(variants) == null || variants.generalVariants[current] == null) {
                        // Form 0 is reported only when this object has a text for it. Other forms
                        // are reported whenever the other side lacks them, even if this object
                        // lacks them too.
                        if (current != 0 || generalVariants[0] != null) {
                          this.yield(id + "[" + pluralForms[current].getName() + "]");
                          return true;
                        }
                      }
                      continue;
                    case 3:
                      if (concreteVariants == null) {
                        state = 5;
                        continue;
                      }
                      cardIterator = concreteVariants.keySet().iterator();
                      state = 4;
                      continue;
                    case 4:
                      if (!cardIterator.hasNext()) {
                        state = 5;
                        continue;
                      }
                      Long card = cardIterator.next();
                      if (concreteVariantsOf(variants) == null || variants.concreteVariants.get(card) == null) {
                        // The Java literal produces id[\=n], for example items[\=1] for value 1.
                        this.yield(id + "[\\=" + card + "]");
                        return true;
                      }
                      continue;
                    default:
                      return false;
                  }
                }
              }
            };
          }
        };
      }
    });
  }

  /**
   * Null-safe field read, so a missing counterpart behaves like one with empty stores.
   */
  private static Message defaultVariantOf(MessageVariants checkedDotOperand) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.defaultVariant;
    }
    return null;
  }

  private static Message[] generalVariantsOf(MessageVariants checkedDotOperand) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.generalVariants;
    }
    return null;
  }

  private static LongHashMap<Message> concreteVariantsOf(MessageVariants checkedDotOperand) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.concreteVariants;
    }
    return null;
  }
}
