/*
 * Builds the page that lists the image attachments of one issue. When the page is opened through
 * an action, initTemplateParameters turns the issue request parameter into an Entity.
 * fillLayoutParameters then gives the layout a title built from the issue id and the application
 * name, and doHasAccess checks the current user's READ_ISSUE permission. onEnter collects the
 * attachments the user may see, keeps only images and sorts them by creation time, storing the
 * result in images. renderTemplate walks that result to write a name, a size and a full picture
 * for each image, or a placeholder message when there are none.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueImageAttachments_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Filtered and sorted image attachments; onEnter fills this field and only renderTemplate reads
   * it, so it is null until onEnter runs.
   */
  private Iterable<Entity> images;

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueImageAttachments", templateParameters);
  }

  public IssueImageAttachments_RootHtmlTemplateComponent() {
    super(null, null, "IssueImageAttachments");
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // Builds a title such as "<issue id> image attachments | <application name>", with the
    // application name taken from the centralManager bean.
    MapSequence.fromMap(templateParameters).put("title", ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) + " image attachments | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Checks READ_ISSUE for the current resident user; the issue itself is not passed to
    // hasPermission.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // applyPermissions runs first, so the image filter and the sort see only attachments the
    // current user may access; the image test is made for each attachment through
    // PersistentFile.isImage.
    Iterable<Entity> allowed = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) getTemplateParameters().get("issue"))));
    // Wrapping the filtered sequence in QueryOperations.query applies the sort on the created
    // property under the IssueAttachment entity type.
    images = QueryOperations.query(Sequence.fromIterable(allowed).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(it, "PersistentFile")).isImage(it);
      }
    }), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An issue whose attachments all drop out in permission or image filtering also lands in the
    // placeholder branch.
    if (!(QueryOperations.isEmpty(images))) {
      for (final Entity image : images) {
        builderContext.appendIndent();
        builderContext.append("<div><strong>");
        builderContext.append(HtmlStringUtil.html(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(image, "PersistentFile")).getName(image)));
        builderContext.append("</strong> ");
        // Every image needs a stored size, because the value is unboxed with longValue before it
        // is formatted.
        builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFileSize(PrimitiveAssociationSemantics.get(image, "size", Long.class, null).longValue())));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
        // Unlike the preview component, this passes no width or height to the URL and sets no
        // width or height attributes on the img tag.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(image, null, null, true)));
        builderContext.append("\"");
        builderContext.append(" alt=\"");
        builderContext.append(HtmlStringUtil.html(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(image, "PersistentFile")).getName(image)));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<hr/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"nothing\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h3");
      builderContext.append(">Issue has no image attachments</h3>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // templateActionController is set only by the constructors that take an action controller;
    // without one, the superclass supplies the parameters.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // The issue arrives as a string action parameter and is converted to an Entity by the
      // typeConvertManager bean.
      MapSequence.fromMap(rootMap).put("issue", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issue"), Entity.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
}
