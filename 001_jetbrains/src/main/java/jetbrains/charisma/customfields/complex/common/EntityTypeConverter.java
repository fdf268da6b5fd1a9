/*
 * Maps entities to and from fixed arrays of Comparable property values. Each array position is
 * described by a subclass-supplied pair of value class and property name. The actions built here
 * remove, create or change entities, and they render localized labels with the affected value
 * HTML-escaped in bold. It also turns entities into aligned "value = description" text and parses
 * such text back into property arrays, skipping lines that start with //. Subclasses supply the
 * field list, entity creation and the change label.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class EntityTypeConverter<T extends Entity> implements TypeConverter<T> {
  public EntityTypeConverter() {
  }

  public Comparable[] convertToPropertyArray(T object) {
    // One slot per declared field, filled in field order through get.
    Tuples._2<Class, String>[] fields = getFields();
    Comparable[] propertyArray = new Comparable[fields.length];
    for (int i = 0; i < fields.length; i++) {
      propertyArray[i] = get(object, i);
    }
    return propertyArray;
  }

  public int getPropertiesCount() {
    return getFields().length;
  }

  public Action getDeleteAction(final T target) {
    return new Action() {
      public void applyTo(Object object) {
        // The applyTo argument is ignored; the captured target is the entity removed.
        EntityOperations.remove(target);
      }

      public String getPresentation() {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EntityTypeConverter.Remove_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(getRemovePresentation(target)));
                builderContext.append("</span>");
              }
            }});
          }
        }, false);
      }
    };
  }

  public Action getAddAction(final Comparable[] propertyValues) {
    return new Action() {
      public void applyTo(Object object) {
        // Creates the entity, then copies each property by index. propertyValues needs at least
        // getFields().length entries, or an ArrayIndexOutOfBoundsException follows.
        T instance = create();
        for (int i = 0; i < getFields().length; i++) {
          set(instance, i, propertyValues[i]);
        }
      }

      public String getPresentation() {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EntityTypeConverter.Add_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<span class=\"bold\">");
                builderContext.append(HtmlStringUtil.html(getAddPresentation(propertyValues)));
                builderContext.append("</span>");
              }
            }});
          }
        }, false);
      }
    };
  }

  public Action getChangeAction(final T target, final int propertyIndex, final Comparable propertyValue) {
    return new Action() {
      public void applyTo(Object object) {
        set(target, propertyIndex, propertyValue);
      }

      public String getPresentation() {
        return getChangePresentation(target, propertyIndex, propertyValue);
      }
    };
  }

  /**
   * Each pair holds the value class at _0 and the property name at _1, as get and set read them. A
   * pair's position in this array is the property index used throughout.
   */
  protected abstract Tuples._2<Class, String>[] getFields();

  protected abstract T create();

  /**
   * The default labels use property 0. If that property is null, a NullPointerException is thrown.
   */
  protected String getRemovePresentation(T object) {
    return get(object, 0).toString();
  }

  protected String getAddPresentation(Comparable[] properties) {
    return properties[0].toString();
  }

  protected abstract String getChangePresentation(T target, int propertyIndex, Comparable propertyValue);

  protected Comparable get(T entity, int propertyIndex) {
    Tuples._2<Class, String>[] fields = getFields();
    return (Comparable) PrimitiveAssociationSemantics.get(entity, fields[propertyIndex]._1(), fields[propertyIndex]._0(), null);
  }

  protected void set(T entity, int propertyIndex, Comparable propertyValue) {
    Tuples._2<Class, String> field = getFields()[propertyIndex];
    PrimitiveAssociationSemantics.set(entity, field._1(), propertyValue, field._0());
  }

  protected String buildText(Iterable<T> list, int valueProperty, int descriptionProperty) {
    // The width starts at the length of "//value", which is 7. The placeholder line and short
    // values then share one column.
    int maxValueLength = "//value".length();
    for (T entity : Sequence.fromIterable(list)) {
      String value = (String) get(entity, valueProperty);

      // The value property is read as a String. A null value throws here.
      maxValueLength = Math.max(maxValueLength, value.length());
    }

    StringBuilder sb = new StringBuilder();
    boolean isEmpty = true;
    for (T entity : Sequence.fromIterable(list)) {
      String value = (String) get(entity, valueProperty);
      String description = (String) get(entity, descriptionProperty);
      appendLine(sb, value, description, maxValueLength);
      isEmpty = false;
    }
    // With no entities, a placeholder line shows the format. parseText skips it because it starts
    // with //.
    if (isEmpty) {
      appendLine(sb, "//value", "description", maxValueLength);
    }
    return sb.toString();
  }

  private void appendLine(StringBuilder sb, String value, String description, int valueLength) {
    sb.append(value);
    // Pads each value to the widest one. With a width of 7, "high" gets 3 spaces, so every "="
    // lines up.
    for (int i = value.length(); i < valueLength; i++) {
      sb.append(' ');
    }
    sb.append(" = ");
    if (description != null && description.length() > 0) {
      sb.append(description);
    }
    sb.append('\n');
  }

  protected List<Comparable[]> parseText(String text, int ordinalProperty, int valueProperty, int descriptionProperty) {
    List<Comparable[]> newFields = ListSequence.fromList(new ArrayList<Comparable[]>());
    if (text == null) {
      return newFields;
    }
    // Splitting on \n leaves any \r at line ends. The trims below remove it from the value and the
    // description.
    String[] lines = text.split("\n");
    int fieldsCount = getFields().length;
    int cnt = 0;
    for (String line : lines) {
      // Only lines that start with // on the untrimmed line are skipped. This includes the
      // placeholder that buildText writes.
      if (line.startsWith("//")) {
        continue;
      }
      String value;
      String description;
      // Splits at the first "=", so "a = b = c" gives value "a" and description "b = c". An empty
      // description becomes null.
      int pos = line.indexOf("=");
      if (pos >= 0) {
        value = trimNullable(line.substring(0, pos));
        description = StringUtils.trimToNull(line.substring(pos + 1));
      } else {
        value = line == null ? null : line.trim();
        description = null;
      }
      // Lines with no value, such as blank lines or "= text", add nothing and use no ordinal.
      if (value == null || value.length() == 0) {
        continue;
      }
      Comparable[] propertyValues = new Comparable[fieldsCount];
      // Ordinals count only the kept lines, starting at 0, so the text order becomes the entity
      // order. The other slots of the array stay null.
      propertyValues[ordinalProperty] = cnt;
      propertyValues[valueProperty] = value;
      propertyValues[descriptionProperty] = description;
      ListSequence.fromList(newFields).addElement(propertyValues);
      cnt++;
    }
    return newFields;
  }

  public static String trimNullable(String str) {
    return str == null ? null : str.trim();
  }

}
