/*
 * Renders the list of tags the current user may apply to an issue, and adds or removes a tag when
 * one of the list's buttons is clicked. Before each render, the component stores the filtered tags
 * in a field, and renderTemplate then walks that field to write one list item per tag. Click
 * handlers read the tag from the button's p0 parameter, check the rules again, change the issue's
 * "tags" association, and then call invokeTagChange. That call flushes the session, queues a
 * refresh of this list, and invokes the "tagsChanged" callback from the template parameters. The
 * "issue" and "tagsChanged" template parameters must be supplied by the caller.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class MobileAddTag_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filled by the before-render handler and read by renderTemplate, so it reflects the tags and
   * permissions at the moment of the latest render.
   */
  private Iterable<Entity> issueTags;

  public MobileAddTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAddTag_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileAddTag_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileAddTag_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAddTag_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileAddTag", templateParameters);
  }

  public MobileAddTag_HtmlTemplateComponent() {
    super(null, null, "MobileAddTag");
  }

  /**
   * Registers one before-render hook and three event handlers: two for the per-tag button clicks
   * and one for a named method-call event.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Takes the current user's tags and keeps only those that canTagUntagIssue allows for this
        // issue and user; the filter runs lazily whenever issueTags is iterated.
        MobileAddTag_HtmlTemplateComponent.this.issueTags = Sequence.fromIterable(IssueTagImpl.getTags(CurrentUserResidence.getResident())).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return IssueTagImpl.canTagUntagIssue((Entity)MobileAddTag_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), it, CurrentUserResidence.getResident());
          }
        });
      }
    };

    // The permission is checked again at click time, because the tag comes back from the client in
    // p0 and may no longer be allowed.
    addEventHandler(new TemplateEventHandler(getWidget("removeTag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (IssueTagImpl.canTagUntagIssue((Entity)MobileAddTag_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), (Entity)HtmlComponentUtil.getParameter(0, Entity.class), CurrentUserResidence.getResident())) {
          // Removes the link from both sides: the issue's "tags" and the tag's "issues".
          UndirectedAssociationSemantics.removeManyToMany((Entity)MobileAddTag_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "tags", "issues", (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
          MobileAddTag_HtmlTemplateComponent.this.invokeTagChange((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("addTag").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both conditions must hold, so clicking the add button of a tag the issue already has
        // does nothing and no duplicate link is created.
        if (MobileAddTag_HtmlTemplateComponent.this.isNotTagged((Entity)HtmlComponentUtil.getParameter(0, Entity.class)) && IssueTagImpl.canTagUntagIssue((Entity)MobileAddTag_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), (Entity)HtmlComponentUtil.getParameter(0, Entity.class), CurrentUserResidence.getResident())) {
          UndirectedAssociationSemantics.createManyToMany((Entity)MobileAddTag_HtmlTemplateComponent.this.getTemplateParameters().get("issue"), "tags", "issues", (Entity)HtmlComponentUtil.getParameter(0, Entity.class));
          MobileAddTag_HtmlTemplateComponent.this.invokeTagChange((Entity)HtmlComponentUtil.getParameter(0, Entity.class));
        }
      }
    }));
    // Runs isNotTagged on the tag passed in the "__param__tag" event parameter.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isNotTagged")) {
      public void handle() {
        MobileAddTag_HtmlTemplateComponent.this.isNotTagged((Entity)ControllerOperations.getEventParameter("__param__tag", Entity.class));
      }
    });
  }

  /**
   * Writes a ul with one li per permitted tag; each li holds an optional Untag button and an add
   * button with the tag's icon and name.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addTagList")});
    // The list's element id is registered as the refresh target, so HtmlTemplate.refresh(this) in
    // invokeTagChange replaces this ul.
    this.setRefreshElementId(id);
    // When the framework renders this component hidden, nothing below is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addTagList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addTagList")})));
    builderContext.append("\"");
    builderContext.append(" class=\"m-ul m-add-tag-list\"");
    builderContext.append(" data-role=\"none\"");
    builderContext.append(" role=\"none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // An empty filtered list still produces an empty ul, which keeps the refresh target in the
    // page.
    if (!(QueryOperations.isEmpty(((MobileAddTag_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).issueTags))) {
      for (Entity tag : issueTags) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" class=\"m-li ");
        // Marks the rows of tags the issue already carries. For example, with issue tags {A} and
        // visible tags {A, B}, only A's row gets m-tag-added.
        if (QueryOperations.contains(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "tags"), tag)) {
          builderContext.append("m-tag-added");
        }
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The Untag button is shown only for tags already on the issue; in the {A}, {A, B}
        // example, only A gets one.
        if (QueryOperations.contains(AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "tags"), tag) && IssueTagImpl.canTagUntagIssue((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), tag, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<button");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeTag"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // The tag is serialized into p0, which the click handlers read back with
          // HtmlComponentUtil.getParameter(0, Entity.class).
          builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // The tag is part of the id, so each row's button gets its own id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeTag"), tag})));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-button m-btn-decorator m-button m-btn-untag m-corners\"");
          builderContext.append(" data-role=\"none\"");
          builderContext.append(">");
          ((jetbrains.mps.internationalization.runtime.Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("MobileAddTag.Untag", builderContext, new Object[]{});
          builderContext.append("</button>");
          builderContext.appendNewLine();
        }
        // The add button is written for every tag, tagged or not; the isNotTagged check in its
        // handler makes it a no-op for tags already on the issue.
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addTag"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(tag)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addTag"), tag})));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button m-button-stealth m-inset\"");
        builderContext.append(" data-role=\"none\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"m-tag-ico ");
        // The icon's extra CSS class comes from the tag's persistent class instance.
        builderContext.append(((IssueTagImpl)DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getCssClass(tag));
        builderContext.append("\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"m-tagged-text\"");
        builderContext.append(">");
        // A tag with no name shows IssueFolderImpl.getNullName() instead, escaped like any other
        // name.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</button>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }

  /**
   * The order matters here: the flush makes the association change visible before the refresh
   * re-renders the list, and the callback learns whether the star tag changed.
   */
  private void invokeTagChange(Entity tag) {
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    ((_FunctionTypes._void_P1_E0<Boolean>)this.getTemplateParameters().get("tagsChanged")).invoke(isStarClicked(tag));
  }

  /**
   * True when the given tag equals the current user's tag looked up with IssueTagImpl.getStar(),
   * with false passed as the last argument.
   */
  public boolean isStarClicked(Entity tag) {
    return nullSafeEqualsStar(tag, IssueTagImpl.getTag(CurrentUserResidence.getResident(), IssueTagImpl.getStar(), false));
  }

  /**
   * Filters the issue's tags for one equal to the given tag and compares the first match with
   * null, so the result is true when no match is found.
   */
  private boolean isNotTagged(final Entity tag) {
    return EntityOperations.equals(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany((Entity)this.getTemplateParameters().get("issue"), "tags")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return nullSafeEqualsTag(it, tag);
      }
    })), null);
  }

  /**
   * Two nulls count as equal, and a null first argument never equals a non-null second one.
   */
  private static boolean nullSafeEqualsStar(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsTag(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
