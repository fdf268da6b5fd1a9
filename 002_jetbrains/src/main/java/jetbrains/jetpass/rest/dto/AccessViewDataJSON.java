/*
 * Holds one optional-valued access-view entry (id, text, details, a nested children holder and a
 * source holder) for JAXB and JSON binding. JAXB reads and writes the private fields directly, and
 * the setters only assign. toString, append and appendFields build a brace-wrapped text of "key":
 * value pairs for the non-null fields. For children and source, the text comes from those objects'
 * own append.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "accessViewData")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class AccessViewDataJSON {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "text")
  private String text;
  @XmlElement(name = "details")
  private String details;
  @XmlElement(name = "children")
  private AccessViewDataChildrenJSON children;
  @XmlElement(name = "source")
  private AccessViewDataSourceJSON source;
  
  @Nullable
  public String getId() {
    return this.id;
  }
  
  @Nullable
  public String getText() {
    return this.text;
  }
  
  @Nullable
  public String getDetails() {
    return this.details;
  }
  
  @Nullable
  public AccessViewDataChildrenJSON getChildren() {
    return this.children;
  }
  
  @Nullable
  public AccessViewDataSourceJSON getSource() {
    return this.source;
  }
  
  /**
   * XmlTransient keeps JAXB from mapping the setter as a property of its own; binding goes through
   * the annotated field.
   */
  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }
  
  @XmlTransient
  public void setText(@Nullable final String text) {
    this.text = text;
  }
  
  @XmlTransient
  public void setDetails(@Nullable final String details) {
    this.details = details;
  }
  
  @XmlTransient
  public void setChildren(@Nullable final AccessViewDataChildrenJSON children) {
    this.children = children;
  }
  
  @XmlTransient
  public void setSource(@Nullable final AccessViewDataSourceJSON source) {
    this.source = source;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb);
    return sb.toString();
  }
  
  /**
   * Returns the same builder it was given, so a parent object's appendFields can write this object
   * inline into one shared buffer.
   */
  public StringBuilder append(final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }
  
  /**
   * Writes each non-null field in declaration order and puts ", " before every entry except the
   * first. Values go in as they are, with no quotes or escaping. The returned flag tells a
   * subclass whether a separator is still needed. For id "a", text null and details "d" it writes
   * "id": a, "details": d and returns false. With every field null it writes nothing and returns
   * the incoming flag unchanged.
   */
  protected boolean appendFields(final StringBuilder builder, boolean first) {
    if (this.id != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("id");
      builder.append("\": ");
      builder.append(this.id);
    }
    if (this.text != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("text");
      builder.append("\": ");
      builder.append(this.text);
    }
    if (this.details != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("details");
      builder.append("\": ");
      builder.append(this.details);
    }
    if (this.children != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("children");
      builder.append("\": ");
      // The nested object writes its own braced text into the same builder, so no intermediate
      // string is built.
      this.children.append(builder);
    }
    if (this.source != null) {
      if (first) {
        first = false;
      } else {
        builder.append(", ");
      }
      builder.append('\"');
      builder.append("source");
      builder.append("\": ");
      this.source.append(builder);
    }
    return first;
  }
}
