/*
 * Attaches a tag, fetched by name for the current user through IssueTagImpl.getTag, to each issue
 * the command runs on. This needs the CREATE_WATCH_FOLDER permission. The tag entity is fetched on
 * the first permitted execute and kept in newTag, so later calls on the same executor link every
 * further issue to that one tag. getPresentation renders a localized label with the escaped tag
 * name in bold.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddNewTagCommandExecutor extends BaseCommandExecutor {
  /**
   * Stays null until the first permitted execute, then holds the tag for the rest of this
   * executor's life.
   */
  private Entity newTag = null;
  private String tagName;

  public AddNewTagCommandExecutor(String tag) {
    tagName = tag;
  }

  public void execute(final Entity it) {
    UserImpl user = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"));
    if (user.hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {
      if (EntityOperations.equals(newTag, null)) {
        // The lookup happens only once per executor, so a tag name is resolved a single time even
        // when many issues are tagged.
        newTag = IssueTagImpl.getTag(CurrentUserResidence.getResident(), tagName, true);
      }
      // The link is made from both ends in one call, the issue's "tags" side and the tag's
      // "issues" side.
      UndirectedAssociationSemantics.createManyToMany(it, "tags", "issues", newTag);
    } else {
      // A user without the permission gets a localized SecurityException, and no tag is fetched or
      // linked.
      throw new SecurityException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddNewTagCommandExecutor.You_have_no_rights_to_create_new_tag", new Object[0]));
    }
  }

  public String getDebugDescription() {
    return tagName;
  }

  public String getPresentation() {
    // The tag name passes through HtmlStringUtil.html before it is wrapped in a bold span, so
    // markup in a tag name is escaped. The span is the argument that fills the {0} slot of the
    // localized message.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddNewTagCommandExecutor.Add_new_tag_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(getDebugDescription()));
            builderContext.append("</span>");
          }
        }});
      }
    }, false);
  }
}
