/*
 * Renders an issue's full-screen mobile page as indented HTML, and builds the tree of child
 * components behind that page. renderTemplate writes an outer wrapper, a localized
 * reporter-and-time line and a header child. It then writes a content block holding a list (a
 * watches item, shown only to non-guest users, then the issue id and the summary) and, in this
 * order, the tag list, description, properties, attachments and comments children.
 * doBuildComponentTree creates or reuses the same children, under the same names and with the same
 * parameters, but writes no markup. Both methods read the "issue" entity from the current
 * component's template parameters. Both must make the same guest check, so the component tree and
 * the rendered HTML contain the same children.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssueMobile.attachment.MobileInplaceAttachments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.comments.MobileComments_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.charisma.smartui.fullScreenIssueMobile.properties.MobilePropertiesList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.fullScreenIssueMobile.tag.MobileTagList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose template name defaults to "MobileIssueContent" and which expects an
 * "issue" Entity among its template parameters; the constructors only choose which of action
 * controller, parent, name and parameters are passed on to TemplateComponent.
 */
public class MobileIssueContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Used when this component is a named child of another component; no action controller is
   * passed, so the superclass receives null for it.
   */
  public MobileIssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the child constructor above, but with no template parameters supplied.
   */
  public MobileIssueContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when an action controller, rather than a parent component, owns this component; the
   * parent is passed as null.
   */
  public MobileIssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Passes every argument through unchanged; the other constructors are shorthands for this one
   * with null or a default name.
   */
  public MobileIssueContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with no controller or parent, under the fixed template name
   * "MobileIssueContent".
   */
  public MobileIssueContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileIssueContent", templateParameters);
  }

  public MobileIssueContent_HtmlTemplateComponent() {
    super(null, null, "MobileIssueContent");
  }

  /**
   * Writes the markup straight into builderContext in document order, so the order of the append
   * and build calls below is the order of the HTML. Each child is built at the point where its
   * markup must appear, and the indent level is raised and lowered in matching pairs.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Resolves the element id from the "id" parameter, passing the full labeled input name for
    // "mic" as the argument; the same expression is used again for the wrapper's id attribute.
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mic")});
    // Registered before the hidden check, so the refresh element id is set even when
    // tryRenderHidden ends the method early.
    setRefreshElementId(id);
    // When tryRenderHidden reports true, no markup below is written and no child component is
    // built in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for "mic", and the template parameter
    // attributes are added right after it.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mic"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId validates the id, and HtmlStringUtil.html escapes it before it goes into the
    // attribute value.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mic")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"m-bckgr m-reporter\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileIssueContent.{reporter}_{time_reported}", builderContext, new Object[]{HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "reporter"))), HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), Locale.ENGLISH))});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters;
    // Parameters for the header child: the issue, a page selector, the tags id as "right", the
    // properties id as "left", and hiddenBackBtn set to true. doBuildComponentTree puts the same
    // five entries, so both passes give the header identical input.
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    childTemplateParameters.put("pageSelector", "div.m-page-main");
    childTemplateParameters.put("right", MobileUtil.getTagsId());
    childTemplateParameters.put("left", MobileUtil.getPropertiesId());
    childTemplateParameters.put("hiddenBackBtn", true);

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Reuse pattern, repeated for each child below. With a current component, the child left over
    // from the previous build under this name ("h") is reused and only its parameters are
    // replaced; otherwise a new child is made under the current component. With no current
    // component, a detached child is made with null controller, parent and name.
    if (currentTemplateComponent != null) {
      String childTemplateName = "h";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new MobileHeader_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set to the same string as the child template name, and the child is
    // registered with the current component under its template name before it is built.
    childTemplateComponent.setRefName("h");
    final TemplateComponent curentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (curentTemplateComponent != null) {
      curentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the header's markup here, between the reporter line and the content block.
    buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The content container gets its own cn ref path and checked id for "issueContent", plus the
    // class m-content, a data-theme taken from MobileUtil.getTheme() and escaped, and
    // data-fullscreen="true".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueContent"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueContent")})));
    builderContext.append("\"");
    builderContext.append(" class=\"m-content\"");
    builderContext.append(" data-theme=\"");
    builderContext.append(HtmlStringUtil.html(MobileUtil.getTheme()));
    builderContext.append("\"");
    builderContext.append(" data-fullscreen=\"true\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Raises the indent twice in a row (for this div and the ul that follows); the matching
    // lowering happens at the close of the ul and then at the final two closing divs.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The watches item is written only when the current user is not a guest; doBuildComponentTree
    // makes the same check, so a guest gets neither the markup nor the "w" child.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li");
      builderContext.append(" class=\"m-list-item\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A fresh map is made for each child rather than clearing the previous one, because the
      // previous child keeps the map it was given; changing it would alter that child's
      // parameters.
      childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "w";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new Watches_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent2 = new Watches_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent2.setRefName("w");
      final TemplateComponent curentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (curentTemplateComponent2 != null) {
        curentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      // Writes the watches child inside the li; the newline and decreaseIndent that follow close
      // the item's inner indent.
      buildTemplateComponent(childTemplateComponent2, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"m-list-item issueId ");
    // Adds "resolved" to the class list when the issue is resolved; otherwise the class attribute
    // ends with a trailing space, for example "m-list-item issueId ".
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("resolved");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The issue's id, escaped, is the only content of this list item.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(" class=\"m-list-item issue-summary ");
    // Resolution is checked again for the summary item, which gets m-grey-text when the issue is
    // resolved, so the id and summary items always agree.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isResolved((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      builderContext.append("m-grey-text");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Reads "summary" as a String, with null as the last argument to the getter, and escapes it
    // before writing.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // Lowers the indent raised for the ul, so that the closing tag lines up with its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The tag list child "mtl" is built after the ul and before the description, and receives only
    // the issue.
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "mtl";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new MobileTagList_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent3 = new MobileTagList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent3.setRefName("mtl");
    final TemplateComponent curentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (curentTemplateComponent3 != null) {
      curentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    buildTemplateComponent(childTemplateComponent3, builderContext);
    // The description child uses "MobileDescription" as both its template name and its ref name,
    // unlike the short names used for the other children.
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "MobileDescription";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new MobileDescription_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent4 = new MobileDescription_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent4.setRefName("MobileDescription");
    final TemplateComponent curentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    if (curentTemplateComponent4 != null) {
      curentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    buildTemplateComponent(childTemplateComponent4, builderContext);
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // The properties, attachments and comments children each get the issue plus "all" set to
    // false; doBuildComponentTree passes the same values.
    childTemplateParameters.put("all", false);

    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent5;
    if (currentTemplateComponent5 != null) {
      String childTemplateName = "mpl";
      childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent5 == null) {
        childTemplateComponent5 = new MobilePropertiesList_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent5.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent5 = new MobilePropertiesList_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent5.setRefName("mpl");
    final TemplateComponent curentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (curentTemplateComponent5 != null) {
      curentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    }
    // Writes the properties list, then the attachments and then the comments, in the order their
    // build calls appear.
    buildTemplateComponent(childTemplateComponent5, builderContext);
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("all", false);

    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent6;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "ma";
      childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent6 == null) {
        childTemplateComponent6 = new MobileInplaceAttachments_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent6.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent6 = new MobileInplaceAttachments_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent6.setRefName("ma");
    final TemplateComponent curentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    if (curentTemplateComponent6 != null) {
      curentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    }
    // Writes the attachments child, named "ma", between the properties list and the comments.
    buildTemplateComponent(childTemplateComponent6, builderContext);
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("all", false);

    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent7;
    if (currentTemplateComponent7 != null) {
      String childTemplateName = "mcl";
      childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent7 == null) {
        childTemplateComponent7 = new MobileComments_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent7.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent7 = new MobileComments_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent7.setRefName("mcl");
    final TemplateComponent curentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (curentTemplateComponent7 != null) {
      curentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
    }
    // Comments are the last child inside the content div.
    buildTemplateComponent(childTemplateComponent7, builderContext);
    // The two decreaseIndent calls balance the increases made for the outer wrapper and for the
    // content div, leaving the indent where it was on entry.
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
   * Builds the same child components as renderTemplate, in the same order and with the same names
   * and parameters, through buildComponentTree, and writes no markup. In this method a reused or
   * new child is added to the current component inside the null check, and setRefName is not
   * called. When there is no current component, the child is made with the parameters-only
   * constructor.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    Map<String, Object> childTemplateParameters;
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    // These entries must stay equal to those given to the header in renderTemplate, so that the
    // tree built here matches the rendered output.
    childTemplateParameters.put("pageSelector", "div.m-page-main");
    childTemplateParameters.put("right", MobileUtil.getTagsId());
    childTemplateParameters.put("left", MobileUtil.getPropertiesId());
    childTemplateParameters.put("hiddenBackBtn", true);

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "h";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // Reuse is tested first here, the reverse of renderTemplate's order, but the outcome is the
      // same: an earlier child of this name gets the new parameters, and otherwise a new one is
      // made.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new MobileHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration with the parent happens only when a current component exists; a detached
      // child is built but not attached to anything.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Uses the parameters-only constructor, whereas renderTemplate uses the four-argument form
      // with nulls.
      childTemplateComponent = new MobileHeader_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the header so that its own children are created or reused before the watches
    // check runs.
    buildComponentTree(childTemplateComponent, builderContext);
    // Must mirror the guest check in renderTemplate; if the two differ, the tree holds a "w" child
    // whose markup is never written, or the reverse.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "w";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent2 = new Watches_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new Watches_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent2, builderContext);
    }
    // From here on, the children are built for every user: the tag list, description, properties,
    // attachments and comments.
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "mtl";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent3 = new MobileTagList_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new MobileTagList_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the tag list before the description, keeping the tree order the same as the
    // rendered order.
    buildComponentTree(childTemplateComponent3, builderContext);
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));

    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "MobileDescription";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent4 = new MobileDescription_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new MobileDescription_HtmlTemplateComponent(childTemplateParameters);
    }
    // The description child is looked up and registered under the same "MobileDescription" name
    // that renderTemplate uses.
    buildComponentTree(childTemplateComponent4, builderContext);
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // "all" is false here as it is in renderTemplate; a changed value in only one method would
    // give the built child and the rendered child different parameters.
    childTemplateParameters.put("all", false);

    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent5;
    if (currentTemplateComponent5 != null) {
      String childTemplateName = "mpl";
      childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent5 != null) {
        childTemplateComponent5.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent5 = new MobilePropertiesList_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    } else {
      childTemplateComponent5 = new MobilePropertiesList_HtmlTemplateComponent(childTemplateParameters);
    }
    buildComponentTree(childTemplateComponent5, builderContext);
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("all", false);

    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent6;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "ma";
      childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent6 != null) {
        childTemplateComponent6.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent6 = new MobileInplaceAttachments_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
    } else {
      childTemplateComponent6 = new MobileInplaceAttachments_HtmlTemplateComponent(childTemplateParameters);
    }
    // Builds the attachments subtree; like the properties and comments children, it gets the issue
    // and "all" set to false.
    buildComponentTree(childTemplateComponent6, builderContext);
    childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    childTemplateParameters.put("all", false);

    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent7;
    if (currentTemplateComponent7 != null) {
      String childTemplateName = "mcl";
      childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent7 != null) {
        childTemplateComponent7.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent7 = new MobileComments_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
    } else {
      childTemplateComponent7 = new MobileComments_HtmlTemplateComponent(childTemplateParameters);
    }
    // The comments subtree is built last, and the method ends without changing any indent or
    // output state.
    buildComponentTree(childTemplateComponent7, builderContext);
  }
}
