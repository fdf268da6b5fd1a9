/*
 * Factory for PrintIssueDetails_HtmlTemplateComponent: the no-argument create uses the component's
 * default template name, and the three-argument create passes parent, name and parameters straight
 * through.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PrintIssueDetails_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create(){
    return new PrintIssueDetails_HtmlTemplateComponent();
  }
@Override
public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params){
    return new PrintIssueDetails_HtmlTemplateComponent(parent, name, params);
  }
}
