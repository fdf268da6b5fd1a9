/*
 * Builds the child component tree of the role editing page in one fixed sequence: first an
 * AdminBreadcrumb child, then forty-two Permission children whose names carry the indices 0 to 41.
 * Each child goes through the same steps. A fresh parameter map is filled and the builder context
 * supplies the current component. A child found in the context under the computed name is reused
 * with the new map, or else a new one is constructed. The child is registered on that component,
 * and TemplateComponent.buildComponentTree recurses into it. The role entity stored under "r" in
 * the current component's parameters feeds the breadcrumb's last step and every Permission child.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Map;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component of the role editing page. Its component tree holds the breadcrumb
 * and one permission entry for each permission that can be granted on a role.
 */
public class EditRole_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The templateParameters argument is never read here. The role is fetched in each block through
   * builderContext.getCurrentTemplateComponent().getTemplateParameters(). Children are added and
   * built strictly in source order, so the breadcrumb comes first and the Permission children
   * follow by index. Moving a block changes the order of the addChildTemplateComponent calls, and
   * unless its index is renumbered it also changes which derived name goes with which permission.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    // These four scratch variables are shared by all forty-three child blocks. Each block assigns
    // the ones it reads before reading them, so no value from an earlier block is used by a later
    // one. A new block must set them again rather than rely on what the previous block left.
    TemplateComponent childTemplateComponent;
    Map<String, Object> childTemplateParameters;
    TemplateComponent currentTemplateComponent;
    String childTemplateName;

    /* Component: AdminBreadcrumb */
    childTemplateParameters = new StringHashMap<>();
    // The breadcrumb trail is built from an empty ArrayList of String arrays plus two arrays. The
    // first pairs the label "Roles" with the URI UrlUtil builds for the Roles template with an
    // empty second argument. The second is a one-element array holding only the role's name, so
    // that step has no URI. The name is read from the "name" property of the Entity under "r",
    // requested as a String with "<no role>" as the last argument. For a role named Developer the
    // arrays are ["Roles", Roles URI] and ["Developer"]. A missing "r" entry gives a null Entity,
    // since the cast accepts null.
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[]{"Roles", UrlUtil.getHtmlTemplateUri("Roles", "")}, new String[]{(String) PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")), "name", String.class, "<no role>")}));
    // The context's current component becomes the parent of the breadcrumb, and the branch below
    // depends on whether the context has one.
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The breadcrumb uses the plain name "AdminBreadcrumb" with no index, as it is the only
      // child of its kind in this method. That name serves both as the lookup key below and as the
      // name given to a newly constructed child.
      childTemplateName = "AdminBreadcrumb";
      // A non-null result is a child the context already holds under this name; reusing it keeps
      // that instance and only swaps its parameters. A null result leads to a fresh
      // AdminBreadcrumb_HtmlTemplateComponent instead.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        // The reused child is handed the freshly built map, so its nav trail is computed from the
        // role's name as read during this build.
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        // The three-argument constructor takes the parent, the name and the parameters. The parent
        // passed here is the same component the child is added to just below.
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration uses the child's own getTemplateName() rather than the local name, so the key
      // comes from the child itself whichever branch produced it.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component in the context there is no parent to look up or attach to. A
      // standalone breadcrumb is constructed from the parameters alone, and this method never
      // registers it anywhere.
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    }
    // The recursive build runs only after the child is wired up and its parameters are set, in
    // both branches, so the breadcrumb's own subtree is built from the map assembled above. The
    // same call closes every block below.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Each Permission child gets three entries: a readable description, a PermissionImpl constant
    // under "p" and the role entity under "r". All forty-two blocks use these same three keys. The
    // description and the constant are separate literals with nothing tying them together.
    // Changing one without the other makes the text and the constant handed to the child disagree.
    childTemplateParameters.put("description", "View issues");
    childTemplateParameters.put("p", PermissionImpl.READ_ISSUE);
    // The role is looked up through the context in each block rather than cached in a local. If
    // the value under "r" is not an Entity, the cast throws ClassCastException before any child is
    // built for this block. An absent "r" is passed on as null.
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    // As in the breadcrumb block, the current component is the parent this Permission child is
    // looked up under and attached to.
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The child name is derived from the base name "Permission" and the index 0. All forty-two
      // Permission blocks pass the same base name, so the index is the only input that differs
      // between their names. The index rises by one per block, matching the block's position among
      // the Permission children, from 0 here to 41 in the last block. Inserting a block shifts the
      // later indices, so a lookup can then return a child an earlier build made for a different
      // permission. Its parameters are replaced either way.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{0});
      // The lookup key is the derived name, so a child is reused only when the context holds one
      // under exactly that name. Otherwise a new Permission_HtmlTemplateComponent is made.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        // The reused child is given this build's map, so its description, permission and role all
        // come from the entries just set.
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        // A new child gets the parent, the derived name and the map. Each block builds its own
        // map, so no two children are handed the same map object, whatever the constructor does
        // with it.
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // The child is keyed by its reported name, as the breadcrumb is. The Permission children are
      // added after the breadcrumb in index order.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component the child is built standalone from the map and not attached
      // anywhere, just as the breadcrumb is in the same case.
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    // Each Permission child's subtree is fully built before the next block starts, so the
    // forty-two subtrees are built one after another in index order.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 1 entry: the second Permission child, and the third child overall once the
    // breadcrumb is counted. It sits right after the READ_ISSUE entry, and the two differ only in
    // their description text and constant. Both receive the role from the same lookup.
    childTemplateParameters.put("description", "Read issue private fields (read private custom fields)");
    childTemplateParameters.put("p", PermissionImpl.PRIVATE_READ_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Copying a block without changing this number would give two blocks identical name
      // arguments, since the index is the only part that varies.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{1});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 2 entry, the third Permission child. Like every block it rebuilds its map
    // from scratch, so no entry set for READ_ISSUE or PRIVATE_READ_ISSUE carries over into this
    // child's parameters.
    childTemplateParameters.put("description", "Create new issue");
    childTemplateParameters.put("p", PermissionImpl.CREATE_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The argument 2 keeps this block's name argument apart from its neighbours at 1 and 3.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{2});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 3 entry. The constant under "p" is referenced statically from
    // PermissionImpl, while "r" is looked up through the builder context each time the block runs.
    childTemplateParameters.put("description", "Update issues type, subsystem and affected versions");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Index 3 keeps the numbering contiguous. The index only feeds the name, so what the child
      // is given depends on its map, not on this number.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{3});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 4 entry, the fifth Permission child. PRIVATE_UPDATE_ISSUE follows
    // UPDATE_ISSUE here just as PRIVATE_READ_ISSUE followed READ_ISSUE, with each private variant
    // placed directly after its plain counterpart.
    childTemplateParameters.put("description", "Assign issues to user, set priority, state, fixed build and versions");
    childTemplateParameters.put("p", PermissionImpl.PRIVATE_UPDATE_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // This name argument differs from that of the UPDATE_ISSUE block only in the number 4.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{4});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 5 entry for LINK_ISSUE. The description is a fixed English literal built
    // into the code, so changing the wording means editing this string.
    childTemplateParameters.put("description", "Set relationships between issues");
    childTemplateParameters.put("p", PermissionImpl.LINK_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Counting the breadcrumb, the index 5 child is the seventh child registered on the parent.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{5});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 6 entry for VIEW_VOTERS; the VIEW_WATCHERS entry follows at index 7. The
    // two blocks share the same structure and differ only in their two literals and their index.
    childTemplateParameters.put("description", "View the list of users who have voted for an issue (available in full issue view)");
    childTemplateParameters.put("p", PermissionImpl.VIEW_VOTERS);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Index 6 gives this block its own name argument among the forty-two.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{6});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 7 entry. Its description uses the same parenthesised note as the voters
    // entry above, and as there the text is put into the map as a plain string.
    childTemplateParameters.put("description", "View the list of users who are watching an issue (available in full issue view)");
    childTemplateParameters.put("p", PermissionImpl.VIEW_WATCHERS);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{7});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 8 entry for DELETE_ISSUE, the ninth Permission child. If the lookup below
    // finds a child under this name, that instance is kept but is handed this map before its
    // subtree is built.
    childTemplateParameters.put("description", "Delete issues");
    childTemplateParameters.put("p", PermissionImpl.DELETE_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{8});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 9 entry. The attachment constants occupy indices 9 and 10, with
    // UPDATE_ATTACHMENT_ISSUE first and DELETE_ATTACHMENT_ISSUE next.
    childTemplateParameters.put("description", "Attach files or screenshots to issues and modify attachment visibility");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_ATTACHMENT_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{9});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 10 entry, the eleventh Permission child. Its constant is the last one
    // named after issues; the comment constants start at index 11.
    childTemplateParameters.put("description", "\tDelete files attached to issues");
    childTemplateParameters.put("p", PermissionImpl.DELETE_ATTACHMENT_ISSUE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{10});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 11 begins the run of own-comment constants: CREATE_COMMENT, READ_COMMENT,
    // UPDATE_COMMENT and DELETE_COMMENT at indices 11 to 14. The constants for other users'
    // comments come much later, at 25 and 26.
    childTemplateParameters.put("description", "Comment issues");
    childTemplateParameters.put("p", PermissionImpl.CREATE_COMMENT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // The Object array holding 11 is created fresh for this call, so each block's name argument
      // stands on its own.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{11});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 12 entry for READ_COMMENT. The role under "r" comes from the same lookup
    // expression as in every other block, so each Permission child gets whatever the current
    // component holds under "r" when its block runs.
    childTemplateParameters.put("description", "View issues comments");
    childTemplateParameters.put("p", PermissionImpl.READ_COMMENT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{12});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 13 entry for UPDATE_COMMENT. Its counterpart UPDATE_NOT_OWN_COMMENT is a
    // separate child at index 25, so the two are added apart and each carries its own constant.
    childTemplateParameters.put("description", "Edit own comments");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_COMMENT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{13});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 14 ends the own-comment run. Its counterpart DELETE_NOT_OWN_COMMENT appears at index
    // 26, directly after UPDATE_NOT_OWN_COMMENT.
    childTemplateParameters.put("description", "Delete own comments");
    childTemplateParameters.put("p", PermissionImpl.DELETE_COMMENT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{14});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 15 begins the four WATCH_FOLDER constants at indices 15 to 18, in the order create,
    // delete, share, update. The descriptions speak of tags and saved searches, while the
    // constants use the WATCH_FOLDER name.
    childTemplateParameters.put("description", "Create tag or saved search");
    childTemplateParameters.put("p", PermissionImpl.CREATE_WATCH_FOLDER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Index 15 makes this the sixteenth Permission child and the seventeenth child of the parent
      // overall.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{15});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 16 entry. Within the WATCH_FOLDER run, delete comes before update, unlike
    // the comment run where update precedes delete. That order is exactly the order in which the
    // children are added.
    childTemplateParameters.put("description", "Delete own tag or saved search");
    childTemplateParameters.put("p", PermissionImpl.DELETE_WATCH_FOLDER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{16});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 17 entry for SHARE_WATCH_FOLDER, a constant with no create, read, update
    // or delete counterpart among these blocks. Its map still has the same three keys as all the
    // others.
    childTemplateParameters.put("description", "Share own tag or saved search for other users");
    childTemplateParameters.put("p", PermissionImpl.SHARE_WATCH_FOLDER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{17});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 18 closes the WATCH_FOLDER run that started at index 15. Its description spans two
    // sentences, but it is still stored as one string value under "description".
    childTemplateParameters.put("description", "Edit own tag or saved search. Allows to edit shared tag or saved search if user belogs to shared group.");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_WATCH_FOLDER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{18});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 19 entry for READ_PROFILE, paired with UPDATE_PROFILE at index 20. The
    // matching NOT_OWN profile constants sit at indices 27 and 31, so the own-profile and
    // other-user profile entries are not adjacent.
    childTemplateParameters.put("description", "View own profile");
    childTemplateParameters.put("p", PermissionImpl.READ_PROFILE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{19});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 20 entry, the twenty-first Permission child. This constant and
    // READ_PROFILE are the only two here whose names end in PROFILE without NOT_OWN.
    childTemplateParameters.put("description", "Update own profile");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_PROFILE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{20});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 21 begins the project constants, CREATE_PROJECT through DELETE_PROJECT at indices 21
    // to 24, in create, read, update, delete order.
    childTemplateParameters.put("description", "Create new project");
    childTemplateParameters.put("p", PermissionImpl.CREATE_PROJECT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // When this index 21 child is added, the breadcrumb and twenty-one earlier Permission
      // children are already on the parent.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{21});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 22 entry for READ_PROJECT. Like every block it reads "r" through a cast to
    // Entity, so a value of another type fails here with ClassCastException.
    childTemplateParameters.put("description", "View projects properties");
    childTemplateParameters.put("p", PermissionImpl.READ_PROJECT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{22});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 23 entry for UPDATE_PROJECT. The child is created or reused exactly as for
    // the other permissions, since this method has no project-specific logic.
    childTemplateParameters.put("description", "Edit project properties");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_PROJECT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{23});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 24 closes the project run. The next two blocks return to comments, this time those of
    // other users.
    childTemplateParameters.put("description", "Delete project");
    childTemplateParameters.put("p", PermissionImpl.DELETE_PROJECT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{24});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 25 entry for UPDATE_NOT_OWN_COMMENT, the other-user counterpart of
    // UPDATE_COMMENT at index 13. Both receive the same role lookup, and apart from their text
    // only the constant tells the two children apart.
    childTemplateParameters.put("description", "Edit comments posted by other users");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_NOT_OWN_COMMENT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{25});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 26 entry, the counterpart of DELETE_COMMENT at index 14 and the last
    // comment constant in the sequence.
    childTemplateParameters.put("description", "Delete comments posted by other users");
    childTemplateParameters.put("p", PermissionImpl.DELETE_NOT_OWN_COMMENT);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{26});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 27 entry. READ_NOT_OWN_PROFILE is placed before the user constants, while
    // UPDATE_NOT_OWN_PROFILE sits inside the user run at index 31.
    childTemplateParameters.put("description", "View profile of any user");
    childTemplateParameters.put("p", PermissionImpl.READ_NOT_OWN_PROFILE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{27});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 28 begins the user constants. CREATE_USER, READ_USER and UPDATE_USER take indices 28
    // to 30, then UPDATE_NOT_OWN_PROFILE at 31 comes before DELETE_USER at 32.
    childTemplateParameters.put("description", "Create new user");
    childTemplateParameters.put("p", PermissionImpl.CREATE_USER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{28});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 29 entry for READ_USER. Adding a block here would renumber every later
    // index from this point on, up to the ADMIN_APP block now at 41.
    childTemplateParameters.put("description", "View the list of registered user accounts and their access rights");
    childTemplateParameters.put("p", PermissionImpl.READ_USER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{29});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 30 entry for UPDATE_USER. Its description lists several actions, but the
    // child receives a single constant for all of them under "p".
    childTemplateParameters.put("description", "Modify roles and group memberships for user accounts, ban and merge user accounts");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_USER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{30});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 31 entry, the thirty-second Permission child. It splits the user
    // constants, sitting between UPDATE_USER at 30 and DELETE_USER at 32.
    childTemplateParameters.put("description", "Update profile of any user. Allows to edit and delete any tag and saved search on users profile page.");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_NOT_OWN_PROFILE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{31});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 32 entry for DELETE_USER, ending the user constants.
    childTemplateParameters.put("description", "Delete user accounts");
    childTemplateParameters.put("p", PermissionImpl.DELETE_USER);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{32});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 33 begins the USERGROUP constants at indices 33 to 36, again in create, read, update,
    // delete order.
    childTemplateParameters.put("description", "\tCreate new user groups");
    childTemplateParameters.put("p", PermissionImpl.CREATE_USERGROUP);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{33});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 34 entry for READ_USERGROUP. Its map is filled the same way as all the
    // others, with "r" read from the current component.
    childTemplateParameters.put("description", "\tView the list of user groups");
    childTemplateParameters.put("p", PermissionImpl.READ_USERGROUP);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{34});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 35 entry for UPDATE_USERGROUP, the thirty-sixth Permission child.
    childTemplateParameters.put("description", "Modify properties of user groups");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_USERGROUP);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{35});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 36 closes the USERGROUP run. The role constants follow from index 37.
    childTemplateParameters.put("description", "Delete user groups");
    childTemplateParameters.put("p", PermissionImpl.DELETE_USERGROUP);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{36});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 37 begins the ROLE constants at indices 37 to 40. These entries name roles as the
    // target of the permission, and each still receives the role from "r" like every other child.
    childTemplateParameters.put("description", "\tCreate new role");
    childTemplateParameters.put("p", PermissionImpl.CREATE_ROLE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{37});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 38 entry for READ_ROLE. Its name argument differs from the CREATE_ROLE
    // block only in the index.
    childTemplateParameters.put("description", "\tView the list of roles");
    childTemplateParameters.put("p", PermissionImpl.READ_ROLE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{38});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // This is the index 39 entry for UPDATE_ROLE, the fortieth Permission child.
    childTemplateParameters.put("description", "Modify roles properties");
    childTemplateParameters.put("p", PermissionImpl.UPDATE_ROLE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{39});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 40 closes the ROLE run. Only the ADMIN_APP block follows.
    childTemplateParameters.put("description", "Delete role");
    childTemplateParameters.put("p", PermissionImpl.DELETE_ROLE);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{40});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);

    /* Component: Permission */
    childTemplateParameters = new StringHashMap<>();
    // Index 41 is the final Permission child and the forty-third child of the parent, counting the
    // breadcrumb. ADMIN_APP has no create, read, update or delete siblings among these blocks.
    childTemplateParameters.put("description", "Manage low-level administrative actions like integrations with third-party services and database backup");
    childTemplateParameters.put("p", PermissionImpl.ADMIN_APP);
    childTemplateParameters.put("r", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("r")));
    currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // 41 is the highest index, so a block appended after this one would take 42.
      childTemplateName = ParameterUtil.getParameterString("Permission", new Object[]{41});
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else
      {
        childTemplateComponent = new Permission_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new Permission_HtmlTemplateComponent(childTemplateParameters);
    }
    // After this last recursive build the method returns with no further work, so the ADMIN_APP
    // entry is the last child added to the parent.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
}
