/*
 * Abstract RSS base whose inner RSSAction, tied to the enclosing factory, builds the feed
 * response. doEnterAction makes sure a transient store session exists: it reuses the current one
 * or opens, commits or aborts its own. doEnterActionInSession then either asks for basic auth,
 * refuses with forbidden when hasAccess is false, or writes the XML declaration and the channel
 * into a fresh builder context and returns the text as text/xml. Subclasses supply the auth rule,
 * the realm and the template.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.requestProcessor.MimeType;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Base of the generated RSS feeds: the action asks for basic auth when needed, checks access and
 * renders the channel as an XML document with absolute links.
 */
public abstract class RssTemplateFactory extends RssTemplateController {
  protected RssTemplateFactory(String templateName) {
    super(templateName);
  }

  public abstract class RSSAction extends ActionController {
    protected RSSAction(String actionName, String windowId) {
      // The enclosing factory serves as the action's factory.
      this(RssTemplateFactory.this, actionName, windowId);
    }

    protected RSSAction(ActionFactory actionFactory, String actionName, String windowId) {
      super(actionName, windowId, actionFactory);
    }

    public abstract boolean requiresBasicAuth();

    public abstract String getBasicAuthRealm();

    public abstract RssTemplate createRssTemplate();

    protected ResponseAction doEnterAction() {
      // The auth check and the channel read the store, so they run in a session of their own
      // unless one is current.
      boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession session = (ownSession ? DnqUtils.beginTransientSession("doEnterAction_0") : DnqUtils.getCurrentTransientSession());
      try {
        return doEnterActionInSession();
      } catch (RuntimeException e) {
        if (ownSession) {
          TransientStoreUtil.abort(e, session);
        }
        throw e;
      } finally {
        if (ownSession) {
          TransientStoreUtil.commit(session);
        }
      }
    }

    private ResponseAction doEnterActionInSession() {
      // True answers with the auth challenge at once: no template is created and nothing is
      // rendered.
      if (requiresBasicAuth()) {
        return ResponseFactory.getInstance().getAuthRequiredResponse(getBasicAuthRealm());
      }
      RssTemplate template = createRssTemplate();
      TBuilderContext builderContext = new TBuilderContext();
      String text;
      // The builder thread context is opened for rendering and closed in finally, on the forbidden
      // path too.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      try {
        if (!template.hasAccess(builderContext)) {
          return ResponseFactory.getInstance().getForbiddenResponse("No access to rss [" + getTemplateName() + "]");
        }
        builderContext.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        builderContext.appendNewLine();
        template.renderChanel(builderContext);
        // The text is taken before the thread context closes; the response is built after it
        // closes.
        text = builderContext.getText();
      } finally {
        BuilderThreadContext.close();
      }
      return ResponseFactory.getInstance().getTextContentResponse(MimeType.TEXT_XML, text);
    }
  }

  public abstract static class RssTemplate {
    public abstract boolean hasAccess(TBuilderContext builderContext);

    public abstract void renderChanel(TBuilderContext builderContext);
  }
}
