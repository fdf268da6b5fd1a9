/*
 * Renders an issue's header fragment. It first shows the IssuePermittedGroup child. Only when the
 * issue has attachments, it then adds a link and a popup panel holding a ThumbnailPreviewList
 * child. Last comes a span showing who last updated the issue and when. renderTemplate writes the
 * HTML, while doBuildComponentTree builds the same child tree without output; both branch on the
 * same hasAttachments check, so the two trees hold the same children. onEnter defaults
 * descriptionExpanded, which rendering needs. showPopup, reached through the
 * "methodCall_showPopup" event, re-renders the "tpl" child and opens the popup inside a
 * transaction.
 */
package jetbrains.charisma.smartui.issueDetailLevel2;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.attachment.ThumbnailPreviewList_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.bl.HtmlPopupComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class IssueAttachmentAndDate_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {


    /**
     * Every constructor delegates to TemplateComponent; variants taking only a parent pass a null
     * action controller, and the parentless no-arg and map-only variants use the fixed context id
     * "IssueAttachmentAndDate".
     */
    public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String contextId, Map<String, Object> templateParameters) {
        super(null, parentTemplateComponent, contextId, templateParameters);
    }

    public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String contextId) {
        super(null, parentTemplateComponent, contextId);
    }

    /**
     * With an action controller but no parent, the parent argument is passed as null rather than
     * looked up.
     */
    public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateActionController actionController, String contextId, Map<String, Object> templateParameters) {
        super(actionController, null, contextId, templateParameters);
    }

    public IssueAttachmentAndDate_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String contextId, Map<String, Object> templateParameters) {
        super(actionController, parentTemplateComponent, contextId, templateParameters);
    }

    public IssueAttachmentAndDate_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super(null, null, "IssueAttachmentAndDate", templateParameters);
    }

    public IssueAttachmentAndDate_HtmlTemplateComponent() {
        super(null, null, "IssueAttachmentAndDate");
    }

    /**
     * Registers the single event handler; the path built from "methodCall_showPopup" is what
     * routes the client-side call into showPopup on this instance.
     */
    protected void initEventHandlers() {

        addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showPopup")) {
            public void handle() {
                IssueAttachmentAndDate_HtmlTemplateComponent.this.showPopup();
            }
        });
    }

    /**
     * showPopup reads this executor for its session, prolog, start, exception handling and epilog,
     * so the executor kind chosen here decides its transaction behaviour.
     */
    protected void createExecutor() {
        this.executor = new InheritTransactionExecutor();
    }

    protected void doBeforeRender(TBuilderContext builderContext) {
    }

    /**
     * renderTemplate casts and unboxes descriptionExpanded, so a missing value would fail there;
     * defaulting it to false means the short gmailLike date format is shown until something sets
     * it true. An existing value, including an explicit false, is left untouched.
     */
    protected void onEnter() {

        if (getTemplateParameters().get("descriptionExpanded") == null)
            getTemplateParameters().put("descriptionExpanded", false);
    }

    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The child receives a fresh map holding only the "issue" entity taken from this
        // component's own parameters, so it sees no other parameter of this component.
        final Map<String, Object> holder33_ = new StringHashMap<>();
        holder33_.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent parentTemplateComponent33 = builderContext.getCurrentTemplateComponent();
        TemplateComponent tpl33_;
        // Under a current parent, an old child with the same context id is reused and handed the
        // new parameter map, so it renders the current issue; only when none exists is a new child
        // built with the map.
        if (parentTemplateComponent33 != null) {
            String contextId = "IssuePermittedGroup";
            tpl33_ = builderContext.getOldChildTemplateComponent(contextId);
            if (tpl33_ == null) {
                tpl33_ = new IssuePermittedGroup_HtmlTemplateComponent(parentTemplateComponent33, contextId, holder33_);
            } else {
                tpl33_.setTemplateParameters(holder33_);
            }
        } else {
            // Without a current parent the child is created detached and its parameters are set
            // afterwards, which gives it the same map as the other branch.
            tpl33_ = new IssuePermittedGroup_HtmlTemplateComponent();
            tpl33_.setTemplateParameters(holder33_);
        }
        // The ref name is set on the child and it is registered with the parent under its template
        // name, so the parent can find it again on later passes.
        tpl33_.setRefName("IssuePermittedGroup");
        TemplateComponent tplParent33_ = builderContext.getCurrentTemplateComponent();
        if (tplParent33_ != null) {
            tplParent33_.addChildTemplateComponent(tpl33_.getTemplateName(), tpl33_);
        }


        // The child is rendered in place, before any of this component's own markup, so its output
        // comes first in the fragment.
        buildTemplateComponent(tpl33_, builderContext);
        // Whether the issue has attachments is asked of the persistent Issue class instance for
        // the entity. The link, the popup div and the "tpl" child that showPopup looks up are
        // produced only in this branch, and doBuildComponentTree tests the same condition.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            // The cn attribute carries the ref path of "previewAttachedFiles", and the id is
            // passed through checkId and HTML-escaped before being written.
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("previewAttachedFiles"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("previewAttachedFiles"))));
            builderContext.append("\"");
            builderContext.append(" class=\"attachment\"");
            // The href is javascript:void(0), so clicking does not navigate, and the link body is
            // only a non-breaking space.
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("&nbsp;");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachedFilesPopup"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachedFilesPopup"))));
            builderContext.append("\"");
            // This div gets the widget classes "jt-panel popupComponent"; showPopup later sends
            // HtmlPopupComponent.show for the widget named "attachedFilesPopup".
            builderContext.append(" class=\"jt-panel popupComponent\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            final Map<String, Object> holder34_ = new StringHashMap<>();
            holder34_.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            TemplateComponent parentTemplateComponent34 = builderContext.getCurrentTemplateComponent();
            TemplateComponent tpl34_;
            if (parentTemplateComponent34 != null) {
                // The context id "tpl" and ref name "tpl" match the key that showPopup uses to
                // fetch this child from the children map.
                String contextId = "tpl";
                tpl34_ = builderContext.getOldChildTemplateComponent(contextId);
                if (tpl34_ == null) {
                    tpl34_ = new ThumbnailPreviewList_HtmlTemplateComponent(parentTemplateComponent34, contextId, holder34_);
                } else {
                    tpl34_.setTemplateParameters(holder34_);
                }
            } else {
                tpl34_ = new ThumbnailPreviewList_HtmlTemplateComponent();
                tpl34_.setTemplateParameters(holder34_);
            }
            tpl34_.setRefName("tpl");
            TemplateComponent tplParent34_ = builderContext.getCurrentTemplateComponent();
            if (tplParent34_ != null) {
                tplParent34_.addChildTemplateComponent(tpl34_.getTemplateName(), tpl34_);
            }


            final AbstractWrapper component34_ = new AbstractWrapper(tpl34_) {
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {

                    return false;
                }
            };

            // The thumbnail list renders directly inside the jt-panel-content div, which is then
            // closed together with the outer popup div.
            buildTemplateComponent(tpl34_, builderContext);
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        // The title attribute combines the full name of the updatedBy user with the "updated"
        // timestamp in the humanDateTime format; both parts are HTML-escaped.
        builderContext.append("<span title=\"Recently updated by ");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "fullName", String.class, null)));
        builderContext.append(" at ");
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The same "updated" value is shown in the longer humanDate format when
        // descriptionExpanded is true and in the gmailLike format otherwise; the Boolean cast is
        // unboxed, so the parameter must be non-null.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("descriptionExpanded")) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("humanDate"), null, null)));
            builderContext.append(" ");
            builderContext.appendNewLine();
        } else {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(DateTimeOperations.print((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), _FormatTables.DATE_FORMATS.getFormatter("gmailLike"), null, null)));
            builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();

    }

    /**
     * Mirrors renderTemplate's child creation without writing markup, so later passes find the
     * same children by context id. Here a reused or new child is added to the parent directly, and
     * a parentless child is built with the map constructor.
     */
    protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
        final Map<String, Object> holder26_ = new StringHashMap<>();
        holder26_.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
        TemplateComponent parentTemplateComponent26 = builderContext.getCurrentTemplateComponent();
        TemplateComponent tpl26_;
        if (parentTemplateComponent26 != null) {
            String contextId = "IssuePermittedGroup";
            tpl26_ = builderContext.getOldChildTemplateComponent(contextId);
            if (tpl26_ != null) {
                tpl26_.setTemplateParameters(holder26_);
            } else {
                tpl26_ = new IssuePermittedGroup_HtmlTemplateComponent(parentTemplateComponent26, contextId, holder26_);
            }
            parentTemplateComponent26.addChildTemplateComponent(tpl26_.getTemplateName(), tpl26_);
        } else {
            tpl26_ = new IssuePermittedGroup_HtmlTemplateComponent(holder26_);
        }


        buildComponentTree(tpl26_, builderContext);
        // The same hasAttachments test as in renderTemplate. For an issue without attachments no
        // "tpl" child is built, so both passes yield the same child set.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).hasAttachments((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
            final Map<String, Object> holder27_ = new StringHashMap<>();
            holder27_.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
            TemplateComponent parentTemplateComponent27 = builderContext.getCurrentTemplateComponent();
            TemplateComponent tpl27_;
            if (parentTemplateComponent27 != null) {
                String contextId = "tpl";
                tpl27_ = builderContext.getOldChildTemplateComponent(contextId);
                if (tpl27_ != null) {
                    tpl27_.setTemplateParameters(holder27_);
                } else {
                    tpl27_ = new ThumbnailPreviewList_HtmlTemplateComponent(parentTemplateComponent27, contextId, holder27_);
                }
                parentTemplateComponent27.addChildTemplateComponent(tpl27_.getTemplateName(), tpl27_);
            } else {
                tpl27_ = new ThumbnailPreviewList_HtmlTemplateComponent(holder27_);
            }


            buildComponentTree(tpl27_, builderContext);
        }

    }

    protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    }

    /**
     * A new transaction is begun only when the thread has no session or a session other than the
     * executor's. In that case prolog supplies the session, start runs before the work, and epilog
     * in finally closes it even on failure.
     */
    public void showPopup() {
        ITransactionExecutor executor = this.executor;
        TransientStoreSession session = executor.getThreadSession();
        boolean needStart = session == null || session != executor.getSession();
        if (needStart) {
            session = executor.prolog();
        }
        try {
            if (needStart) {
                executor.start();
            }
            // The first response re-renders the "tpl" thumbnail list into fresh HTML; it is queued
            // before the show command so the popup opens with current content.
            Widget.addCommandResponseSafe(((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl")), HtmlTemplate.load(((ThumbnailPreviewList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tpl"))));
            // The popup widget is looked up by the string ParameterUtil returns for
            // "attachedFilesPopup", and its widget id is what the show command targets.
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")), HtmlPopupComponent.show(getWidget(ParameterUtil.getParameterString("attachedFilesPopup")).getWidgetId()));
        } catch (Throwable e) {
            if (needStart) {
                executor.handleException(e);
                throw new DoNothingException();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            if (needStart) {
                executor.epilog(session);
            }
        }
    }

    /**
     * Static factory for embedding this component. Under a current parent it reuses the old child
     * stored under contextId, or creates one bound to that parent; with no parent it creates a
     * detached instance.
     */
    public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String contextId, Map<String, Object> templateParameters) {

        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent tpl;
        if (parentTemplateComponent != null) {
            tpl = builderContext.getOldChildTemplateComponent(contextId);
            if (tpl == null) {
                tpl = new IssueAttachmentAndDate_HtmlTemplateComponent(parentTemplateComponent, contextId);
            }
        } else {
            tpl = new IssueAttachmentAndDate_HtmlTemplateComponent();
        }

        // Parameters are set on every path, so a reused instance drops its previous map in favour
        // of the caller's. The new instance is not added to the parent's children here.
        tpl.setTemplateParameters(templateParameters);
        return tpl;

    }

}
