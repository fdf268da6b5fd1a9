/*
 * JAXB-mapped type with no fields. Its append always yields "{}", and its appendFields adds
 * nothing.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "accessViewDataSource")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessViewDataSourceJSON {

  public AccessViewDataSourceJSON() {
  }

  @Override
  public String toString() {
    return append(new StringBuilder()).toString();
  }

  @NotNull
  public StringBuilder append(@NotNull final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }

  /**
   * Hands first back unchanged, so a subclass that adds fields after calling this still knows
   * whether its first field needs a comma.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    return first;
  }
}
