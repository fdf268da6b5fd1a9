/*
 * Renders a "watcher details" HTML block for one user and one issue, both taken from the template
 * parameters. The before-render handler set up in initEventHandlers works out whether the user can
 * get e-mail or Jabber notifications and what watch-rule mask applies, and stores the results in
 * the mask and disableNotificationsReason fields. renderTemplate then reads those two fields. It
 * shows the reason text if one was set, and otherwise lists each tag rule type whose bit is in the
 * mask. If the handler has not run, the mask stays 0 and the reason stays null, so an empty list
 * is rendered.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WatcherDetails_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Bitwise OR of the user's watch-rule masks on the issue's tags, kept only to tag rule bits; set
   * by the before-render handler.
   */
  private int mask;
  /**
   * Ready-made HTML that replaces the notification list; null means the list is rendered instead.
   */
  private String disableNotificationsReason;

  public WatcherDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WatcherDetails_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name fall back to "WatcherDetails".
   */
  public WatcherDetails_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WatcherDetails", templateParameters);
  }

  public WatcherDetails_HtmlTemplateComponent() {
    super(null, null, "WatcherDetails");
  }


  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        String emailReason = getEmailReason();
        String jabberReason = getJabberReason();

        // The mask is computed even when both channels are blocked, because renderTemplate only
        // consults it when the reason is null.
        mask = getMask();

        // A reason is shown only when both channels are unavailable; if just one is blocked, the
        // user still counts as receiving notifications.
        if (emailReason != null && jabberReason != null) {
          disableNotificationsReason = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("<b>User won&#39;t get notifications because: </b>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<ul");

              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<li");

              builderContext.append(">");
              // Reason strings are HTML-escaped here, so the finished markup can later be appended
              // unescaped.
              builderContext.append(HtmlStringUtil.html(emailReason));
              builderContext.append("</li>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<li");

              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(jabberReason));
              builderContext.append("</li>");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</ul>");
              builderContext.appendNewLine();
            }
          }, false);
        } else if (mask == 0) {
          disableNotificationsReason = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(final TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("<b>This user switched off notifications on his starred issues</b>");
              builderContext.appendNewLine();
            }
          }, false);
        } else {
          disableNotificationsReason = null;
        }
      }
    };
  }

  protected void onEnter() {
    // Defaults the flag to false so that the Boolean cast and unboxing in renderTemplate never
    // meet a missing value.
    if (getTemplateParameters().get("showInitiallIssue") == null) {
      getTemplateParameters().put("showInitiallIssue", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" parameter if present, otherwise the component's full labeled input name, and
    // registers it as the refresh target.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watcherDetails"));


    setRefreshElementId(id);
    // When tryRenderHidden handles the component, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }


    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("watcherDetails"));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);


    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("watcherDetails"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showInitiallIssue")) {
      builderContext.appendIndent();
      builderContext.append("This user inititally watched issue ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Prints the id of the issue entity passed as the "issue" parameter, wrapped as its
      // persistent Issue class.
      builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getId(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    if (disableNotificationsReason == null) {
      builderContext.appendIndent();
      builderContext.append("<b>Receives notifications:</b>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each tag rule type whose bit is set in the mask adds one item. For example, a mask with
      // two tag-rule bits set yields two list items.
      for (RuleType ruleType : RuleType.getTagsRuleTypes()) {
        if (ruleType.is(mask)) {
          builderContext.appendIndent();
          builderContext.append("<li>");
          builderContext.append(HtmlStringUtil.html(ruleType.getName()));
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // Appended without escaping because the handler already built it as markup with the escaped
      // reasons inside.
      builderContext.append(disableNotificationsReason);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private String getEmailReason() {
    String emailReason = null;
    // Checks run in a fixed order and the first match wins: global SMTP switch, then empty user
    // email, then the profile opt-out flag; null means e-mail can be delivered.
    if (!((boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null))) {
      emailReason = "E-mail notifications are disabled";
    } else if (isEmpty_7j5idr_a0a1a3(PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("user")), "email", String.class, null))) {
      emailReason = "User hasn't specified an email";
    } else if ((boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("user")), "profile"), "disableEmailNotifications", Boolean.class, null)) {
      emailReason = "User disabled e-mail notifications";
    }
    return emailReason;
  }

  private String getJabberReason() {
    String jabberReason = null;
    // Same three-step order as the e-mail check, applied to the Jabber switch, account name and
    // profile flag.
    if (!((boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableJabber", Boolean.class, null))) {
      jabberReason = "Jabber notifications are disabled";
    } else if (isEmpty_7j5idr_a0a1a4(PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("user")), "jabberAccountName", String.class, null))) {
      jabberReason = "User hasn't specified a jabber account name";
    } else if ((boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) getTemplateParameters().get("user")), "profile"), "disableJabberNotifications", Boolean.class, null)) {
      jabberReason = "User disabled jabber notifications";
    }
    return jabberReason;
  }

  // Combines the masks of the user's watch rules on the issue's tags, limited to tag rule types
  private int getMask() {
    int mask = 0;
    // Selects distinct watch rules reachable from the issue's tags and owned by the user. ORing
    // them merges their bits, for example 0b0101 | 0b0011 = 0b0111.
    for (Entity watchRule : Sequence.fromIterable(QueryOperations.query(QueryOperations.selectManyDistinct(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("issue")), "tags"), "watchRules"), "WatchRule", new LinkEqual("owner", ((Entity) getTemplateParameters().get("user")))))) {
      mask = (mask | ((int) PrimitiveAssociationSemantics.get(watchRule, "mask", Integer.class, null)));
    }
    // Clears every bit that is not a tag rule type. For example, 0b0111 & 0b0011 leaves 0b0011;
    // with no matching rules the result stays 0.
    mask = (mask & RuleType.getTagsRuleMask());
    return mask;
  }

  public static boolean isEmpty_7j5idr_a0a1a3(String str) {
    // Only null and "" count as empty; a whitespace-only string does not.
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_7j5idr_a0a1a4(String str) {
    return str == null || str.length() == 0;
  }
}
