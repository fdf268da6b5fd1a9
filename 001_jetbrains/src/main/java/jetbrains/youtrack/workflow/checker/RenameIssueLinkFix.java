/*
 * A quick fix that renames one direction of an issue link prototype to the field name a rule
 * requires. apply and getDescription both call initQuickFix first. That method walks the rule's
 * requirements to find the field whose type is this fix's type requirement, and it loads the
 * IssueLinkPrototype named after that field. It then chooses the outward or inward direction from
 * the position of the fix's field requirement. If no prototype has that name, the description says
 * the fix can no longer be applied and apply changes nothing.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.requirement.FieldRequirement;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Rule;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class RenameIssueLinkFix extends QuickFix {
  /**
   * Null until initQuickFix finds the prototype, and kept after that.
   */
  private Entity linkPrototype;
  private String newName;
  /**
   * Stays true unless initQuickFix finds a prototype and picks the inward direction.
   */
  private boolean outward = true;
  private final Rule rule;
  private final TypeRequirement typeRequirement;
  private final FieldRequirement fieldRequirement;

  public RenameIssueLinkFix(Entity project, Rule rule, TypeRequirement typeRequirement, FieldRequirement fieldRequirement) {
    super(project);
    this.rule = rule;
    this.typeRequirement = typeRequirement;
    this.fieldRequirement = fieldRequirement;
  }

  @Override
  public void apply() {
    // The prototype is loaded lazily, so apply must load it before the null check. That check
    // covers a prototype that has been deleted or renamed since the problem was found.
    initQuickFix();
    if (!EntityOperations.equals(linkPrototype, null)) {
      if (outward) {
        PrimitiveAssociationSemantics.set(linkPrototype, "sourceToTarget", newName, String.class);
      } else {
        // An inward rename also sets directed to true, and only then does it write the
        // targetToSource name.
        PrimitiveAssociationSemantics.set(linkPrototype, "directed", true, Boolean.class);
        PrimitiveAssociationSemantics.set(linkPrototype, "targetToSource", newName, String.class);
      }
    }
  }

  @Override
  public String getDescription() {
    initQuickFix();
    String description;
    if (EntityOperations.equals(linkPrototype, null)) {
      description = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RenameIssueLinkFix.Quick_fix_can_t_be_applied_anymore", new Object[0]);
    } else {
      // The direction word fills the first placeholder as plain text. The link name, the current
      // name in that direction and the new name follow, each escaped and shown in bold.
      final String expectedLinkDirection = (outward ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RenameIssueLinkFix.Outward", new Object[0]) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RenameIssueLinkFix.Inward", new Object[0]));
      description = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext _context) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("RenameIssueLinkFix.Change_{outward_or_inward}_name_of_link_{1}_from_{2}_to_{3}", _context, new Object[]{expectedLinkDirection, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext _context) {
              _context.append("<span class=\"bold\">");
              _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null)));
              _context.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext _context) {
              _context.append("<span class=\"bold\">");
              _context.append(HtmlStringUtil.html((outward ? ((String) PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTarget", String.class, null)) : ((String) PrimitiveAssociationSemantics.get(linkPrototype, "targetToSource", String.class, null)))));
              _context.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            @Override
            public void invoke(TBuilderContext _context) {
              _context.append("<span class=\"bold\">");
              _context.append(HtmlStringUtil.html(newName));
              _context.append("</span>");
            }
          }});
        }
      }, false);
    }
    return description;
  }

  /**
   * Searches only while no prototype is cached. After a success, later calls reuse it, but a
   * failed lookup repeats on every call. The labeled break stops the whole nested loop at the
   * first field requirement whose subtree references typeRequirement. If none does, the method
   * throws IllegalAccessError.
   */
  private void initQuickFix() {
    if (EntityOperations.equals(linkPrototype, null)) {
      Iterable<TypeRequirement> typeRequirements = this.rule.getRequirements();
      FieldRequirement linkField = null;
      search:
      for (TypeRequirement requirement : Sequence.fromIterable(typeRequirements)) {
        for (FieldRequirement r : Sequence.fromIterable(requirement.getFields())) {
          linkField = findFieldRequirement(r);
          if (linkField != null) {
            break search;
          }
        }
      }
      if (linkField == null) {
        throw new IllegalAccessError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("RenameIssueLinkFix.Link_requirement_not_found_for_type_{0}", new Object[]{this.typeRequirement.getName()}));
      }

      // The query runs across all IssueLinkPrototype entities, not per project, and takes the
      // first one whose name equals the link field's name.
      linkPrototype = QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("name", linkField.getName())));

      if (EntityOperations.equals(linkPrototype, null)) {
        return;
      }

      Iterable<FieldRequirement> fields = this.typeRequirement.getFields();
      // The fix's field is outward only when it equals the first field of the type requirement.
      // For example, with fields [A, B], A renames sourceToTarget and B renames targetToSource.
      this.outward = fieldRequirement.equals(Sequence.fromIterable(fields).first());
      this.newName = this.fieldRequirement.getName();
    }

  }

  /**
   * Depth-first search. It returns the requirement itself when its type is the same instance as
   * typeRequirement. Otherwise it returns the first match among the fields of its type, or null.
   */
  private FieldRequirement findFieldRequirement(FieldRequirement requirement) {
    FieldRequirement result = null;
    if (requirement.getType() == this.typeRequirement) {
      result = requirement;
    } else {
      for (FieldRequirement r : Sequence.fromIterable(requirement.getType().getFields())) {
        result = findFieldRequirement(r);
        if (result != null) {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Only users with the ADMIN_APP permission may see or apply this fix.
   */
  @Override
  public boolean isAccessible(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_APP, user);
  }
}
