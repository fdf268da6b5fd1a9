/*
 * Renders, for an issue passed in the "issue" template parameter, a one-row table of icon cells,
 * and handles the click events those cells raise. Both renderTemplate and doBuildComponentTree
 * return nothing for a draft issue. Otherwise they attach a child Favorites component under the
 * name "f", but only when the current user holds CREATE_WATCH_FOLDER, and they always attach a
 * child Votes component under "v". The click handlers change persistent state, call
 * intermediateCommit, and then queue a refresh of just the affected child. They find that child by
 * the same name it was registered under during rendering.
 */
package jetbrains.charisma.smartui.issueProperties;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IconProperties2_HtmlTemplateComponent extends TemplateComponent {

  public IconProperties2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IconProperties2_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IconProperties2_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IconProperties2_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Self-contained instances have no action controller and no parent, and they default the
   * template name to "IconProperties2".
   */
  public IconProperties2_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IconProperties2", templateParameters);
  }

  public IconProperties2_HtmlTemplateComponent() {
    super(null, null, "IconProperties2");
  }

  @Override
  protected void initEventHandlers() {
    // The favorite handler is bound to the click event of the "favorite" widget inside child "f".
    // Its second function is the guard that decides whether the handler may run.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "f").getWidget("favorite").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // This is a toggle. If getTag finds no "Favorites" tag on the issue, the tag is added;
        // otherwise it is removed. Two clicks in a row therefore leave the issue as it started.
        if (EntityOperations.equals(IssueTagImpl.getTag((Entity)IconProperties2_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Favorites"), null)) {
          IssueTagImpl.addTag((Entity)IconProperties2_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Favorites");
        } else {
          IssueTagImpl.removeTag((Entity)IconProperties2_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Favorites");
        }
        // The tag change is committed within the current session before the refresh response is
        // queued.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Only child "f" is re-rendered, not this whole component. The child is looked up by the
        // name "f" it was registered under in renderTemplate, and the cast requires that child to
        // be a Favorites_HtmlTemplateComponent.
        Widget.addCommandResponseSafe(((Favorites_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IconProperties2_HtmlTemplateComponent.this).get("f")), HtmlTemplate.refresh(((Favorites_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IconProperties2_HtmlTemplateComponent.this).get("f"))));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        // This is the same permission test that decides in renderTemplate whether the favorites
        // cell exists at all.
        return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident());
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "v").getWidget("vote").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String error;
        // toggleVote reports failure through its return value. A null result means success;
        // anything else is error text to show the user.
        error = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)IconProperties2_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "Issue")).toggleVote((Entity)IconProperties2_HtmlTemplateComponent.this.getTemplateParameters().get("issue"));
        if (error == null) {
          // Only a successful vote is committed and causes child "v" to be refreshed.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(((Votes_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IconProperties2_HtmlTemplateComponent.this).get("v")), HtmlTemplate.refresh(((Votes_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(IconProperties2_HtmlTemplateComponent.this).get("v"))));
        } else {
          // On failure the error message is attached to this component rather than to child "v".
          // The 3333 is passed through to showErrorMessage unchanged.
          Widget.addCommandResponseSafe(IconProperties2_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(IconProperties2_HtmlTemplateComponent.this, error, 3333));
        }
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // Work in this component runs in the caller's transaction rather than in a new one, so the
    // handlers' intermediateCommit calls act on that inherited session.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // A draft issue produces no markup at all, including no table and no child components.
    if (!((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {

      builderContext.appendIndent();
      builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\">");
      builderContext.appendNewLine();
      // Each increaseIndent is matched by a decreaseIndent before the matching closing tag, so
      // nested output lines are indented one level deeper.
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // The favorites cell is emitted only when the current user holds CREATE_WATCH_FOLDER.
      // Without it, the row contains only the votes cell.
      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {

        builderContext.appendIndent();
        builderContext.append("<td class=\"ico\">");

        {
          TemplateComponent tc;
          {
            Map<String, Object> params = new StringHashMap();
            params.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

            {
              if (currentTemplateComponent != null) {
                String templateName = "f";
                // A child already built under "f" on an earlier pass is reused, and only its
                // parameters are replaced. A new Favorites component is created only when none
                // exists.
                tc = builderContext.getOldChildTemplateComponent(templateName);
                if (tc == null) {
                  tc = new Favorites_HtmlTemplateComponent(currentTemplateComponent, templateName, params);
                } else {
                  tc.setTemplateParameters(params);
                }
              } else {
                // When there is no current component, a parentless instance is built and then
                // given the parameters.
                tc = new Favorites_HtmlTemplateComponent();
                tc.setTemplateParameters(params);
              }
            }
            // The reference name "f" matches the key the favorite click handler uses to find this
            // child.
            tc.setRefName("f");
            TemplateComponent cc = builderContext.getCurrentTemplateComponent();
            if (cc != null) {
              // Registering the child on the current component is what makes it reachable through
              // getChildrenTemplateComponents later.
              cc.addChildTemplateComponent(tc.getTemplateName(), tc);
            }
          }
          TemplateComponent.buildTemplateComponent(tc, builderContext);
        }


        builderContext.append("</td>");
        builderContext.appendNewLine();
      }


      builderContext.appendIndent();
      // Unlike the favorites cell, the votes cell is emitted for every non-draft issue, whatever
      // the user's permissions.
      builderContext.append("<td class=\"ico voters\">");

      {
        TemplateComponent tc;
        {
          Map<String, Object> params = new StringHashMap();
          params.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

          {
            if (currentTemplateComponent != null) {
              String templateName = "v";
              // This follows the same reuse-or-create pattern as "f". An existing "v" child keeps
              // its instance and receives fresh parameters.
              tc = builderContext.getOldChildTemplateComponent(templateName);
              if (tc == null) {
                tc = new Votes_HtmlTemplateComponent(currentTemplateComponent, templateName, params);
              } else {
                tc.setTemplateParameters(params);
              }
            } else {
              tc = new Votes_HtmlTemplateComponent();
              tc.setTemplateParameters(params);
            }
          }
          // The reference name "v" is the key the vote click handler uses to refresh this child.
          tc.setRefName("v");
          TemplateComponent cc = builderContext.getCurrentTemplateComponent();
          if (cc != null) {
            cc.addChildTemplateComponent(tc.getTemplateName(), tc);
          }
        }
        TemplateComponent.buildTemplateComponent(tc, builderContext);
      }


      builderContext.append("</td>");
      builderContext.appendNewLine();


      // decreaseIndent must come before appendIndent so that the closing tag lines up with its
      // opening tag.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();


      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The component tree is built under the same draft and permission conditions as the rendering,
    // so the children that exist match the cells that are drawn. This method emits no markup.
    if (!((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {

      if (((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {

        TemplateComponent tc;
        {
          Map<String, Object> params = new StringHashMap();
          params.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

          {
            if (currentTemplateComponent != null) {
              String templateName = "f";
              tc = builderContext.getOldChildTemplateComponent(templateName);
              if (tc != null) {
                tc.setTemplateParameters(params);
              } else {
                tc = new Favorites_HtmlTemplateComponent(currentTemplateComponent, templateName, params);
              }
              // In this method a reused or new child is registered directly on the current
              // component, and no reference name is set.
              currentTemplateComponent.addChildTemplateComponent(tc.getTemplateName(), tc);
            } else {
              // With no current component, the parameters go in through the constructor and
              // nothing is registered.
              tc = new Favorites_HtmlTemplateComponent(params);
            }
          }
        }
        TemplateComponent.buildComponentTree(tc, builderContext);

      }

      // Child "v" is built for every non-draft issue, mirroring the unconditional votes cell.
      TemplateComponent tc;
      {
        Map<String, Object> params = new StringHashMap();
        params.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

        {
          if (currentTemplateComponent != null) {
            String templateName = "v";
            tc = builderContext.getOldChildTemplateComponent(templateName);
            if (tc != null) {
              tc.setTemplateParameters(params);
            } else {
              tc = new Votes_HtmlTemplateComponent(currentTemplateComponent, templateName, params);
            }
            currentTemplateComponent.addChildTemplateComponent(tc.getTemplateName(), tc);
          } else {
            tc = new Votes_HtmlTemplateComponent(params);
          }
        }
      }
      TemplateComponent.buildComponentTree(tc, builderContext);

    }
  }

  /**
   * This component populates no bindings, so the body is empty.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {

  }

  /**
   * Returns the child named templateName under the current component if one was built earlier,
   * otherwise a new one. In either case params replace its parameters. For example, if an old
   * child "x" exists, that same instance is returned carrying the new params.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> params) {
    TemplateComponent tc;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    {
      if (currentTemplateComponent != null) {
        tc = builderContext.getOldChildTemplateComponent(templateName);
        if (tc == null) {
          tc = new IconProperties2_HtmlTemplateComponent(currentTemplateComponent, templateName);
        }
      } else {
        // Without a current component, the result is a self-contained "IconProperties2" instance,
        // and templateName is not used.
        tc = new IconProperties2_HtmlTemplateComponent();
      }

      tc.setTemplateParameters(params);
    }
    return tc;
  }
}
