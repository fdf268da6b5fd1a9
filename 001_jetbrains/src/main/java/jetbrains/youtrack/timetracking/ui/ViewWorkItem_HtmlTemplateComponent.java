/*
 * Renders one time-tracking work item as an HTML table row, taking the entity from the "item"
 * template parameter and an optional "onDelete" callback from "onDelete". Two child components are
 * built in a fixed order: WorkItemUserInfo, given the item's "author", then WorkItemContent under
 * the ref name "wic", given the item and the callback. doBuildComponentTree registers these
 * children without writing output, and renderTemplate repeats the same child setup while writing
 * markup. The table's id is also registered as the element to refresh, so the whole viewer can be
 * redrawn by that id.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Its parent template component and template name come from whichever constructor is used, and its
 * work item and callback come from the parameter map.
 */
public class ViewWorkItem_HtmlTemplateComponent extends TemplateComponent {


  public ViewWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewWorkItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewWorkItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Components made this way have no parent and no action controller, and the template name is
   * fixed to "ViewWorkItem".
   */
  public ViewWorkItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewWorkItem", templateParameters);
  }

  public ViewWorkItem_HtmlTemplateComponent() {
    super(null, null, "ViewWorkItem");
  }




  /**
   * Builds the child tree without producing any HTML, so that child components and their event
   * handlers exist before any request or render reaches them.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext _context) {
    Map<String, Object> newActiveChildParams0 = new StringHashMap<Object>();
    // Only the author is passed to the user-info child, read from the item's to-one "author"
    // association.
    newActiveChildParams0.put("author", AssociationSemantics.getToOne(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")), "author"));
    TemplateComponent currentTemplateComponent0 = _context.getCurrentTemplateComponent();
    TemplateComponent includedTemplateComponent0;
    // With no current component, the child is built on its own and is not attached to any parent.
    if (currentTemplateComponent0 != null) {
      String childTemplateName = "WorkItemUserInfo";
      includedTemplateComponent0 = _context.getOldChildTemplateComponent(childTemplateName);
      // If the context still holds a child from an earlier build under this name, that instance is
      // kept and only its parameters are replaced, so it is not recreated on every rebuild.
      if (includedTemplateComponent0 != null) {
        includedTemplateComponent0.setTemplateParameters(newActiveChildParams0);
      } else {
        includedTemplateComponent0 = new WorkItemUserInfo_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName, newActiveChildParams0);
      }
      // Children are registered under their template name, so the same name must be used both here
      // and in renderTemplate to reach the same instance.
      currentTemplateComponent0.addChildTemplateComponent(includedTemplateComponent0.getTemplateName(), includedTemplateComponent0);
    } else {
      includedTemplateComponent0 = new WorkItemUserInfo_HtmlTemplateComponent(newActiveChildParams0);
    }
    // Recursion continues into the child here, which is why its parameters must be set first.
    TemplateComponent.buildComponentTree(includedTemplateComponent0, _context);
    Map<String, Object> newActiveChildParams1 = new StringHashMap<Object>();
    newActiveChildParams1.put("item", ((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")));
    // The callback is passed through untouched and may be null; the content child checks for null
    // before calling it.
    newActiveChildParams1.put("onDelete", ((_FunctionTypes._void_P0_E0) _context.getCurrentTemplateComponent().getTemplateParameters().get("onDelete")));
    TemplateComponent currentTemplateComponent1 = _context.getCurrentTemplateComponent();
    TemplateComponent includedTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "wic";
      includedTemplateComponent1 = _context.getOldChildTemplateComponent(childTemplateName);
      if (includedTemplateComponent1 != null) {
        includedTemplateComponent1.setTemplateParameters(newActiveChildParams1);
      } else {
        includedTemplateComponent1 = new WorkItemContent_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, newActiveChildParams1);
      }
      currentTemplateComponent1.addChildTemplateComponent(includedTemplateComponent1.getTemplateName(), includedTemplateComponent1);
    } else {
      includedTemplateComponent1 = new WorkItemContent_HtmlTemplateComponent(newActiveChildParams1);
    }
    TemplateComponent.buildComponentTree(includedTemplateComponent1, _context);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext _context) {
    // The refresh id is derived from the "wiViewer" prefix and the item, so each work item gets
    // its own id, and it must match the id written on the table below.
    String id = ParameterUtil.getParameterString("wiViewer", ((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")));
    setRefreshElementId(id);
    // If the framework renders this component hidden, nothing else is written and the children are
    // not built for this pass.
    if (tryRenderHidden(rootMap, _context, id)) {
      return;
    }
    _context.appendIndent();
    _context.append("<table id=\"");
    _context.append(HtmlStringUtil.html(_context.checkId("wiViewer", (Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item"))));
    _context.append("\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<tr>");
    _context.appendNewLine();
    _context.increaseIndent();
    // Mirrors the child setup in doBuildComponentTree, but also sets a ref name and renders the
    // child into the context at this point in the output.
    Map<String, Object> newActiveChildParams0 = new StringHashMap<Object>();
    newActiveChildParams0.put("author", AssociationSemantics.getToOne(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")), "author"));
    TemplateComponent currentTemplateComponent0 = _context.getCurrentTemplateComponent();
    TemplateComponent includedTemplateComponent0;
    if (currentTemplateComponent0 != null) {
      String childTemplateName = "WorkItemUserInfo";
      includedTemplateComponent0 = _context.getOldChildTemplateComponent(childTemplateName);
      if (includedTemplateComponent0 == null) {
        includedTemplateComponent0 = new WorkItemUserInfo_HtmlTemplateComponent(currentTemplateComponent0, childTemplateName, newActiveChildParams0);
      } else {
        includedTemplateComponent0.setTemplateParameters(newActiveChildParams0);
      }
    } else {
      // When there is no current component, the no-argument constructor is used and the parameters
      // are set afterwards, which gives the same state as the map constructor.
      includedTemplateComponent0 = new WorkItemUserInfo_HtmlTemplateComponent();
      includedTemplateComponent0.setTemplateParameters(newActiveChildParams0);
    }
    // The ref name lets the framework address this child by "WorkItemUserInfo" in generated paths.
    includedTemplateComponent0.setRefName("WorkItemUserInfo");
    TemplateComponent parentTemplateComponent0 = _context.getCurrentTemplateComponent();
    if (parentTemplateComponent0 != null) {
      parentTemplateComponent0.addChildTemplateComponent(includedTemplateComponent0.getTemplateName(), includedTemplateComponent0);
    }
    // The first child's output is written inside the open <tr>, ahead of the content cells.
    TemplateComponent.buildTemplateComponent(includedTemplateComponent0, _context);
    Map<String, Object> newActiveChildParams1 = new StringHashMap<Object>();
    newActiveChildParams1.put("item", ((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")));
    newActiveChildParams1.put("onDelete", ((_FunctionTypes._void_P0_E0) _context.getCurrentTemplateComponent().getTemplateParameters().get("onDelete")));
    TemplateComponent currentTemplateComponent1 = _context.getCurrentTemplateComponent();
    TemplateComponent includedTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "wic";
      includedTemplateComponent1 = _context.getOldChildTemplateComponent(childTemplateName);
      if (includedTemplateComponent1 == null) {
        includedTemplateComponent1 = new WorkItemContent_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, newActiveChildParams1);
      } else {
        includedTemplateComponent1.setTemplateParameters(newActiveChildParams1);
      }
    } else {
      includedTemplateComponent1 = new WorkItemContent_HtmlTemplateComponent();
      includedTemplateComponent1.setTemplateParameters(newActiveChildParams1);
    }
    // "wic" is the name both of the child and of its reference, so any ref paths produced inside
    // the content child are rooted under it.
    includedTemplateComponent1.setRefName("wic");
    TemplateComponent parentTemplateComponent1 = _context.getCurrentTemplateComponent();
    if (parentTemplateComponent1 != null) {
      parentTemplateComponent1.addChildTemplateComponent(includedTemplateComponent1.getTemplateName(), includedTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(includedTemplateComponent1, _context);
    // Indentation is decreased once for each increase made after the <table> and <tr> tags were
    // opened, so the closing tags line up with their openers.
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</tr>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</table>");
    _context.appendNewLine();
  }

}
