/*
 * Pairs a message entity type (user or group) with a name, and replaces the placeholder "{name}"
 * in an HTML message with a link to that user's or group's page. The static user and group
 * factories read the login or group name and pass "<no user>" or "All Users" as the default.
 * getHtmlSubstitution picks the link template by comparing the stored type with the USER and GROUP
 * enum entities. Any other type leaves the message unchanged.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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
   * The placeholder is the entity name in braces, so the user "admin" gives "{admin}".
   */
  public String getPlaceholder() {
    return "{" + getEntity() + "}";
  }

  public String decorateHtmlMessage(String htmlMessage) {
    String htmlSubstitution = getHtmlSubstitution(getEntity());
    if (htmlSubstitution != null) {
      // Replaces every occurrence of the placeholder. The markup is trimmed first, which strips
      // the indent and trailing newline that the builder adds around the anchor.
      htmlMessage = StringUtils.replace(htmlMessage, getPlaceholder(), htmlSubstitution == null ? null : htmlSubstitution.trim());
    }
    return htmlMessage;
  }

  private String getHtmlSubstitution(final String entity) {
    // A user links to the User template keyed by userLogin. Both the URL and the visible text are
    // HTML-escaped, so quotes or angle brackets in a login stay inside the attribute and the text.
    if (EntityOperations.equals(getEntityType(), MessageEntityTypeImpl.USER.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", entity, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(entity));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, false);
    }
    // A group links to the EditGroup template keyed by name, and the markup is built the same way
    // as for a user.
    if (EntityOperations.equals(getEntityType(), MessageEntityTypeImpl.GROUP.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(final TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", entity, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(entity));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
      }, false);
    }
    // For any other type this returns null, and decorateHtmlMessage then returns the message
    // unchanged.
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
    return new MessageContext(MessageEntityTypeImpl.USER.get(), PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
  }

  public static MessageContext group(Entity group) {
    return new MessageContext(MessageEntityTypeImpl.GROUP.get(), PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"));
  }
}
