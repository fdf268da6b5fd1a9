/*
 * Turns one or more project versions into a command that links issues to, or unlinks them from,
 * those versions. Versions are gathered first, through a constructor and then addVersion. execute
 * then runs once per issue, editing either the fixVersions/fixIssues or the
 * affectsVersions/affectsIssues many-to-many link, depending on the category. One rule drives both
 * the "Set" verb in getPresentation and the clear-then-link branch in execute: a single FIXEDIN
 * version with no command type replaces the issue's fixed-in versions.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VersionCommandExecutor implements ICommandExecutor {
  /**
   * Versions in insertion order; addVersion does no duplicate check, so the same entity can appear
   * twice.
   */
  private List<Entity> versions = ListSequence.fromList(new ArrayList<Entity>());
  private BaseField category;
  /**
   * A null command type means the default action: "Set" for a single fixed-in version, otherwise
   * add.
   */
  private PredefinedCommandType commandType;
  private Context ctx;

  public VersionCommandExecutor(BaseField category, PredefinedCommandType commandType, Context context, Entity version) {
    this(category, commandType, context);
    this.addVersion(version);
  }

  public VersionCommandExecutor(BaseField category, PredefinedCommandType commandType, Context context) {
    this.category = category;
    this.commandType = commandType;
    this.ctx = context;
  }

  public BaseField getCategory() {
    return this.category;
  }

  /**
   * Joins the version names, each followed by a space, so versions "1.0" and "2.0" give "1.0 2.0
   * ". A nameless version shows as "<no version>", and an empty list gives "".
   */
  public String getDebugDescription() {
    final StringBuilder sb = new StringBuilder();
    ListSequence.fromList(this.versions).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        sb.append(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no version>"))).append(" ");
      }
    });
    return sb.toString();
  }

  /**
   * Package-private; VersionFilterCreator.create calls it to fold further versions into an
   * executor already registered for the same category.
   */
  void addVersion(Entity v) {
    ListSequence.fromList(this.versions).addElement(v);
  }

  public String getPresentation() {
    String action = null;
    // With exactly one version, FIXEDIN and a null command type, the verb is "Set". With two
    // versions, or with AFFECTS, a null type falls back to the name of the add command.
    if (QueryOperations.getSize(this.versions) == 1 && this.category == PredefinedField.FIXEDIN && this.commandType == null) {
      action = "Set";
    } else {
      action = (this.commandType == null ? PredefinedCommandType.add.getName() : this.commandType.getName());
    }

    return this.getPresentation(action, this.category.getPresentation(), this.getDebugDescription());
  }

  /**
   * The version parameter receives the category presentation and name receives the joined version
   * names. All three are HTML-escaped, so only the bold tags reach the output as markup.
   */
  private String getPresentation(final String action, final String version, final String name) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append(HtmlStringUtil.html(action));
        builderContext.append(" ");
        builderContext.append(HtmlStringUtil.html(version));
        builderContext.append(" <b>");
        builderContext.append(HtmlStringUtil.html(name));
        builderContext.append("</b>");
      }
    }, false);
  }

  public void execute(final Entity it) {
    // A category other than FIXEDIN or AFFECTS leaves the issue unchanged.
    if (this.category == PredefinedField.FIXEDIN) {
      if (this.commandType == null && QueryOperations.getSize(this.versions) == 1) {
        // set 
        UndirectedAssociationSemantics.clearManyToMany(it, "fixVersions", "fixIssues");
        ListSequence.fromList(this.versions).visitAll(new IVisitor<Entity>() {
          public void visit(Entity version) {
            UndirectedAssociationSemantics.createManyToMany(it, "fixVersions", "fixIssues", version);
          }
        });
      } else if (this.commandType != null && this.commandType != PredefinedCommandType.add) {
        // remove 
        ListSequence.fromList(this.versions).visitAll(new IVisitor<Entity>() {
          public void visit(Entity version) {
            UndirectedAssociationSemantics.removeManyToMany(it, "fixVersions", "fixIssues", version);
          }
        });
      } else {
        // add 
        Sequence.fromIterable(QueryOperations.exclude(this.versions, new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "fixVersions")))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity version) {
            UndirectedAssociationSemantics.createManyToMany(it, "fixVersions", "fixIssues", version);
          }
        });
      }
    } else if (this.category == PredefinedField.AFFECTS) {
      // AFFECTS has no set form; a null type, even with a single version, adds.
      if (this.commandType != null && this.commandType != PredefinedCommandType.add) {
        // remove 
        if (this.commandType == PredefinedCommandType.remove) {
          ListSequence.fromList(this.versions).visitAll(new IVisitor<Entity>() {
            public void visit(Entity version) {
              UndirectedAssociationSemantics.removeManyToMany(it, "affectsVersions", "affectsIssues", version);
            }
          });
        }
      } else {
        // add 
        Sequence.fromIterable(QueryOperations.exclude(this.versions, new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "affectsVersions")))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity version) {
            UndirectedAssociationSemantics.createManyToMany(it, "affectsVersions", "affectsIssues", version);
          }
        });
      }
    }
  }
}
