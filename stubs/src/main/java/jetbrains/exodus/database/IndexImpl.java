// Stand-in for the entity store library: a unique key (bean).
package jetbrains.exodus.database;

import java.util.ArrayList;
import java.util.List;

public class IndexImpl implements Index {
  private String ownerEnityType;
  private List<IndexField> fields = new ArrayList<IndexField>();

  public String getOwnerEnityType() {
    return ownerEnityType;
  }

  public void setOwnerEnityType(String ownerEnityType) {
    this.ownerEnityType = ownerEnityType;
  }

  public List<IndexField> getFields() {
    return fields;
  }

  public void setFields(List<IndexField> fields) {
    this.fields = fields;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(ownerEnityType == null ? "" : ownerEnityType);
    sb.append('(');
    for (int i = 0; i < fields.size(); i++) {
      sb.append(i > 0 ? ", " : "").append(fields.get(i).getName());
    }
    return sb.append(')').toString();
  }
}
