/*
 * Renders one table row of an entity browser page for a single entity type, whose name arrives in
 * the "entityType" template parameter. When the component is entered, onEnter fetches every entity
 * of that type from the persistent entity store into the "entities" template variable.
 * renderTemplate then writes the row. A nested table of ids, versions, properties and links is
 * filled in only when the parent root component lists the type in its "loadedTypes" set; otherwise
 * the row is left empty. Each linked entity is rendered as an anchor that carries the source
 * entity, link name, target entity and target type as parameters for the "go" action.
 */
package jetbrains.charisma.smartui.entityBrowser;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStore;

import java.util.Map;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class Entities_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent component is supplied;
   * the one left out is passed to the base class as null.
   */
  public Entities_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Entities_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Entities_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Entities_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors have no template name, so the component is created under the fixed name
   * "Entities".
   */
  public Entities_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Entities", templateParameters);
  }

  public Entities_HtmlTemplateComponent() {
    super(null, null, "Entities");
  }

  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Nothing needs preparing before rendering, because the entity list is already gathered in
   * onEnter.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Must run before renderTemplate, which iterates the "entities" variable stored here.
   */
  @Override
  protected void onEnter() {
    Map<String, Object> templateVariables = this.getTemplateVariables();
    // The store is looked up by bean name from the service locator on each entry rather than being
    // held in a field.
    EntityStore persistentEntityStore = (EntityStore)ServiceLocator.getBean("persistentEntityStore");
    // Reads every entity of the requested type through the current thread's session and keeps the
    // result as the "entities" template variable.
    templateVariables.put("entities", persistentEntityStore.getThreadSession().getAll((String)this.getTemplateParameters().get("entityType")));
  }

  @Override
  protected void renderTemplate(Map<String, Object> root, TBuilderContext builderContext) {
    // The refresh element id is derived from the constant "entities" plus the entity type, so each
    // type's row can be addressed and refreshed on its own.
    String id = ParameterUtil.getParameterString("entities", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType"));
    this.setRefreshElementId(id);
    // If tryRenderHidden reports true, the method returns here and none of the row markup below is
    // written.
    if (this.tryRenderHidden(root, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<tr id=\"");
    // The visible row id is built from the same pair of values as the refresh id, keeping them
    // aligned for one type.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("entities", (String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType"))));
    builderContext.append("\" style=\"border-bottom: 1px solid #D4D5D6\">");
    builderContext.appendNewLine();
    // This indent increase is matched by the decrease after the conditional block, so the indent
    // balances whether or not the table is written.
    builderContext.increaseIndent();
    // The parent is cast to the root browser component, so this component must be nested directly
    // under it or the cast fails. For example, with entityType "Issue" and loadedTypes {"Issue"},
    // the full table is written; with loadedTypes {"User"}, only an empty tr element is produced.
    if ( SetSequence.fromSet(((Set)((EntityBrowser_RootHtmlTemplateComponent)((Entities_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getParentTemplateComponent()).getTemplateVariables().get("loadedTypes"))).contains((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("entityType")) ) {
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"2\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table border=\"1\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>Id</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>Version</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>Properties</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>Links</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      // Iterates the entity collection stored by onEnter, writing one row per entity that holds
      // id, version, a property table and a link table.
      for (final Entity e : (Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("entities")) {
        builderContext.appendIndent();
        builderContext.append("<tr id=\"");
        // Each entity row gets its own id derived from the prefix "er" and the entity itself.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("er", e)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html(e.getId().toString()));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The int version is boxed so it can go through the same HTML escaping as the other
        // values.
        builderContext.append(HtmlStringUtil.html(Integer.valueOf(e.getVersion())));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<table border=\"1\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // One inner row is written per property name, so an entity with no properties gets an
        // empty nested table.
        for (String pn : e.getPropertyNames()) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html(pn));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>[");
          // Any property whose name contains "password" in any letter case is masked. For example,
          // "UserPassword" lowercases to "userpassword", so it shows "<hidden>" instead of the
          // stored value. The square brackets mark where the value starts and ends.
          builderContext.append(HtmlStringUtil.html(pn.toLowerCase().contains("password")?"<hidden>":e.getProperty(pn)));
          builderContext.append("]</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<table border=\"1\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each link name gets a row whose second cell holds a nested table listing every entity
        // reached through that link.
        for (String ln : e.getLinkNames()) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html(ln));
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<table>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // One anchor row is written per target entity of link ln, so a link name with no targets
          // leaves its inner table empty.
          for (Entity le : e.getLinks(ln)) {
            builderContext.appendIndent();
            builderContext.append("<tr>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td><a");
            // The cn attribute holds the reference path of the "go" action that the anchor
            // invokes.
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("go"));
            builderContext.append("\"");
            // Parameters p0 to p3 carry the source entity, link name, target entity and target
            // type in that order. Each value is turned into a string by the type convert manager
            // and then HTML escaped.
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(e)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(ln)));
            builderContext.append("\"");
            builderContext.append(" p2=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(le)));
            builderContext.append("\"");
            builderContext.append(" p3=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(le.getType())));
            builderContext.append("\"");
            // Adds the component's template parameter attributes to the anchor, after p0 to p3 and
            // before the id.
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // The anchor id combines the full labeled input name of "go" with all four action
            // arguments. As a result, two links differing in any of those values get different
            // ids.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("go"),e,ln,le,le.getType())));
            builderContext.append("\"");
            // The href does nothing on its own, so any effect of a click comes only from the
            // action described by the attributes above.
            builderContext.append(" href=\"javascript:void(0)\">");
            // The link text is the target's type followed by its id, for example "User 12-3" for a
            // User entity.
            builderContext.append(HtmlStringUtil.html(le.getType()));
            builderContext.append(" ");
            builderContext.append(HtmlStringUtil.html(le.getId().toString()));
            builderContext.append("</a></td>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</table>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // Closes the outer row in both branches, undoing the indent added right after its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * The component has no input bindings, so population does nothing.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> root, PopulateParameters populateParameters) {
  }

  /**
   * Returns the component to use for a template name during rendering. Inside a parent, a child
   * left from the previous render under the same name is reused; otherwise a new child is made. At
   * top level, a fresh "Entities" component is always created.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result, currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null)   {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new Entities_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    }
    else {
      result = new Entities_HtmlTemplateComponent();
    }
    // The given parameters are set on the returned component on every path, so a reused child
    // never keeps its previous entity type.
    result.setTemplateParameters(templateParameters);
    return result;
  }
}
