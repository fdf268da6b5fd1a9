/*
 * Renders an HTML history block for a set of changed issues, read from the "changed" template
 * parameter, which maps each issue entity to an IssueChange. For each key, it writes a header with
 * the previous and next change times in the current user's time zone and a link to the issue. It
 * then writes the updater's visible name and the full next timestamp. The change details go to a
 * nested IssueChange_HtmlTemplateComponent, which gets the current, previous and next entities.
 * renderTemplate writes markup and builds those children inline, while doBuildComponentTree
 * creates and builds the same children without writing markup. Entries appear in the key-set
 * iteration order of the supplied map.
 */
package jetbrains.charisma.notification;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.fullScreenIssue.IssueChange_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose default template name is "IssueHistory"; its only input is the
 * "changed" map among its template parameters.
 */
public class IssueHistory_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of action controller and parent component they pass on,
   * with null meaning none; the two that take no name use "IssueHistory".
   */
  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController actionController, String templateName, Map<String, Object> templateParameters) {
    super(actionController, null, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueHistory", templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent() {
    super(null, null, "IssueHistory");
  }

  /**
   * Writes the outer "issue-history" div and one nested block per changed issue. Every
   * increaseIndent is matched by a decreaseIndent before the div it opened is closed, so
   * indentation returns to its starting level. An empty map yields just the empty wrapper div.
   */
  protected void renderTemplate(Map<String, Object> mpsRefs, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"issue-history\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The "changed" map is cast from the untyped parameter map and fetched again at each use
      // rather than held in a local, so it must be present and be a Map keyed by Entity.
      Iterator iterator = MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).keySet().iterator();
      Entity issue;

      while(iterator.hasNext()) {
        {
          issue = (Entity) iterator.next();
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"");
            // The CSS class is not written literally: it is the id that InlineClassIdMap returns
            // for this generated key.
            builderContext.append(InlineClassIdMap.getInstance().getId("IssueHistory_vp0p0_a0a0a0a0a0a0a0a0a0a0"));
            builderContext.append("\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("[");
            // Start of the "[start - end]" range: the history-updated time of the IssueChange's
            // previous entity, converted to the current resident user's time zone, printed in
            // short date-time style and HTML-escaped.
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).previous(), "Issue")).getHistoryUpdated(MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).previous()), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
            builderContext.append(" - ");
            // End of the range, computed the same way from the next entity.
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).next(), "Issue")).getHistoryUpdated(MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).next()), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.shortDateTime(), null)));
            builderContext.append("] Issue <a");
            builderContext.append(" href=\"");
            // The href is the "Issue" template URI with an issueId query parameter, converted
            // through the "typeConvertManager" bean. The link text on the next line is the same
            // id, escaped.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
            builderContext.append("</a>:");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"history-item\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<h3>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // The updater comes from the "updatedBy" association of the key entity itself, not of
            // the previous or next entities.
            builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne(issue, "updatedBy"))));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span class=\"light\">");
            // Same time source as the range end, but printed with the full date-time format.
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((IssueImpl) DnqUtils.getPersistentClassInstance(MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).next(), "Issue")).getHistoryUpdated(MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).next()), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateTimeFormat.fullDateTime(), null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</h3>");
            builderContext.appendNewLine();

            // Child parameters: "current" is the map key, while "previous" and "next" come from
            // that key's IssueChange.
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("current", issue);
            childTemplateParameters.put("previous", MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).previous());
            childTemplateParameters.put("next", MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).next());

            TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childComponent;
            if (currentComponent != null) {
              // The child name is derived from "ic" and the issue, so each issue row gets its own
              // child name.
              String childName = ParameterUtil.getParameterString("ic", issue);
              // An existing child registered under that name is reused with fresh parameters;
              // otherwise a new child is created under the current component.
              childComponent = builderContext.getOldChildTemplateComponent(childName);
              if (childComponent == null) {
                childComponent = new IssueChange_HtmlTemplateComponent(currentComponent, childName, childTemplateParameters);
              } else {
                childComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              // Without a current component, the child is standalone and has no parent.
              childComponent = new IssueChange_HtmlTemplateComponent();
              childComponent.setTemplateParameters(childTemplateParameters);
            }
            // Every child shares the ref name "ic", and the issue is stored as the call parameter
            // that tells them apart.
            childComponent.setRefName("ic");
            childComponent.setCallParam(issue);

            // Registration uses the child's template name, which is childName for children created
            // above.
            TemplateComponent componentParent = builderContext.getCurrentTemplateComponent();
            if (componentParent != null) {
              componentParent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);

            }
            // Renders the child's markup at the current indent, inside the "history-item" div.
            TemplateComponent.buildTemplateComponent(childComponent, builderContext);
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            // Closes the per-issue wrapper div opened at the top of the loop.
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors the child creation in renderTemplate without writing markup. Here a child is
   * registered with the parent only when a current component exists; the standalone branch passes
   * its parameters through the constructor, and no ref name or call parameter is set.
   */
  protected void doBuildComponentTree(Map<String, Object> mpsRefs, TBuilderContext builderContext) {
    {
      Iterator iterator = MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).keySet().iterator();
      Entity issue;

      while(iterator.hasNext()) {
        {
          issue = (Entity) iterator.next();
          {

            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("current", issue);
            childTemplateParameters.put("previous", MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).previous());
            childTemplateParameters.put("next", MapSequence.fromMap((Map<Entity, IssueChange>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changed")).get(issue).next());

            TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childComponent;
            if (currentComponent != null) {
              String childName = ParameterUtil.getParameterString("ic", issue);
              childComponent = builderContext.getOldChildTemplateComponent(childName);
              if (childComponent != null) {
                childComponent.setTemplateParameters(childTemplateParameters);
              } else {
                childComponent = new IssueChange_HtmlTemplateComponent(currentComponent, childName, childTemplateParameters);
              }
              currentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
            } else {
              childComponent = new IssueChange_HtmlTemplateComponent(childTemplateParameters);
            }

            // Recurses into the child so its own subtree is built too.
            TemplateComponent.buildComponentTree(childComponent, builderContext);

          }
        }
      }
    }
  }
}
