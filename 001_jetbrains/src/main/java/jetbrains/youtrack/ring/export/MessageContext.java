/*
 * Pairs a message entity type with a key string, such as a user login, group name or project short
 * name. It then swaps the "{key}" placeholder in an HTML message for a link to that entity's page.
 * The static user, group and project methods read the key from the entity and pick the matching
 * type constant. decorateHtmlMessage asks getHtmlSubstitution for the anchor markup and replaces
 * the placeholder with it.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class MessageContext {
  private Entity myEntityType;
  private String myEntity;

  public MessageContext(Entity entityType, String entity) {
    setEntityType(entityType);
    setEntity(entity);
  }

  /**
   * For a user whose login is "admin" the placeholder is "{admin}"; a null key gives "{null}"
   * through string concatenation.
   */
  public String getPlaceholder() {
    return "{" + getEntity() + "}";
  }

  public String decorateHtmlMessage(String htmlMessage) {
    // A type that is none of USER, GROUP or PROJECT yields null, and the message is then returned
    // unchanged.
    String htmlSubstitution = getHtmlSubstitution(getEntity());
    if (htmlSubstitution != null) {
      // StringUtils.replace swaps every occurrence of the placeholder. The markup is trimmed to
      // drop the indent and trailing newline the builder adds.
      htmlMessage = StringUtils.replace(htmlMessage, getPlaceholder(), (htmlSubstitution == null ? null : htmlSubstitution.trim()));
    }
    return htmlMessage;
  }

  /**
   * Each branch builds the same anchor shape and differs only in the target template and its query
   * parameter. Both the href and the link text go through HtmlStringUtil.html, so the key is
   * escaped in each place.
   */
  private String getHtmlSubstitution(final String entity) {
    // The type is compared by entity equality against the persistent enum constants, and the first
    // match returns at once.
    if (EntityOperations.equals(this.getEntityType(), MessageEntityTypeImpl.USER.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", entity, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(entity));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, false);
    }
    if (EntityOperations.equals(this.getEntityType(), MessageEntityTypeImpl.GROUP.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter[]{new QueryParameter("name", entity, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(entity));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, false);
    }
    if (EntityOperations.equals(this.getEntityType(), MessageEntityTypeImpl.PROJECT.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          // This branch reads getEntity() rather than the parameter; since decorateHtmlMessage
          // passes getEntity(), both hold the same value.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[]{new QueryParameter("shortName", MessageContext.this.getEntity(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(entity));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, false);
    }
    return null;
  }

  public Entity getEntityType() {
    return myEntityType;
  }

  private void setEntityType(Entity value) {
    myEntityType = value;
  }

  public String getEntity() {
    return myEntity;
  }

  private void setEntity(String value) {
    myEntity = value;
  }

  public static MessageContext user(Entity user) {
    // A user with no login is shown as "<no user>", so the placeholder becomes "{<no user>}".
    return new MessageContext(MessageEntityTypeImpl.USER.get(), ((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")));
  }

  public static MessageContext group(Entity group) {
    // A group with no name falls back to the localized all-users group name, which then appears in
    // the EditGroup link.
    return new MessageContext(MessageEntityTypeImpl.GROUP.get(), ((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())));
  }

  public static MessageContext project(Entity project) {
    // There is no default for a missing short name, so the key is null and the placeholder
    // expected is "{null}".
    return new MessageContext(MessageEntityTypeImpl.PROJECT.get(), ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
  }
}
