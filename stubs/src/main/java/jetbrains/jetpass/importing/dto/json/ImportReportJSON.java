// Stand-in for the sign-in server's client library: bulk import of users and groups
package jetbrains.jetpass.importing.dto.json;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "importReport")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportReportJSON {
  @XmlElement(name = "items")
  private List<ItemJSON> items;

  public ImportReportJSON() {
  }

  @Nullable
  public Iterable<ItemJSON> getItems() {
    return this.items;
  }

  @XmlTransient
  public void setItems(@Nullable final Iterable<ItemJSON> items) {
    this.items = new ArrayList<ItemJSON>();
    if (items != null) {
      for (ItemJSON it : items) {
        this.items.add(it);
      }
    }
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

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.items != null) {
      builder.append(first ? "" : ", ").append("\"items\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.items.size(); i++) {
        this.items.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
