/*
 * Root products element; UpdateRest.getProducts decodes the update service's response into it.
 */
package jetbrains.youtrack.checkUpdate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ListSequence;

@XmlRootElement(name = "products")
@XmlType(name = "Products")
public class Products {
  /**
   * Starts empty, so a response without product elements makes getProduct return null.
   */
  @XmlElement(name = "product")
  private List<Product> product = ListSequence.fromListWithValues(new ArrayList<Product>(), evalProduct());

  public Products() {
  }

  public List<Product> getProduct() {
    return this.product;
  }

  private List<Product> evalProduct() {
    return ListSequence.fromList(new ArrayList<Product>());
  }
}
