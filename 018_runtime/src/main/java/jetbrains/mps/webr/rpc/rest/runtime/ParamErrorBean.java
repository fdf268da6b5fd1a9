/*
 * JAXB body for a failed request parameter: an error root element holding a param element with the
 * parameter name and a cause element with the exception message.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.ParamException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "error")
public class ParamErrorBean {

  @XmlElement
  private ParamBean param;

  @XmlElement(name = "cause")
  private String message;

  public ParamErrorBean() {
  }

  public ParamErrorBean(ParamException e) {
    param = new ParamBean(e.getParameterName());
    message = e.getMessage();
  }
}
