/*
 * Renders an issue's attachments as HTML, after a permission filter has narrowed them. onEnter
 * defaults the "fsi" template parameter to false, runs the "issue" parameter's attachments through
 * IssueAttachmentImpl.applyPermissions, and stores the result and its size in fields.
 * renderTemplate reads only those fields, so onEnter must run first on the same instance. Nothing
 * is written when the filtered count is zero. When "fsi" is true the output is a count, a
 * hide/show toggler link and an ordered list that shows image files inline; otherwise it is a
 * label followed by plain links.
 */
package jetbrains.charisma.smartui.print;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class PrintAttachments_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Filtered attachments of the current issue, set in onEnter and iterated in renderTemplate by
   * whichever branch "fsi" selects.
   */
  private Iterable<Entity> allowedAttachments;
  /**
   * Size of allowedAttachments, taken once so the label and the pluralisation don't query again.
   */
  private int allowedSize;

  public PrintAttachments_HtmlTemplateComponent(TemplateComponent parent, String componentName, Map<String, Object> params) {
    super(null, parent, componentName, params);
  }

  public PrintAttachments_HtmlTemplateComponent(TemplateComponent parent, String componentName) {
    super(null, parent, componentName);
  }

  public PrintAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, String componentName, Map<String, Object> params) {
    super(templateActionController, null, componentName, params);
  }

  public PrintAttachments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String componentName, Map<String, Object> params) {
    super(templateActionController, parent, componentName, params);
  }

  /**
   * Uses the fixed component name "PrintAttachments", as the parameterless constructor below does.
   */
  public PrintAttachments_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "PrintAttachments", params);
  }

  public PrintAttachments_HtmlTemplateComponent() {
    super(null, null, "PrintAttachments");
  }

  protected void onEnter() {
    // Without this default, each (Boolean) cast in renderTemplate would unbox null and throw a
    // NullPointerException when the caller omits "fsi".
    if (getTemplateParameters().get("fsi") == null) {
      getTemplateParameters().put("fsi", false);
    }

    // Requires an "issue" parameter holding an Entity. The attachments come from the Issue
    // persistent class instance and are then reduced to those that applyPermissions keeps.
    allowedAttachments = IssueAttachmentImpl.applyPermissions(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity)getTemplateParameters().get("issue"))));
    allowedSize = QueryOperations.getSize(allowedAttachments);
  }

  protected void renderTemplate(Map<String, Object> templateContext, TBuilderContext _context) {
    // With no permitted attachments the component emits nothing, not even the "Attachment" label.
    if (allowedSize > 0) {
      _context.appendIndent();
      // The numeric count before the label appears only in the "fsi" layout. For example, three
      // attachments give "<br/><br/>3 Attachments: ".
      if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        _context.append("<br/><br/>");
        _context.append(HtmlStringUtil.html(allowedSize));
        _context.append(" ");
      }
      _context.append("Attachment");
      // Chooses the plural from the cached count: 1 gives "Attachment: " and 2 or more give
      // "Attachments: ".
      _context.append(HtmlStringUtil.html((allowedSize > 1 ? "s: " : ": ")));
      _context.appendNewLine();
      // The toggler is an anchor with two spans, "hide" and "show". Only "show" starts with class
      // "hidden", so the hide text is the one visible first.
      if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        _context.appendIndent();
        _context.append("(<a");
        _context.append(" cn=\"");
        _context.append(_context.getCurrentTemplateComponent().getRefPath("toggler"));
        _context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_context);
        _context.append(" id=\"");
        // Each element's id comes from checkId on the component's full labeled name for that ref,
        // and it is HTML-escaped like the other dynamic values.
        _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("toggler"))));
        _context.append("\"");
        _context.append(" href=\"javascript:void(0)\"><span");
        _context.append(" cn=\"");
        _context.append(_context.getCurrentTemplateComponent().getRefPath("hide"));
        _context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_context);
        _context.append(" id=\"");
        _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("hide"))));
        _context.append("\"");
        _context.append(">Hide attachments</span><span");
        _context.append(" cn=\"");
        _context.append(_context.getCurrentTemplateComponent().getRefPath("show"));
        _context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_context);
        _context.append(" id=\"");
        _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("show"))));
        _context.append("\"");
        _context.append(" class=\"hidden\"");
        _context.append(">Show attachments</span></a>)");
        _context.appendNewLine();
      }
      // "fsi" selects the layout: an ordered list with optional inline images, or the else
      // branch's run of bare links.
      if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("fsi"))) {
        _context.appendIndent();
        _context.append("<ol");
        _context.append(" cn=\"");
        _context.append(_context.getCurrentTemplateComponent().getRefPath("attachments"));
        _context.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(_context);
        _context.append(" id=\"");
        _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("attachments"))));
        _context.append("\"");
        _context.append(">");
        _context.appendNewLine();
        _context.increaseIndent();

        for (Entity attach : allowedAttachments) {
          _context.appendIndent();
          _context.append("<li");
          _context.append(" class=\"");
          if (!(((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("fsi")))) {
            _context.append("print-att");
          }
          _context.append("\"");
          _context.append(">");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          _context.append("<a");
          _context.append(" href=\"");
          // The file URL is escaped before it goes inside the double-quoted href attribute.
          _context.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, true)));
          _context.append("\">");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attach, "name", String.class, null)));
          _context.appendNewLine();
          // An inline image is added only when "fsi" is true and the persistent file reports
          // itself as an image. It reuses the same file URL as the link.
          if (((Boolean)_context.getCurrentTemplateComponent().getTemplateParameters().get("fsi")) && ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attach, "PersistentFile")).isImage(attach)) {
            _context.appendIndent();
            _context.append("<br/>");
            _context.appendNewLine();
            _context.appendIndent();
            _context.append("<img src=\"");
            _context.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, true)));
            _context.append("\"");
            _context.append("/>");
            _context.appendNewLine();
          }
          // These two decreaseIndent calls undo the increases made after "<li>" and after "<a>",
          // in reverse order, so the next item starts at list depth.
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</a>");
          _context.appendNewLine();
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</li>");
          _context.appendNewLine();
        }
        // Undoes the increaseIndent made after the opening "<ol>", so the closing tag lines up
        // with it.
        _context.decreaseIndent();
        _context.appendIndent();
        _context.append("</ol>");
        _context.appendNewLine();
      } else {

        // In the non-"fsi" layout each attachment becomes a link of class "print-att" holding only
        // its escaped name, with no list wrapper and no images.
        for (Entity attach : allowedAttachments) {
          _context.appendIndent();
          _context.append("<a");
          _context.append(" class=\"print-att\"");
          _context.append(" href=\"");
          _context.append(HtmlStringUtil.html(UrlUtil.getPersistentFileUrl(attach, null, null, true)));
          _context.append("\">");
          _context.appendNewLine();
          _context.increaseIndent();
          _context.appendIndent();
          _context.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attach, "name", String.class, null)));
          _context.appendNewLine();
          _context.decreaseIndent();
          _context.appendIndent();
          _context.append("</a>");
          _context.appendNewLine();
        }
      }
    }
  }
}
