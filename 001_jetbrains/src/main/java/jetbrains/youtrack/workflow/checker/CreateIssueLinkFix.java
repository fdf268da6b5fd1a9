/*
 * Builds a quick fix that sets up an issue link type described by a field requirement. The
 * constructor reads the requirement's name and nested fields once and stores the type name, the
 * direction and the two end names. apply passes these to IssueLinkTypeAux, getDescription renders
 * them as an HTML sentence, and isAccessible limits the fix to application administrators.
 */
package jetbrains.youtrack.workflow.checker;

import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CreateIssueLinkFix extends QuickFix {
  private final String linkTypeName;
  private final boolean directed;
  private final String outwardName;
  private final String inwardName;

  public CreateIssueLinkFix(Entity project, FieldRequirement requirement) {
    super(project);
    linkTypeName = requirement.getName();
    Iterable<FieldRequirement> fields = requirement.getType().getFields();
    // More than one nested field makes the type directed. With two fields the first gives the
    // outward name and the last the inward name; with a single field both names are that field's
    // name.
    directed = Sequence.fromIterable(fields).count() > 1;
    outwardName = Sequence.fromIterable(fields).first().getName();
    if (directed) {
      inwardName = Sequence.fromIterable(fields).last().getName();
    } else {
      inwardName = outwardName;
    }
  }

  public void apply() {
    IssueLinkTypeAux.getIssueLinkPrototype(linkTypeName, outwardName, inwardName, directed, false);
  }

  public String getDescription() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Create ");
        // Each dynamic value is HTML-escaped before it goes between the literal markup, and the
        // inward name is printed before the outward one.
        builderContext.append(HtmlStringUtil.html(directed ? "Directed" : "Undirected"));
        builderContext.append(" issue link type <b>");
        builderContext.append(HtmlStringUtil.html(linkTypeName));
        builderContext.append("</b> with inward name &quot;<b>");
        builderContext.append(HtmlStringUtil.html(inwardName));
        builderContext.append("</b>&quot; and outward name &quot;<b>");
        builderContext.append(HtmlStringUtil.html(outwardName));
        builderContext.append("</b>&quot;");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public boolean isAccessible(Entity user) {
    // Resolves the entity to its persistent User instance and checks ADMIN_APP against the same
    // user.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_APP, user);
  }
}
