/*
 * Renders an issue's voters panel as HTML. The panel is a div holding one column of IssueVoter
 * child components for the issue's own voters and, when there are any, a headed second column for
 * voters of its duplicate issues. renderTemplate writes the markup and builds the children, while
 * doBuildComponentTree builds the same children without markup. Both read the duplicate voters
 * through getDuplicateVoters, which computes duplicateVoters and voteFor lazily; the before-render
 * handler clears duplicateVoters so each render computes it again. reload refreshes the panel and
 * sends script that updates a vote counter on the page.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueVotersList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Lazy cache of duplicate voters; null means it has not been computed since the last render
   * started, and it also stays null when the issue is not a duplicate root.
   */
  private Iterable<Entity> duplicateVoters;
  // voter -> duplicate issue the voter voted for
  private Map<Entity, Entity> voteFor;

  /**
   * The constructors only pass their arguments to TemplateComponent, filling the missing
   * controller or parent with null.
   */
  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the component registers as "IssueVotersList".
   */
  public IssueVotersList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueVotersList", templateParameters);
  }

  public IssueVotersList_HtmlTemplateComponent() {
    super(null, null, "IssueVotersList");
  }

  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Clearing the cache here makes the next getDuplicateVoters call compute from the current
        // votes; voteFor is only replaced when that computation actually runs.
        IssueVotersList_HtmlTemplateComponent.this.duplicateVoters = null;
      }
    };
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" template parameter, falling back to the labeled input name "votersList", and
    // stores it as the element a refresh replaces.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersList"));
    this.setRefreshElementId(id);

    // When this returns true the hidden form has been handled and none of the panel body is
    // written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("votersList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked by the builder context and HTML-escaped before going into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("votersList"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"column-3\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Direct voters are sorted by UserPresentation, and each gets an IssueVoter child given that
    // user and this same issue.
    for (Entity user : UserPresentation.sort(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters"))) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", user);
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;

      if (currentTemplateComponent != null) {
        String childTemplateName = "IssueVoter";
        // Reusing the previous render's child of the same template name keeps that component and
        // only swaps in new parameters; a fresh child is created only when none exists.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the child is built standalone, with no controller or parent.
        childTemplateComponent = new IssueVoter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }

      childTemplateComponent.setRefName("IssueVoter");

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name lets the next render or tree build find it
        // again through getOldChildTemplateComponent.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The first call during a render computes the duplicate voters; the later sort in this method
    // reads the cached list.
    if (!(QueryOperations.isEmpty((((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters())))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"watchers-role\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("IssueVotersList.Voters_for_duplicated_issues", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"column-3\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      for (Entity user : UserPresentation.sort((((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters()))) {
        builderContext.appendIndent();
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", user);
        // Unlike the first loop, the child's issue is the one looked up in voteFor for this voter
        // rather than the panel's issue.
        childTemplateParameters.put("issue", MapSequence.fromMap(voteFor).get(user));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          String childTemplateName = "IssueVoter";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueVoter_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }

        childTemplateComponent.setRefName("IssueVoter");

        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }

        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children, in the same order and with the same parameters, as renderTemplate,
   * but writes no markup and sets no ref name.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    for (Entity user : UserPresentation.sort(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "voters"))) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("user", user);
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

      if (currentTemplateComponent != null) {
        String childTemplateName = "IssueVoter";

        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        // Every child is registered on the current component before its own subtree is built.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The standalone case here uses the parameters-only constructor, so the child's template
        // name is "IssueVoter".
        childTemplateComponent = new IssueVoter_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    // No before-render reset happens on this path, so an already computed duplicateVoters list is
    // reused as it stands.
    if (!(QueryOperations.isEmpty(((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters()))) {

      for (Entity user : UserPresentation.sort((((IssueVotersList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDuplicateVoters()))) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("user", user);
        // The issue parameter again comes from voteFor, matching the second loop of
        // renderTemplate.
        childTemplateParameters.put("issue", MapSequence.fromMap(voteFor).get(user));
        TemplateComponent childTemplateComponent;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

        if (currentTemplateComponent != null) {
          String childTemplateName = "IssueVoter";

          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssueVoter_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }

          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssueVoter_HtmlTemplateComponent(childTemplateParameters);
        }

        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }


  }

  // Voters of the duplicates of this issue who did not vote for the issue itself
  public Iterable<Entity> getDuplicateVoters() {

    // Computes only when the cache is empty and the issue's persistent class reports it as a
    // duplicate root; in every other case the current field value is returned unchanged.
    if ((this.duplicateVoters == null) && ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).isDuplicateRoot((Entity)this.getTemplateParameters().get("issue"))) {
      // A fresh map is used on each computation, so entries from an earlier render do not carry
      // over.
      this.voteFor = MapSequence.fromMap(new HashMap<Entity, Entity>());
      final Entity currentUser = CurrentUserResidence.getResident();
      // voteFor is handed to getAllVoters along with the issue, and both loops later read it for
      // each duplicate voter.
      Iterable<Entity> allVoters = ((IssueImpl)DnqUtils.getPersistentClassInstance((Entity)this.getTemplateParameters().get("issue"), "Issue")).getAllVoters(this.voteFor, (Entity)this.getTemplateParameters().get("issue"));
      // Removes everyone who voted for this issue directly; for example, if allVoters yields u1,
      // u2 and u3 and the issue's voters are u1 and u2, only u3 remains.
      Iterable<Entity> notVotedForThis = QueryOperations.exclude(allVoters, AssociationSemantics.getToMany((Entity)this.getTemplateParameters().get("issue"), "voters"));
      this.duplicateVoters = Sequence.fromIterable(notVotedForThis).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // Drops null entries from the remaining voters.
          return !(EntityOperations.equals(it, null));
        }
      });
      // When the current user is among this issue's voters, any entry equal to that user is
      // filtered out as well.
      boolean voteForThisIssue = QueryOperations.contains(AssociationSemantics.getToMany((Entity)this.getTemplateParameters().get("issue"), "voters"), currentUser);
      if (voteForThisIssue) {
        this.duplicateVoters = Sequence.fromIterable(this.duplicateVoters).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(EntityOperations.equals(it, currentUser));
          }
        });
      }
      // Turning the filtered sequence into a list fixes its contents, so the emptiness check and
      // the sorting in the render methods see the same elements.
      this.duplicateVoters = Sequence.fromIterable(this.duplicateVoters).toListSequence();
    }
    return this.duplicateVoters;
  }

  /**
   * Queues a refresh of this component, then script that rewrites the page's vote counter.
   */
  public void reload() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var votes = ");
        // Reads the issue's integer "votes" property with null as the default, so the script line
        // becomes "var votes = null;" when the property is unset.
        builderContext.append(String.valueOf((Object)PrimitiveAssociationSemantics.get((Entity)IssueVotersList_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "votes", Integer.class, null)));
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The counter shows " (3)" for 3 votes; for 0 or null the comparison with 0 is false and
        // the counter text is cleared.
        builderContext.append("$(\"#\" + \"issueVotersCounter\").text(votes > 0 ?\" (\" + votes + \")\" :\"\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
