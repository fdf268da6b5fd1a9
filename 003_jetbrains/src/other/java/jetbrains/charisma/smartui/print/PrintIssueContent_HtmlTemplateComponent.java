/*
 * Renders a printable view of the single issue passed as the "issue" template parameter. The
 * markup is an outer div carrying the refresh id, then an inner container classed "resolved" for
 * resolved issues, holding the id and title children, a "Issue Full Version" button, optional
 * votes, tags, links and attachments sections, the description and the comments child. onEnter
 * stores the permission-filtered attachments as the template variable "allowedAttachments", and
 * both renderTemplate and doBuildComponentTree read that variable. doBuildComponentTree visits the
 * same children under the same tags and attachments conditions without writing markup, so a child
 * added to one method needs a matching change in the other. The "methodCall_go" event runs go(),
 * which sends a redirect to the issue page inside either the thread's current transaction or one
 * opened by the executor.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueDescription_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssue.IssueTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueDetailLevel2.IssueId_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.FileSize_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the print layout of one issue; every child it builds receives the same
 * issue entity, read from this component's "issue" parameter at the moment each child is created.
 */
public class PrintIssueContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child constructor: created under a parent component with an explicit name and parameters, with
   * no action controller of its own.
   */
  public PrintIssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child constructor without parameters; callers set them afterwards, as getTemplateComponent
   * does with setTemplateParameters.
   */
  public PrintIssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Constructor for a component driven by an action controller and having no parent component.
   */
  public PrintIssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructor with the fixed template name "PrintIssueContent" and the given
   * parameters.
   */
  public PrintIssueContent_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "PrintIssueContent", templateParameters);
  }

  /**
   * Standalone constructor with the fixed name and no parameters; the "issue" parameter must be
   * set before rendering, since every rendering step casts and reads it.
   */
  public PrintIssueContent_HtmlTemplateComponent() {
    super(null, null, "PrintIssueContent");
  }

  /**
   * Registers one handler, bound to this component's event path for "methodCall_go", which
   * delegates to go().
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(
      new TemplateEventHandler(getEventPath("methodCall_go")) {
        @Override
        public void handle() {
          go();
        }
      });
  }

  /**
   * Installs an InheritTransactionExecutor in the executor field; go() reads this field to decide
   * whether to reuse the thread's session or open its own.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering; the only precomputed state is the attachments
   * variable set in onEnter.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {}

  /**
   * Looks up the IssueImpl persistent class instance for the "issue" entity, asks it for that
   * entity's attachments, filters them with IssueAttachmentImpl.applyPermissions and stores the
   * result as "allowedAttachments". Both the rendering and the tree-building methods read this
   * variable for the emptiness check, the count and the loop, so it has to be set before either
   * runs.
   */
  @Override
  protected void onEnter() {
    getTemplateVariables().put("allowedAttachments", IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getAttachments((Entity) getTemplateParameters().get("issue"))));
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    String childTemplateName;
    Map<String, Object> childTemplateParameters;
    // The element id comes from ParameterUtil given the key "id" and this component's full labeled
    // input name for "printIssueContent".
    final String id = ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssueContent")});
    // The refresh element id is recorded before the hidden check, so it is set even when
    // tryRenderHidden ends rendering early.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns here and emits neither div and builds
    // none of the children.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's reference path for "printIssueContent", the same
    // label that the id is derived from.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("printIssueContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through builderContext.checkId and then HTML-escaped before it is written
    // into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("printIssueContent"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    // The class value ends with a space so that the optional word can follow directly: a resolved
    // issue gets "fsi issueContainer resolved", an unresolved one gets "fsi issueContainer " with
    // the trailing space left in place.
    builderContext.append(" class=\"fsi issueContainer ");
    // Issue logic is reached by resolving the IssueImpl persistent class instance for the entity
    // and then passing the same entity to it; the hasTags and getId calls further down follow the
    // same pattern.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each child receives a fresh StringHashMap, so reassigning the shared variable never hands
    // one child's parameters to another child.
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      // Child pattern used for every child below: when a current component exists,
      // getOldChildTemplateComponent is asked for a child under this name; a returned child is
      // reused with the new parameters, otherwise a new one is created with the current component
      // as its parent. Without a current component, a bare instance is created and given the
      // parameters.
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "IssueId";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueId_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    // The reference name is set to the same string used for the lookup, "IssueId".
    childTemplateComponent.setRefName("IssueId");
    {
      // Registration uses the child's own template name, which for a freshly created child is the
      // lookup name passed to its constructor.
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    // Building the child writes its markup into the same builderContext, at the current
    // indentation inside the issue container.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The title child is stored and looked up under the short name "it", not its class name,
        // and its reference name below matches.
        childTemplateName = "it";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueTitle_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    childTemplateComponent.setRefName("it");
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The button gets its own reference path and labeled id under the label "fullVersion", built
    // the same way as the outer div's attributes.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fullVersion"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fullVersion"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Issue Full Version</button>");
    builderContext.appendNewLine();
    // The votes heading appears only when the "votes" property, read as Integer and unboxed, is
    // above zero; zero votes leave out the whole h3.
    if (((Integer) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)).intValue() > 0) {
      builderContext.appendIndent();
      builderContext.append("<h3>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Votes <span>");
      // The vote count is read a second time and HTML-escaped; for example, 3 votes produce "Votes
      // <span>3</span>".
      builderContext.append(HtmlStringUtil.html((Integer) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "votes", Integer.class, null)));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h3>");
      builderContext.appendNewLine();
    }
    // The Tags heading and the "tp" tags panel are written only when hasTags is true for the
    // issue, and the panel receives "plain" set to true.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasTags((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.appendIndent();
      builderContext.append("<h3>Tags</h3>");
      builderContext.appendNewLine();
      childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("plain", true);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          childTemplateName = "tp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      childTemplateComponent.setRefName("tp");
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The Links heading depends only on whether the issue's "issueLinks2" to-many association,
    // wrapped as a typed "IssueLink" iterable, is non-empty. The link panel below is built either
    // way, so its own output appears even when the heading is left out.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueLink", AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "issueLinks2"))))) {
      builderContext.appendIndent();
      builderContext.append("<h3>Links</h3>");
      builderContext.appendNewLine();
    }
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // The link panel receives "FSI" false and "lightVersion" true alongside the issue.
    childTemplateParameters.put("FSI", false);
    childTemplateParameters.put("lightVersion", true);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "lp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new LinkPanel_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    childTemplateComponent.setRefName("lp");
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // The whole attachments block, heading and list, is written only when the permission-filtered
    // list stored by onEnter is non-empty.
    if (!(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments")))) {
      builderContext.appendIndent();
      builderContext.append("<h3>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Attachments <span>(");
      // The count shown is the size of the filtered list, not of all attachments; two visible
      // attachments give "Attachments <span>(2)</span>".
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize((Iterable<? extends Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments"))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</h3>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"attributeList\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // One list item per visible attachment, in the iteration order of the filtered list.
      for (Entity attach : (Iterable<Entity>) (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments")) {
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link target is the persistent file URL for the attachment entity, built with two
        // null arguments and true, then HTML-escaped for the href attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, true)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The attachment's "name" property is read as a String and escaped before it is written as
        // the link text.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(attach, "name", String.class, null)));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        childTemplateParameters = new StringHashMap<Object>();
        // The file size child receives the attachment's "size" property, read as a Long.
        childTemplateParameters.put("size", (Long) PrimitiveAssociationSemantics.get(attach, "size", Long.class, null));
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            // Every iteration uses the same child name "FileSize", so the lookup, the reference
            // name and the registration all use one key for every attachment in the list.
            childTemplateName = "FileSize";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new FileSize_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        }
        childTemplateComponent.setRefName("FileSize");
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        // This decrease matches the increase made after the opening li tag; the one after the
        // anchor text matches the increase made after the opening a tag.
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // Restores the indentation raised after the opening ul tag before the list is closed.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The description child is built after the attachments section, so it follows the
        // attachments list in the output.
        childTemplateName = "IssueDescription";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new IssueDescription_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    childTemplateComponent.setRefName("IssueDescription");
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // The comments child, "ic", is the last thing written inside the issue container.
        childTemplateName = "ic";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssueComments_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PrintIssueComments_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    childTemplateComponent.setRefName("ic");
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Closes the inner container, then the outer div, each decrease matching the increase made
    // after its opening tag, so the indentation ends where it started.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Walks the same child set as renderTemplate without writing any markup, calling
   * buildComponentTree in place of buildTemplateComponent. The votes and links conditions are
   * absent here because they only decide headings, not children, while the tags and attachments
   * conditions are kept because they decide whether those children exist. Unlike renderTemplate,
   * reference names are not set here.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    String childTemplateName;
    Map<String, Object> childTemplateParameters;
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "IssueId";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // The branches are mirrored from the render path with the same outcome: a child returned
        // under the name gets the new parameters, otherwise one is created with the current
        // component as parent.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueId_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration happens only inside the branch that has a current component, matching the
        // null check the render path makes separately.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the parameter-taking constructor is used rather than
        // setting parameters after construction.
        childTemplateComponent = new IssueId_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "it";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueTitle_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Same hasTags condition as in renderTemplate, so the "tp" child exists in the tree exactly
    // when the tags section is rendered.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasTags((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("plain", true);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          childTemplateName = "tp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new TagsPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new TagsPanel_HtmlTemplateComponent(childTemplateParameters);
        }
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("FSI", false);
    childTemplateParameters.put("lightVersion", true);
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "lp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new LinkPanel_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new LinkPanel_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Reads the same "allowedAttachments" variable as rendering, so one FileSize child is visited
    // per visible attachment, again all under the name "FileSize".
    if (!(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments")))) {
      for (Entity attach : (Iterable<Entity>) (Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("allowedAttachments")) {
        childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("size", (Long) PrimitiveAssociationSemantics.get(attach, "size", Long.class, null));
        {
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent != null) {
            childTemplateName = "FileSize";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new FileSize_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new FileSize_HtmlTemplateComponent(childTemplateParameters);
          }
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "IssueDescription";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueDescription_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new IssueDescription_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    {
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        childTemplateName = "ic";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PrintIssueComments_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PrintIssueComments_HtmlTemplateComponent(childTemplateParameters);
      }
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * No bindings are populated; the component has no inputs whose values are read back from a
   * request.
   */
  @Override
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {}

  /**
   * Handler for the "methodCall_go" event: adds a script redirect to the "Issue" template, with
   * the issue's id passed as the "issueId" query parameter.
   */
  public void go() {
    ITransactionExecutor transactionExecutor = executor;
    // Reads the executor field set by createExecutor; the thread's session is compared with the
    // executor's own session to decide who owns the transaction.
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // A new transaction is opened with prolog and start when the thread has no session or holds a
    // different one; otherwise the work runs in the session already in progress and useExecutor
    // stays false.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      transactionExecutor.start();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      // The id comes from IssueImpl.getId on the "issue" entity and is converted for the URL with
      // the "typeConvertManager" bean taken from ServiceLocator; the redirect is queued as a
      // command response rather than returned.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).getId((Entity) getTemplateParameters().get("issue")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    } catch (Throwable ex) {
      // When this method opened the transaction, the failure goes to the executor's
      // handleException and is replaced by a DoNothingException. Otherwise the original exception
      // is rethrown to the outer transaction's owner, with checked exceptions wrapped in a
      // RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
    finally {
      // epilog runs only for a session that this method opened, and runs whether the redirect
      // succeeded or failed.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Static factory: with a current component present, it reuses a child returned by
   * getOldChildTemplateComponent under templateName or creates one with that name under the
   * current component; with none, it creates a standalone instance. In every case the given
   * parameters are set on the result, replacing any the reused child held.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new PrintIssueContent_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new PrintIssueContent_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
