/*
 * Component in a template tree with named widgets, named children and a path.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public interface ITemplateComponent extends IComponent {
  Widget getWidget(String name);

  ITemplateComponent getChild(String name);

  String getTemplatePath();
}
