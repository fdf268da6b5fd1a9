/*
 * Helpers for showing issue history. getChangeRenderer and getChangeRendererForRelatedComments
 * each return a three-argument function over (change, next, current) entities. The first renders
 * the IssueChange template to a string. The second renders the CommentChange template and also
 * works out which attachments were added or removed between two snapshots, wrapping everything in
 * an IssueHistoryItem. changeIsEmpty and itemIsEmpty decide whether those results carry anything
 * to show. getLegacyFieldChanges builds a map from field keys to objects comparing a fixed set of
 * fields of two issue entities.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.issueCommon.IssueHistoryItem;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

public class IssueChangeUtil {
  /**
   * Private constructor: the class offers only static helpers and is never instantiated.
   */
  private IssueChangeUtil() {
  }

  /**
   * The returned function binds change, next and current to the template parameters "previous",
   * "next" and "current". It returns the IssueChange markup as a string, produced through
   * ContentBuilder.toString with false as its second argument.
   */
  public static _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Entity> getChangeRenderer() {
    return new _FunctionTypes._return_P3_E0<String, Entity, Entity, Entity>() {
      public String invoke(final Entity change, final Entity next, final Entity current) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            // These three keys are the names under which the child template looks up the
            // snapshots, so they must not be renamed on one side only.
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("previous", change);
            childTemplateParameters.put("next", next);
            childTemplateParameters.put("current", current);

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            // Inside a parent component, a child already known under "IssueChange" is reused with
            // fresh parameters, and a new one is created only when none exists. With no parent, a
            // standalone component is created and given the parameters.
            if (currentTemplateComponent != null) {
              String childTemplateName = "IssueChange";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new IssueChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new IssueChange_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            // Sets the child's reference name to "IssueChange" in both creation paths.
            childTemplateComponent.setRefName("IssueChange");

            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              // Registers the child with the parent under its template name; this is skipped when
              // rendering without a parent.
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            // Renders the child into the same builderContext, so its markup becomes part of the
            // string ContentBuilder.toString returns.
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
        }, false);
      }
    };
  }

  /**
   * Same rendering steps as getChangeRenderer, but with the CommentChange template. The result is
   * an IssueHistoryItem holding the rendered diff plus lists of added and removed attachments.
   */
  public static _FunctionTypes._return_P3_E0<? extends IssueHistoryItem, ? super Entity, ? super Entity, ? super Entity> getChangeRendererForRelatedComments() {
    return new _FunctionTypes._return_P3_E0<IssueHistoryItem, Entity, Entity, Entity>() {
      public IssueHistoryItem invoke(final Entity change, final Entity next, final Entity current) {
        String diff = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("previous", change);
            childTemplateParameters.put("next", next);
            childTemplateParameters.put("current", current);

            TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            TemplateComponent childTemplateComponent;
            if (currentTemplateComponent != null) {
              String childTemplateName = "CommentChange";
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new CommentChange_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new CommentChange_HtmlTemplateComponent();
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
            childTemplateComponent.setRefName("CommentChange");

            TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            builderContext.appendNewLine();
          }
        }, false);
        // Attachments are read from the later snapshot ("next") and the earlier one ("change")
        // through IssueImpl.getAttachments on each entity.
        Iterable<Entity> nextAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(next, "Issue")).getAttachments(next);
        Iterable<Entity> prevAttaches = ((IssueImpl) DnqUtils.getPersistentClassInstance(change, "Issue")).getAttachments(change);
        // Added attachments are those in next but not in change that are still attached to
        // current; removed ones are those in change but not in next. For example, with change
        // {a,b}, next {b,c} and current {b,c}, added is [c] and removed is [a]. If c is no longer
        // on current, added is empty.
        return new IssueHistoryItem(
            diff,
            Sequence.fromIterable(QueryOperations.intersect(
                QueryOperations.exclude(nextAttaches, prevAttaches),
                ((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getAttachments(current))
            ).toListSequence(),
            Sequence.fromIterable(QueryOperations.exclude(prevAttaches, nextAttaches)).toListSequence()
        );
      }
    };
  }


  /**
   * Treats null, or fewer than two characters, as empty; for example "" and "\n" give true and
   * "ab" gives false.
   */
  public static boolean changeIsEmpty(String change) {
    return (change == null) || (change.length() < 2);
  }

  /**
   * An item is empty only when its diff passes the same under-two-characters test and both
   * attachment lists are empty; the item itself must not be null, since its fields are read
   * directly.
   */
  public static boolean itemIsEmpty(IssueHistoryItem change) {
    return ((change.diff == null) || (change.diff.length() < 2)) && QueryOperations.isEmpty(change.addedAttachments) && QueryOperations.isEmpty(change.removedAttachments);
  }

  /**
   * Pairs the eight keys with the eight change objects by position, so the order of the keys array
   * and of the values array must stay aligned. The keys are lower-case lookups, while the labels
   * given to each change object are the display text. Single-valued fields get a getter for the
   * linked entity and a function naming it; multi-valued fields get a getter for the to-many link.
   */
  public static Map<String, LegacyFieldChange> getLegacyFieldChanges(Entity previous, Entity next) {
    return MapSequence.fromMapAndKeysArray(new HashMap<String, LegacyFieldChange>(), new String[]{"priority", "state", "type", "assignee", "subsystem", "affected version", "fix versions", "fixed in build"}).withValues(new LegacyFieldChange[]{
        new LegacySingleFieldChange(previous, next, "Priority", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
          public Entity invoke(Entity issue) {
            // Follows the issue's to-one "priority" link; the function below turns that entity
            // into its name, with "<no priority>" passed as the fallback.
            return AssociationSemantics.getToOne(issue, "priority");
          }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity priority) {
            return PrimitiveAssociationSemantics.get(priority, "name", String.class, "<no priority>");
          }
        }),
        new LegacySingleFieldChange(previous, next, "State", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
          public Entity invoke(Entity issue) {
            return AssociationSemantics.getToOne(issue, "state");
          }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity state) {
            return PrimitiveAssociationSemantics.get(state, "name", String.class, "<no state>");
          }
        }),
        new LegacySingleFieldChange(previous, next, "Type", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
          public Entity invoke(Entity issue) {
            return AssociationSemantics.getToOne(issue, "type");
          }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity type) {
            return PrimitiveAssociationSemantics.get(type, "name", String.class, "<no state>");
          }
        }),
        new LegacySingleFieldChange(previous, next, "Assignee", new _FunctionTypes._return_P1_E0<Entity, Entity>() {
          public Entity invoke(Entity issue) {
            return AssociationSemantics.getToOne(issue, "assignee");
          }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity user) {
            // Assignees are shown through UserImpl.getVisibleNameWithLogin rather than a plain
            // name property.
            return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
          }
        }),
        new LegacySubsystemFieldChange(previous, next),
        new LegacyMultiFieldChange(previous, next, "Affected version", new _FunctionTypes._return_P1_E0<Iterable<Entity>, Entity>() {
          public Iterable<Entity> invoke(Entity issue) {
            // Multi-valued fields read a to-many link, here "affectsVersions", and each version is
            // named through its "name" property with "<no name>" as the fallback.
            return AssociationSemantics.getToMany(issue, "affectsVersions");
          }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity version) {
            return PrimitiveAssociationSemantics.get(version, "name", String.class, "<no name>");
          }
        }),
        new LegacyMultiFieldChange(previous, next, "Fixed In version", new _FunctionTypes._return_P1_E0<Iterable<Entity>, Entity>() {
          public Iterable<Entity> invoke(Entity issue) {
            return AssociationSemantics.getToMany(issue, "fixVersions");
          }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity version) {
            return PrimitiveAssociationSemantics.get(version, "name", String.class, "<no name>");
          }
        }),
        new LegacyMultiFieldChange(previous, next, "Fixed In build", new _FunctionTypes._return_P1_E0<Iterable<Entity>, Entity>() {
          public Iterable<Entity> invoke(Entity issue) {
            return AssociationSemantics.getToMany(issue, "fixedInBuild");
          }
        }, new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity build) {
            // Builds are named through their "name" property, with "<no build>" as the fallback.
            return PrimitiveAssociationSemantics.get(build, "name", String.class, "<no build>");
          }
        })
    });
  }
}
