/*
 * Renders an issue's attachments as an HTML list for a notification. Each attachment the reader
 * may see becomes a link, and one closing item counts the attachments they may not read. onEnter
 * finds the hidden attachments from the issue and subject parameters and stores them as a template
 * variable. initTemplateVariables turns that variable into invisibleCount, which renderTemplate
 * reads when it writes the markup and a FileSize child for each visible attachment.
 * doBuildComponentTree repeats renderTemplate's condition and loop to build those same children
 * without writing output.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.panel.attachment.FileSize_HtmlTemplateComponent;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class AttachmentsPanel_HtmlTemplateComponent extends TemplateComponent {

  public AttachmentsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AttachmentsPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AttachmentsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AttachmentsPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a controller or parent, the template name is fixed to AttachmentsPanel; the other
   * constructors take the name from the caller.
   */
  public AttachmentsPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AttachmentsPanel", templateParameters);
  }

  public AttachmentsPanel_HtmlTemplateComponent() {
    super(null, null, "AttachmentsPanel");
  }

  @Override
  protected void createExecutor() {
    // Each call installs a new InheritTransactionExecutor in the inherited executor field.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
    // this function is empty
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Counts the entries stored under invisibleAttachments on the current template component, so
    // onEnter must already have put that variable there. The resulting invisibleCount is what
    // renderTemplate compares with zero and uses to choose singular or plural wording.
    getTemplateVariables().put("invisibleCount", QueryOperations.<Entity>getSize(((Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("invisibleAttachments"))));
  }

  @Override
  protected void onEnter() {
    // The subject is held in a final local so the anonymous filter below can use it in each access
    // check.
    final Entity subj = (Entity)getTemplateParameters().get("subject");
    // Keeps only the issue's attachments for which checkAccess with READ for the subject returns
    // false, that is, the ones this subject may not read. This stored sequence is counted both by
    // initTemplateVariables and by the notice near the end of renderTemplate.
    getTemplateVariables().put("invisibleAttachments", Sequence.fromIterable((((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity)getTemplateParameters().get("issue"))))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (boolean)!(IssueAttachmentImpl.checkAccess(it, subj, OperationImpl.READ.get()));
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Unless hasAttachments is true for the issue, nothing is written at all: neither the list,
    // the linked items nor the hidden-attachments notice.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.appendIndent();
      builderContext.append("<ul");
      builderContext.append(" style=\"margin: 0.4em 0 0;padding: 0 0 0.5em");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Visible items come from applyPermissions over the same getAttachments result that onEnter
      // filters. Each one yields an li holding a link and a FileSize child that shows its size.
      for(Entity attachment : jetbrains.charisma.persistent.IssueAttachmentImpl.applyPermissions(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" style=\"display: inline;font-size: 80%;line-height: 1.2em;list-style-image: none;list-style-position: outside;list-style-type: none;margin: 0 0.3em 0 0;padding: 0 0 0.38em;vertical-align: middle;color: #9EA1A5");
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        // The cn attribute carries the reference path of aLink as returned, while p0 holds the
        // attachment converted to a string by the typeConvertManager bean and then HTML-escaped.
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("aLink"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(attachment)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId receives the labeled input name of aLink together with the attachment, and its
        // result is escaped before it goes into the id attribute.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("aLink"), attachment)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The title is Added by plus the author's fullName. When permittedGroup is set it appends
        // for plus the group's name, and All Users is used if that name is null. For author X and
        // group Developers this gives Added by X for Developers; with no group it is just Added by
        // X.
        builderContext.append(HtmlStringUtil.html("Added by " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(attachment, "author"), "fullName", String.class, null) + ((!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(attachment, "permittedGroup"), null)) ? " for " + (String)PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(attachment, "permittedGroup"), "name", String.class, "All Users") : ""))));
        builderContext.append("\"");
        builderContext.append(" style=\"color: #084B96;text-decoration: none");
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The link target is the persistent file URL for this attachment, escaped for use inside
        // the href attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attachment, null, null, Boolean.valueOf(true))));
        builderContext.append("\">");
        // The visible link text is the attachment's name property, HTML-escaped.
        builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        // The FileSize child gets a new parameter map holding only the attachment's size as a
        // Long; the null passed to get is the default used when size is unset.
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("size", (Long)PrimitiveAssociationSemantics.get(attachment, "size", Long.class, null));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "FileSize";
          // A child left from the previous build under the name FileSize is reused and given the
          // new parameters. Only when none exists is a new child created under this component.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component there is no parent to hang the child on, so a standalone
          // FileSize is made and then given the parameters.
          childTemplateComponent = new FileSize_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("FileSize");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // The child is registered under its template name on the current component and then
          // built into the same builder context. Its markup therefore lands inside this li, before
          // the closing tag.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // The notice item is written only when invisibleCount is above zero. The Integer cast relies
      // on initTemplateVariables having stored that count earlier.
      if (((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("invisibleCount")) > 0) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" style=\"display: inline;font-size: 80%;line-height: 1.2em;list-style-image: none;list-style-position: outside;list-style-type: none;margin: 0 0.3em 0 0;padding: 0 0 0.38em;vertical-align: middle;color: #9EA1A5");
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("There ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The wording follows the count. A count of 1 gives There is 1 attachment and 3 gives
        // There are 3 attachments, each followed by the permissions sentence.
        builderContext.append(HtmlStringUtil.html(((((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("invisibleCount")) > 1) ? " are " : " is ")));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The number shown is counted again from the stored sequence here, not read from
        // invisibleCount.
        builderContext.append(HtmlStringUtil.html(QueryOperations.<Entity>getSize(((Iterable)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("invisibleAttachments")))));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(((((Integer)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("invisibleCount")) > 1) ? " attachments" : " attachment")));
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The apostrophe is already written as a character reference, and this string is appended
        // without html(), so it is not escaped a second time.
        builderContext.append(" that you don&#39;t have permissions to access.");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the same hasAttachments test and applyPermissions loop as renderTemplate, without
    // writing any markup. The component tree therefore gets one FileSize child per attachment item
    // that rendering produces.
    if (((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).hasAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      for(Entity attachment : jetbrains.charisma.persistent.IssueAttachmentImpl.applyPermissions(((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("size", (Long)PrimitiveAssociationSemantics.get(attachment, "size", Long.class, null));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "FileSize";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          // When a previous FileSize child exists it keeps its identity and only its parameters
          // change; otherwise a new child is created with the parameters, and in both cases it is
          // added to the current component.
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is built standalone from the parameter map and is
          // not attached to any parent.
          childTemplateComponent = new FileSize_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    // this function is empty
  }

  /**
   * When a current component exists, the child from the previous build with this name is returned,
   * or a new one is created under that component. Without a current component, a standalone panel
   * is made. In every case the given parameters replace whatever the component held before.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new AttachmentsPanel_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new AttachmentsPanel_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
