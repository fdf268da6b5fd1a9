/*
 * Renders one comment as an HTML table row and reacts when that comment entity is removed. onEnter
 * defaults "editMode" to false and registers an entity listener, kept in the template variables
 * under "listener", with the events multiplexer for the "comment" parameter. onDestroy removes
 * that same listener, so it relies on onEnter having run first. renderTemplate writes a tr row
 * keyed by the comment and builds two children, "cui" then "ct", reusing an old child of the same
 * name when the builder context has one. doBuildComponentTree sets up the same two children
 * without writing any HTML.
 */
package jetbrains.charisma.smartui.comments;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose default template name is "Comment"; each constructor passes either a
 * template action controller or a parent component, with null for the other.
 */
public class Comment_HtmlTemplateComponent extends TemplateComponent {
  public Comment_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Comment_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Comment_HtmlTemplateComponent(final TemplateActionController templateActionController, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Comment_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * With no controller and no parent, the template name is fixed to "Comment".
   */
  public Comment_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "Comment", templateParameters);
  }

  public Comment_HtmlTemplateComponent() {
    super(null, null, "Comment");
  }

  /**
   * Installs an InheritTransactionExecutor as this component's executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Runs on entry; a missing "editMode" becomes false, so the "edit" value later passed to the
   * "ct" child is false rather than null.
   */
  protected void onEnter() {
    if (null == getTemplateParameters().get("editMode")) {
      getTemplateParameters().put("editMode", false);
    }
    // The user is captured once, here; the listener compares against this captured user, not
    // against whoever is current when the removal happens.
    final Entity loggedInUser = CurrentUserResidence.getResident();
    getTemplateVariables().put("listener", new EntityAdapter<Entity>() {
      // Invokes onCommentChange with DELETED only when all three checks hold: the removed entity
      // equals this component's comment, the updatedBy of the removed entity's threadIssue equals
      // the captured user, and a callback is present. If updatedBy is a different user, nothing is
      // invoked.
      public void removedSyncBeforeFlush(Entity removed) {
        if (EntityOperations.equals(removed, (Entity)getTemplateParameters().get("comment")) && (EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(removed, "threadIssue"), "updatedBy"), loggedInUser)) && getTemplateParameters().get("onCommentChange") != null) {
          ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("onCommentChange")).invoke(CommentChange.DELETED);
        }
      }
    });
    // The listener is registered for the comment entity itself; onDestroy must pass this same
    // comment and listener object for the removal to match.
    EventsMultiplexer.getInstance().addListener((Entity)getTemplateParameters().get("comment"), (IEntityListener)getTemplateVariables().get("listener"));
  }

  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removeListener throws.
    try {
      EventsMultiplexer.getInstance().removeListener((Entity)getTemplateParameters().get("comment"), (IEntityListener)getTemplateVariables().get("listener"));
    } finally {
      super.onDestroy();
    }
  }

  /**
   * The row id comes from the "comment_content_row" key and the comment entity; setting it as the
   * refresh element id ties this component to that row.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("comment_content_row", new Object[]{(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, no row is written and neither child is built or
    // registered.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<tr id=\"");
    // The id attribute goes through checkId, while _id holds the entity's own id; both values are
    // HTML-escaped before they are appended.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("comment_content_row", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"))));
    builderContext.append("\" _id=\"");
    builderContext.append(HtmlStringUtil.html(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment")).getId()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // Each child receives a fresh parameter map, so no entries from an earlier render carry over
      // into it.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("comment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "cui";
        // An old child named "cui" is reused and only given the new parameters; otherwise a new
        // child is created with the current component as its parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is made with the no-argument constructor and its
        // parameters are set afterwards.
        childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("cui");
      final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child with the current component under the child's own template name.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child is built inline within the row, so its output precedes the "ct" child's output.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("comment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      // "editMode" is passed to the child under a different key, "edit"; the cast to Boolean
      // accepts the false default set in onEnter.
      childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ct";
        // The same reuse-or-create rule as for "cui", keyed by "ct".
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommentText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommentText_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("ct");
      final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Restores the indent raised after the opening tag, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's child setup but calls buildComponentTree, so no markup is produced;
   * this path neither calls setRefName nor checks tryRenderHidden.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("comment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "cui";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration happens only when a current component exists; a child created in the else
        // branch is not attached to any parent.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Here the map constructor is used, so the child gets its own default template name
        // instead of "cui".
        childTemplateComponent = new CommentUserInfo_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("comment", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("comment"));
      childTemplateParameters.put("edit", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editMode"));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommentText_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommentText_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * No bindings are populated for this template.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the existing child named templateName when the context has one, otherwise a new
   * component, and always overwrites its parameters with templateParameters. With no current
   * component, templateName is ignored and the new component is named "Comment"; for example,
   * asking for "c1" then yields a component named "Comment".
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, final Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Comment_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Comment_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
