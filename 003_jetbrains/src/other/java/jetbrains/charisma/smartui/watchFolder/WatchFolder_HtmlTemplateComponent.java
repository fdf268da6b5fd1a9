/*
 * Renders one watch folder as an HTML fragment: a wrapping div holding a one-row table. The first
 * cell holds either an edit link or a static icon, and the second holds a link to the folder
 * followed by its issue count. All data comes from the current template component's parameters
 * "watchFolder", "project", "user" and "counts". canEditWatchFolder picks the branch for the first
 * cell and can also be reached as an event. getTemplateComponent reuses or creates the component
 * and installs its parameters before rendering.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * Each constructor passes null to the superclass for whichever of the action controller or parent
 * component it does not receive.
 */
public class WatchFolder_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  public WatchFolder_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatchFolder_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatchFolder_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatchFolder_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, java.util.Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Top-level component with no controller and no parent, so the template name is fixed to
   * "WatchFolder".
   */
  public WatchFolder_HtmlTemplateComponent(java.util.Map<String, Object> templateParameters) {
    super(null, null, "WatchFolder", templateParameters);
  }

  public WatchFolder_HtmlTemplateComponent() {
    super(null, null, "WatchFolder");
  }

  /**
   * The handler registered under the event path "methodCall_canEditWatchFolder" calls
   * canEditWatchFolder and discards the boolean it returns.
   */
  protected void initEventHandlers() {
    addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(getEventPath("methodCall_canEditWatchFolder")) {
      public void handle() {
        WatchFolder_HtmlTemplateComponent.this.canEditWatchFolder();
      }
    });
  }

  /**
   * canEditWatchFolder reads this executor to decide whether it can join the thread's session or
   * must open and close its own transaction.
   */
  protected void createExecutor() {
    executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  protected void doBeforeRender(webr.framework.textBuilder.TBuilderContext builderContext) {
  }

  protected void renderTemplate(java.util.Map<String, Object> rootMap, webr.framework.textBuilder.TBuilderContext builderContext) {
    // The element id is built from the labeled input name "watchFolderSettings" plus the watch
    // folder entity, and the same pair is passed to checkId below, so the refresh id and the
    // rendered id stay in step. If tryRenderHidden returns true, nothing more is written.
    String id = jetbrains.mps.webr.runtime.util.ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), ((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer div: cn carries the component's ref path and p0 carries the folder converted to text
    // by the "typeConvertManager" bean. Both the converted value and the id are HTML-escaped, but
    // the ref path is written as is.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderSettings"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderSettings"), ((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"watchFolder\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"watchType\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The current template component is cast to this class to ask whether the folder may be
    // edited; true renders a clickable toggle link, false renders a plain icon div.
    if ((boolean) ((WatchFolder_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canEditWatchFolder()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toggleSettingsLink"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
      builderContext.append("\"");
      jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toggleSettingsLink"), ((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html("Edit"));
      builderContext.append("\"");
      // The class becomes "ico " followed by the folder's CSS class from
      // WatchFolderImpl.getCssClass, and that value is written without HTML escaping.
      builderContext.append(" class=\"ico ");
      builderContext.append(((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).getCssClass(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The marker "share" is written when the viewer is not the owner, and "myShared" when the
      // viewer is the owner and the folder has a share group. For example, a non-owner gets class
      // "share  tagText", and an owner with a share group gets " myShared tagText".
      builderContext.append("<div class=\"");
      if (!((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).isOwner(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))) {
        builderContext.append("share");
      }
      builderContext.append(" ");
      if (((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).isOwner(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))) && !(EntityOperations.equals(((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).getShareGroup(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))), null))) {
        builderContext.append("myShared");
      }
      builderContext.append(" tagText\">&nbsp;</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Appending an empty string after the indent leaves a blank indented line inside the link.
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // Read-only icon: the class gains "favorites" when the name is exactly "Favorites" and
      // "watched" when it is "Watched Issues". ObjectUtils.equals returns false for a null name. A
      // folder named "Favorites" with CSS class "x" yields "ico favorites  x".
      builderContext.appendIndent();
      builderContext.append("<div class=\"ico ");
      if (ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "name", String.class, null), "Favorites")) {
        builderContext.append("favorites");
      }
      builderContext.append(" ");
      if (ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "name", String.class, null), "Watched Issues")) {
        builderContext.append("watched");
      }
      builderContext.append(" ");
      builderContext.append(((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).getCssClass(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"");
      // Unlike the editable branch, only the non-owner "share" marker is checked here; "myShared"
      // is never added.
      if (!((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).isOwner(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))) {
        builderContext.append("share");
      }
      builderContext.append(" tagText\">&nbsp;</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Second cell: a link whose title comes from WatchFolderImpl.getTitle and whose href comes
    // from getUrl, which uses both the "project" and "watchFolder" parameters; both values are
    // HTML-escaped.
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watchFolderLink"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watchFolderLink"), ((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).getTitle(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("\"");
    builderContext.append(" class=\"closure-wrapper\"");
    builderContext.append(" href=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder"), "WatchFolder")).getUrl(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), ((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"closure-target\">");
    // The visible link text is the folder's "name" property, HTML-escaped.
    builderContext.append(webr.framework.function.HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")), "name", String.class, null)));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span id=\"");
    // The count span's id uses the prefix "ic" and the folder only, with no labeled input name,
    // unlike the three component ids above.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("ic", ((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("\" title=\"Number of issues\" class=\"light\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The number comes from the "counts" parameter's count method for this folder, run through
    // HtmlStringUtil.html before output.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((jetbrains.charisma.smartui.watchFolder.WatchFolderCounts) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("counts")).count(((com.jetbrains.teamsys.database.Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("watchFolder")))));
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Another empty append, producing a blank indented line before the table closes.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(java.util.Map<String, Object> rootMap, webr.framework.textBuilder.PopulateParameters populateParameters) {
  }

  /**
   * Decides editability in a fixed order. A missing folder returns false, and so does a folder
   * that is not explicit. When the "user" parameter is the current user, the result is true if
   * SHARE, UPDATE or DELETE is accessible on the folder. Otherwise it asks whether UPDATE is
   * accessible on that user's "profile".
   */
  public boolean canEditWatchFolder() {
    jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor exec = executor;
    com.jetbrains.teamsys.database.TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // When the thread's session is already the executor's session, the check runs inside it.
    // Otherwise prolog opens a transaction that start begins and the finally block closes with
    // epilog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (EntityOperations.equals(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder")), null)) {
        return false;
      }
      if (!(((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder")), "WatchFolder")).isExplicit(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder"))))) {
        return false;
      }
      // The three access checks are joined with ||, so evaluation stops at the first operation
      // that is granted.
      if (EntityOperations.equals(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("user")), jetbrains.charisma.main.CurrentUserResidence.getResident())) {
        return ((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder")), "WatchFolder")).isAccessible(jetbrains.charisma.persistent.OperationImpl.SHARE, ((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder"))) || ((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder")), "WatchFolder")).isAccessible(jetbrains.charisma.persistent.OperationImpl.UPDATE, ((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder"))) || ((jetbrains.charisma.smartui.watchFolder.WatchFolderImpl) DnqUtils.getPersistentClassInstance(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder")), "WatchFolder")).isAccessible(jetbrains.charisma.persistent.OperationImpl.DELETE, ((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("watchFolder")));
      } else {
        // For another user's folders, editability follows whether the current context may update
        // that user's profile entity.
        return ((jetbrains.charisma.persistent.UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("user")), "profile"), "UserProfile")).isAccessible(jetbrains.charisma.persistent.OperationImpl.UPDATE, AssociationSemantics.getToOne(((com.jetbrains.teamsys.database.Entity) getTemplateParameters().get("user")), "profile"));
      }
    } catch (Throwable ex) {
      // With its own transaction, the failure goes to the executor's handleException and
      // DoNothingException is thrown. Inside an existing session, a RuntimeException is rethrown
      // unchanged and any other throwable is wrapped in one.
      if (useExec) {
        exec.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only when prolog was called, and it receives the session prolog returned.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * With a current component, an earlier child registered under templateName is reused and a new
   * child is created only if none exists. Without one, a root component named "WatchFolder" is
   * built and templateName is not used. In every case the given parameters replace the component's
   * parameters before it is returned.
   */
  public static jetbrains.mps.webr.runtime.templateComponent.TemplateComponent getTemplateComponent(webr.framework.textBuilder.TBuilderContext builderContext, String templateName, java.util.Map<String, Object> templateParameters) {
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    jetbrains.mps.webr.runtime.templateComponent.TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new WatchFolder_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new WatchFolder_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
