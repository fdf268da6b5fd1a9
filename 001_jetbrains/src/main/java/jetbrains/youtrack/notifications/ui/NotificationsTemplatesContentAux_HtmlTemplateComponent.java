/*
 * Renders the auxiliary notification template table: a wrapper div with a title, a header row, and
 * one child row component per auxiliary template descriptor, ordered by file name. Before each
 * render, a handler resets the odd/even toggle and collects the freemarker ids of the project's
 * stored templates into a set; both are handed to every row through its parameters. The optional
 * "p" parameter switches between the global view and the project view, which adds a customization
 * column. The component tree is built by a loop that mirrors the render loop, so children are
 * created, reused and named the same way in both.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.AuxiliaryTemplateDescriptorList;
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose output and child tree depend on the "p" template parameter and on the
 * descriptor list fetched from the "auxiliaryTemplateDescriptors" bean.
 */
public class NotificationsTemplatesContentAux_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Row parity shared by all row children; it is flipped each time a closure returned by isOdd()
   * is invoked, so it reflects the last invocation.
   */
  private boolean odd;
  /**
   * Freemarker ids of the templates stored for the project; empty when no project is given. It is
   * recomputed before each render and the same set is put into every row's parameters.
   */
  private Set<String> customized;
  /**
   * Each constructor forwards to TemplateComponent, passing null for a missing controller or
   * parent; the two variants without a name use "NotificationsTemplatesContentAux".
   */
  public NotificationsTemplatesContentAux_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationsTemplatesContentAux_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NotificationsTemplatesContentAux_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NotificationsTemplatesContentAux_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationsTemplatesContentAux_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationsTemplatesContentAux", templateParameters);
  }
  public NotificationsTemplatesContentAux_HtmlTemplateComponent() {
    super(null, null, "NotificationsTemplatesContentAux");
  }
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Starting at false means the first invocation of an isOdd() closure after this reset
        // returns true, the second false, and so on.
        NotificationsTemplatesContentAux_HtmlTemplateComponent.this.odd = false;
        // With no project the set is empty; otherwise it holds the freemarkerId of each template
        // stored for that project, with repeated ids collapsed by the HashSet. For example, three
        // stored templates with ids "a", "b" and "a" give {"a", "b"}.
        NotificationsTemplatesContentAux_HtmlTemplateComponent.this.customized = EntityOperations.equals((Entity)NotificationsTemplatesContentAux_HtmlTemplateComponent.this.getTemplateParameters().get("p"), null) ? SetSequence.fromSet(new HashSet<String>()) : SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(ProjectNotificationTemplateImpl.getForProject((Entity)NotificationsTemplatesContentAux_HtmlTemplateComponent.this.getTemplateParameters().get("p")))
          .select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String)PrimitiveAssociationSemantics.get(it, "freemarkerId", String.class, null);
            }
          })
        );
      }
    };
  }
  /**
   * Initial value only; the before-render handler overwrites it with false.
   */
  protected void initTemplateProperties() {
    this.odd = true;
  }
  /**
   * Writes the markup straight into builderContext; each increaseIndent after an opening tag is
   * paired with a decreaseIndent before its closing tag, and that pairing keeps the indentation
   * balanced.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from this component's labeled input name and is registered as the
    // refresh element id before anything is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("auxTemplates")});
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the table markup below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("auxTemplates"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("auxTemplates")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // The title class, like the extra header column below, depends only on whether "p" is null:
    // the global view gets the section style, a project view the group style.
    if (EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
      builderContext.append("notification__section__title");
    } else {
      builderContext.append("notification__group__title");
    }
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Template_components", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" class=\"table\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(" class=\"template-table-first-column\"");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Component_id_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span");
        builderContext.append(" class=\"table__count\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.auxiliary_{0}_total", builderContext, new Object[]{ListSequence.fromList(((AuxiliaryTemplateDescriptorList)ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()).count()});
        builderContext.append("</span>");
      }
    }});
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th");
    builderContext.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NotificationTemplates.Description", builderContext, new Object[0]);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    // Only the project view gets the customization column, the same view in which rows receive a
    // non-null "p".
    if (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null))) {
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(" class=\"template-table-first-column\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.Customization", new Object[0])));
      builderContext.append("</th>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // Descriptors are sorted ascending by file name, so the row order does not depend on the
    // list's order; doBuildComponentTree uses the same sort, so both passes see the same children
    // in the same order.
    for (AuxiliaryTemplateDescriptor auxTemplate : ListSequence.fromList(((AuxiliaryTemplateDescriptorList)ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()).sort(new ISelector<AuxiliaryTemplateDescriptor, Comparable<?>>() {
      public Comparable<?> select(AuxiliaryTemplateDescriptor it) {
        return it.getFileName();
      }
    }, true)) {
      builderContext.appendIndent();
      // A fresh parameter map per row: "p" and the "customized" set are shared by all rows, while
      // "template" is this row's descriptor.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("customized", customized);
      // isOdd() returns a closure rather than a Boolean, so the row's parity is decided only when
      // that closure is invoked, and every such closure flips the same odd field.
      childTemplateParameters.put("isOdd", ((NotificationsTemplatesContentAux_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
      childTemplateParameters.put("template", auxTemplate);
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Child names combine "row" with the descriptor's file name, so each descriptor gets its
        // own child name and a child from an earlier tree can be looked up again.
        String childTemplateName = ParameterUtil.getParameterString("row", new Object[]{auxTemplate.getFileName()});
        // A reused old child keeps its instance; only its parameters are replaced with the ones
        // built for this render.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NotificationRowAux_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component there is nothing to look up or attach to, so a detached row
        // is created with no controller, parent or name.
        childTemplateComponent = new NotificationRowAux_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Records the "row" reference name and this descriptor's file name as the child's call
      // parameter.
      childTemplateComponent.setRefName("row");
      childTemplateComponent.setCallParam(auxTemplate.getFileName());
      TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
      if (parentComponent != null) {
        // Registers the child under its template name on the current component, the same name
        // getOldChildTemplateComponent looks up.
        parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child writes its row markup into the same builderContext, between the header and the
      // closing table tag.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    // Closes the table, then the wrapper div, undoing the two remaining increaseIndent calls made
    // after their opening tags.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the child tree without writing markup, using the same sort, names and parameters as
   * renderTemplate, so the two passes agree on which row belongs to which descriptor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (AuxiliaryTemplateDescriptor auxTemplate : ListSequence.fromList(((AuxiliaryTemplateDescriptorList)ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()).sort(new ISelector<AuxiliaryTemplateDescriptor, Comparable<?>>() {
      public Comparable<?> select(AuxiliaryTemplateDescriptor it) {
        return it.getFileName();
      }
    }, true)) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("p", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"));
      childTemplateParameters.put("customized", customized);
      childTemplateParameters.put("isOdd", ((NotificationsTemplatesContentAux_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd());
      childTemplateParameters.put("template", auxTemplate);
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("row", new Object[]{auxTemplate.getFileName()});
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NotificationRowAux_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // The child is attached through the current component here, and only when that component
        // exists.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, a detached row is built from the parameters alone.
        childTemplateComponent = new NotificationRowAux_HtmlTemplateComponent(childTemplateParameters);
      }
      // Lets each row build its own subtree in turn.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
  /**
   * Each call makes a new closure, but all of them toggle the shared odd field, so parity follows
   * the order in which the closures are invoked, not the order in which isOdd() was called.
   */
  private _FunctionTypes._return_P0_E0<? extends Boolean> isOdd() {
    return new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // Flip first, then return: with odd set to false by the before-render reset, successive
        // invocations yield true, false, true.
        NotificationsTemplatesContentAux_HtmlTemplateComponent.this.odd = !(NotificationsTemplatesContentAux_HtmlTemplateComponent.this.odd);
        return NotificationsTemplatesContentAux_HtmlTemplateComponent.this.odd;
      }
    };
  }
}
