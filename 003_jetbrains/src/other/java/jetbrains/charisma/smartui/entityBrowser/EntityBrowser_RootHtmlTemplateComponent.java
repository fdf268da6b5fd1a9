/*
 * Renders an admin panel that lists entity type names read from the "persistentEntityStore" bean,
 * with a red warning block for repeated names and a table whose body gets two child components per
 * type. onEnter must run first: it stores the raw type list, derives "duplicates" from it, then
 * replaces "entityTypes" with its distinct, sorted form and sets an empty "loadedTypes" set.
 * renderTemplate and doBuildComponentTree walk that list in the same way, reusing a child from the
 * previous pass when one exists under the same name ("c" or "e" plus the type) and otherwise
 * creating it. isOdd flips the shared "odd" template variable on each call, and its result is
 * handed to each header child as the "odd" parameter.
 */
package jetbrains.charisma.smartui.entityBrowser;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.EntityStore;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.HashSet;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EntityBrowser_RootHtmlTemplateComponent extends TemplateComponent {
  public EntityBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors differ only in whether an action controller or a parent component is given;
   * the ones without a template name use "EntityBrowser".
   */
  public EntityBrowser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EntityBrowser", templateParameters);
  }

  public EntityBrowser_RootHtmlTemplateComponent() {
    super(null, null, "EntityBrowser");
  }

  @Override
  protected void initEventHandlers() {
    // Lets a client event on the "methodCall_isOdd" path call isOdd, which also flips the flag
    // used for row parity.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        EntityBrowser_RootHtmlTemplateComponent.this.isOdd();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // isOdd reads this executor, so it must be set before isOdd runs; isOdd opens its own
    // transaction through it when the thread is not already in the executor's session.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Seeds the parity flag; isOdd negates before returning, so from this seed calls yield false,
    // true, false and so on, e.g. types A, B, C get false, true, false.
    getTemplateVariables().put("odd", true);
  }

  @Override
  protected void onEnter() {
    // Raw list from the current thread session; the next two lines read this value back, so they
    // depend on running in this order.
    getTemplateVariables().put("entityTypes", ((EntityStore) ServiceLocator.getBean("persistentEntityStore")).getThreadSession().getEntityTypes());
    // Takes the distinct values away from the full list and stores what remains; it has to run
    // before the next line overwrites "entityTypes" with the distinct list, or there would be no
    // repeats left to find.
    getTemplateVariables().put("duplicates", Sequence.fromIterable((Iterable) (getTemplateVariables().get("entityTypes"))).subtract(Sequence.fromIterable((Iterable) (getTemplateVariables().get("entityTypes"))).distinct()));
    // Deduplicates, then sorts with each name as its own sort key; the count in the header and
    // both child loops see this form.
    getTemplateVariables().put("entityTypes", Sequence.fromIterable((Iterable) (getTemplateVariables().get("entityTypes"))).distinct().sort(new ISelector<String, Comparable<?>>() {
      public Comparable<?> select(String it) {
        return it;
      }
    }, true));
    // Each entry resets "loadedTypes" to an empty set.
    getTemplateVariables().put("loadedTypes", SetSequence.fromSet(new HashSet<String>()));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The "id" parameter falls back to the labeled input name of "entityBrowser"; the same value
    // becomes the refresh element id and is passed to tryRenderHidden, and if that reports true
    // nothing else is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entityBrowser"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("entityBrowser"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("entityBrowser"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Entity Browser</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The warning paragraph appears only when onEnter found repeats; each repeated name is
    // HTML-escaped and followed by a line break.
    if (Sequence.fromIterable((Iterable) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicates"))).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<p style=\"color: red\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Duplicate entity types found: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<br/>");
      builderContext.appendNewLine();

      for (String d : (Iterable<String>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("duplicates")) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(d));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<col width=\"4*\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"1*\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Entity Type ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"light\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("(");
    // Counts the distinct, sorted list stored by onEnter, so repeated names are counted once.
    builderContext.append(HtmlStringUtil.html(Sequence.fromIterable((Iterable) (builderContext.getCurrentTemplateComponent().getTemplateVariables().get("entityTypes"))).count()));
    builderContext.append(" total)");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th class=\"align-center\"># of entities</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tbody id=\"");
    // This id must match the "entityBrowserBody" string passed to the JavaScript Control below;
    // changing one without the other would leave the control without its table body.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("entityBrowserBody")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // For every type, a header child ("c") is built before an entities child ("e"), so the rows of
    // each type come out in that order within the table body.
    for (String entityType : (Iterable<String>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("entityTypes")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("entityType", entityType);
      // Calls isOdd once per type, which flips the shared flag, so successive header children get
      // alternating values.
      childTemplateParameters.put("odd", ((EntityBrowser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        // The child name combines the prefix with the type, so on a later pass the child for the
        // same type is found again by name.
        String childTemplateName = ParameterUtil.getParameterString("c", entityType);
        // Reusing the previous child keeps its state across renders; only its parameters are
        // replaced.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new jetbrains.charisma.smartui.entityBrowser.ControlHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is built with the no-argument constructor and
        // gets its parameters afterwards.
        childTemplateComponent = new jetbrains.charisma.smartui.entityBrowser.ControlHeader_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // Ref name and call parameter together identify this child as the header for one type.
      childTemplateComponent.setRefName("c");
      childTemplateComponent.setCallParam(entityType);
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        // Registering under the template name is what lets getOldChildTemplateComponent find this
        // child on the next pass.
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

      // The entities child gets only the type name and no parity value.
      Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
      childTemplateParameters_1.put("entityType", entityType);
      TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_2 != null) {
        String childTemplateName_1 = ParameterUtil.getParameterString("e", entityType);
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 == null) {
          childTemplateComponent_1 = new jetbrains.charisma.smartui.entityBrowser.Entities_HtmlTemplateComponent(currentTemplateComponent_2, childTemplateName_1, childTemplateParameters_1);
        } else {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        }
      } else {
        childTemplateComponent_1 = new jetbrains.charisma.smartui.entityBrowser.Entities_HtmlTemplateComponent();
        childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
      }
      childTemplateComponent_1.setRefName("e");
      childTemplateComponent_1.setCallParam(entityType);
      TemplateComponent currentTemplateComponent_3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_3 != null) {
        currentTemplateComponent_3.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_1, builderContext);

    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendNewLine();
    // Written into a separate JavaScript content block rather than inline; it creates a Control
    // bound to the table body id above.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.entityBrowser.Control.CONTROL = new charisma.smartui.entityBrowser.Control(\"entityBrowserBody\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    for (String entityType : (Iterable<String>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("entityTypes")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("entityType", entityType);
      childTemplateParameters.put("odd", ((EntityBrowser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = ParameterUtil.getParameterString("c", entityType);
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.entityBrowser.ControlHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.entityBrowser.ControlHeader_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      Map<String, Object> childTemplateParameters_1 = new StringHashMap<Object>();
      childTemplateParameters_1.put("entityType", entityType);
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_1;
      if (currentTemplateComponent_1 != null) {
        String childTemplateName_1 = ParameterUtil.getParameterString("e", entityType);
        childTemplateComponent_1 = builderContext.getOldChildTemplateComponent(childTemplateName_1);
        if (childTemplateComponent_1 != null) {
          childTemplateComponent_1.setTemplateParameters(childTemplateParameters_1);
        } else {
          childTemplateComponent_1 = new jetbrains.charisma.smartui.entityBrowser.Entities_HtmlTemplateComponent(currentTemplateComponent_1, childTemplateName_1, childTemplateParameters_1);
        }
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent_1.getTemplateName(), childTemplateComponent_1);
      } else {
        childTemplateComponent_1 = new jetbrains.charisma.smartui.entityBrowser.Entities_HtmlTemplateComponent(childTemplateParameters_1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_1, builderContext);

    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Negates "odd" and returns the new value; it needs "odd" to hold a Boolean, as set by
   * initTemplateVariables, since the value is unboxed without a check.
   */
  public boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    // The existing transaction is used only when the thread has a session and it is the executor's
    // own; in every other case this call runs prolog and start itself.
    boolean useExec = !(tran != null && tran == exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));
      return (Boolean) getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      // Inside its own transaction a failure goes to the executor's handleException and surfaces
      // as DoNothingException; otherwise runtime exceptions propagate unchanged and checked ones
      // are wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        // Runs after success or failure, handing back the session that prolog returned.
        exec.epilog(tran);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller present, parameters start as a fresh empty map instead of the
    // superclass's.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Reuses the previous child of that name when there is a current component, else creates one; in
   * both branches the given parameters replace the component's own.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new jetbrains.charisma.smartui.entityBrowser.EntityBrowser_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new jetbrains.charisma.smartui.entityBrowser.EntityBrowser_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
