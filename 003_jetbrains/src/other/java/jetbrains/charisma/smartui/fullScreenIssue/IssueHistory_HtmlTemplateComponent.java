/*
 * Renders an issue's change history as HTML. Each block covers one step between two adjacent
 * merged-history snapshots, is headed by that step's updater and time, and is followed by comments
 * that person wrote close to that time. renderTemplate and doBuildComponentTree both walk the same
 * lazy sequence from getContent. That sequence pairs each snapshot with the next one, and the last
 * snapshot with the live issue, then asks a caller-supplied renderer (here an IssueChange child
 * component) for the HTML of each step. calculateMergedHistory and getIssueChange form a separate,
 * event-driven path: the first stores the list returned by the "getHistory" parameter as the
 * "mergedHistory" variable, and the second reads it through the "i" counter that doBeforeRender
 * resets to 0, so the calls must come in that order. Each public method runs in the executor's
 * transaction unless the thread already holds that executor's session.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.NotificationJobProcessor;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.charisma.smartui.comments.CommentContent_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "IssueHistory" template. The "issue" template parameter is the entity
 * whose history is shown; when it is non-null it must be a TransientEntity, because the guards
 * cast it to call isNew.
 */
public class IssueHistory_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller and parent they take. A missing one is
   * passed to the superclass as null, and the two constructors without a template name use
   * "IssueHistory".
   */
  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueHistory", templateParameters);
  }

  public IssueHistory_HtmlTemplateComponent() {
    super(null, null, "IssueHistory");
  }

  /**
   * Maps three event paths onto the public methods. Their arguments come from the event parameters
   * "__param__renderer", "__param__change" and "__param__builderContext", and the methods' return
   * values are discarded.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_calculateMergedHistory")) {
      public void handle() {
        IssueHistory_HtmlTemplateComponent.this.calculateMergedHistory();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getContent")) {
      public void handle() {
        IssueHistory_HtmlTemplateComponent.this.getContent(ControllerOperations.getEventParameter("__param__renderer", _FunctionTypes._return_P3_E0.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssueChange")) {
      public void handle() {
        IssueHistory_HtmlTemplateComponent.this.getIssueChange(ControllerOperations.<Entity>getEventParameter("__param__change", Entity.class), ControllerOperations.<TBuilderContext>getEventParameter("__param__builderContext", TBuilderContext.class));
      }
    });
  }

  /**
   * calculateMergedHistory, getContent and getIssueChange all read this executor to decide whether
   * to open their own transaction or join the thread's current one.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Resets the step counter that getIssueChange increments before it indexes "mergedHistory".
   * Without this, the first getIssueChange call would find no value to unbox.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
    getTemplateVariables().put("i", 0);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is derived from the labeled input name and the issue, so each issue's history
    // block gets its own id. It is registered as the refresh target before the hidden-render check
    // runs.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, none of the block below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueHistory"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 carries the issue converted to a string by the typeConvertManager bean, HTML-escaped.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueHistory"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issueHistory\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // History is listed only for an issue that exists, is not new and has at least one history
    // entry; otherwise the fallback text below is written. doBuildComponentTree repeats the same
    // three checks.
    if (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) && !(((TransientEntity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).isNew()) && !(QueryOperations.isEmpty(EntityOperations.getHistory((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      // Iterating drives getContent's state machine. For each step it calls the renderer below
      // with the earlier snapshot, the later snapshot and the live issue, and it yields an item
      // only when that call returns non-empty HTML.
      for (CompositeHistoryItem item : ((IssueHistory_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getContent(new _FunctionTypes._return_P3_E0<String, Entity, Entity, Entity>() {
        public String invoke(final Entity change, final Entity next, final Entity current) {
          // ContentBuilder.toString captures what the nested IssueChange component writes as a
          // string, with this component passed as its context, instead of appending it to the page
          // being built.
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              Map<String, Object> childTemplateParameters = new StringHashMap<>();
              childTemplateParameters.put("previous", change);
              childTemplateParameters.put("next", next);
              childTemplateParameters.put("current", current);
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
              if (currentTemplateComponent != null) {
                String childTemplateName = "IssueChange";
                // A child left from an earlier render under the same name is reused and given the
                // new parameters; otherwise a new child is attached to the current component. When
                // there is no current component, the child is built standalone.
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
              childTemplateComponent.setRefName("IssueChange");
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent2 != null) {
                currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              // The child's markup goes into the capturing context and becomes the renderer's
              // return value.
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }, false, (IssueHistory_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent());
        }
      })) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"issueHistoryItem\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<h3>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The updater's name links to their user page only if the viewer may READ the updater's
        // profile; otherwise the name is written as plain escaped text.
        if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(item.updater(), "profile"), "UserProfile")).isAccessible(OperationImpl.READ, AssociationSemantics.getToOne(item.updater(), "profile"))) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          // The link's userLogin query parameter is the updater's login, with "<no user>" given as
          // the fallback value.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String)PrimitiveAssociationSemantics.get(item.updater(), "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(item.updater(), "User")).getVisibleName(item.updater())));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(item.updater(), "User")).getVisibleName(item.updater())));
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<span class=\"light\">");
        // The item time is printed in Joda's full date-time style.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(item.time(), DateTimeFormat.fullDateTime(), null, null)));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</h3>");
        builderContext.appendNewLine();
        // The change HTML from the IssueChange renderer is appended as-is, without escaping,
        // because it is already markup.
        if (item.change() != null) {
          builderContext.appendIndent();
          builderContext.append(item.change());
          builderContext.appendNewLine();
        }
        // Each comment attached to this item renders through a CommentContent child with show set
        // to false, inside a titled block.
        for (Entity comment : item.comments()) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"title\">Comment</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"block\">");
          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("comment", comment);
          childTemplateParameters.put("show", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "CommentContent";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new CommentContent_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("CommentContent");
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    } else {
      // Written only for a missing, new or history-less issue. An issue whose history produces no
      // non-empty step instead gets an empty div.
      builderContext.appendIndent();
      builderContext.append("Issue has no history");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's structure to register child components. getContent's iterator calls
   * the renderer, so IssueChange children are still created and built here through
   * buildTemplateComponent, while CommentContent children go through buildComponentTree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(EntityOperations.equals((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), null)) && !(((TransientEntity)(Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")).isNew()) && !(QueryOperations.isEmpty(EntityOperations.getHistory((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))) {
      for (CompositeHistoryItem item : ((IssueHistory_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getContent(new _FunctionTypes._return_P3_E0<String, Entity, Entity, Entity>() {
        public String invoke(final Entity change, final Entity next, final Entity current) {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              Map<String, Object> childTemplateParameters = new StringHashMap<>();
              childTemplateParameters.put("previous", change);
              childTemplateParameters.put("next", next);
              childTemplateParameters.put("current", current);
              TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
              TemplateComponent childTemplateComponent;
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
              childTemplateComponent.setRefName("IssueChange");
              TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
              if (currentTemplateComponent2 != null) {
                currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
              }
              TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
            }
          }, false, (IssueHistory_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent());
        }
      })) {
        // Unlike renderTemplate, this adds the child directly to the current component and sets no
        // ref name. When there is no current component, it builds a parentless child through the
        // map constructor.
        for (Entity comment : item.comments()) {
          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("comment", comment);
          childTemplateParameters.put("show", false);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "CommentContent";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new CommentContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new CommentContent_HtmlTemplateComponent(childTemplateParameters);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Runs the closure passed as the "getHistory" template parameter and stores its list in the
   * "mergedHistory" template variable. getIssueChange reads that variable, so this must run first
   * within the same component.
   */
  public List<Entity> calculateMergedHistory() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    // A new transaction is opened only when the thread has no session, or has a session other than
    // this executor's. Otherwise the call joins the existing session and leaves opening and
    // closing it to whoever started it.
    if (transactionSession == null || !(transactionSession == transactionExecutor.getSession())) {
      transactionSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    } else {
      useTransactionExecutor = false;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // The parameter must be a zero-argument closure that returns a List of entities; anything
      // else fails the cast and goes through the exception handling below.
      List<Entity> mergedHistory = (List)((_FunctionTypes._return_P0_E0)getTemplateParameters().get("getHistory")).invoke();
      getTemplateVariables().put("mergedHistory", mergedHistory);
      return mergedHistory;
    } catch (Throwable ex) {
      // In a transaction opened here, the executor handles the failure and the caller sees only
      // DoNothingException. In a joined session, runtime exceptions propagate unchanged and
      // checked ones are wrapped in RuntimeException.
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog closes the session that prolog opened, on success and on failure alike; a joined
      // session is left open.
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Returns a lazy sequence with one history item per non-empty step between adjacent
   * merged-history snapshots. The transaction wrapper covers only the creation of the sequence.
   * History queries, comment checks and renderer calls run later, while the caller iterates, and
   * every new iterator starts again from state 0.
   */
  public Iterable<CompositeHistoryItem> getContent(final _FunctionTypes._return_P3_E0<? extends String, ? super Entity, ? super Entity, ? super Entity> renderer) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    // Transaction handling here is the same as in calculateMergedHistory.
    if (transactionSession == null || !(transactionSession == transactionExecutor.getSession())) {
      transactionSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    } else {
      useTransactionExecutor = false;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      return Sequence.fromClosure(new ISequenceClosure<CompositeHistoryItem>() {
        public Iterable<CompositeHistoryItem> iterable() {
          return new Iterable<CompositeHistoryItem>() {
            public Iterator<CompositeHistoryItem> iterator() {
              // A generator written as a state machine. __CP__ holds the resume point and the
              // fields hold loop state that must survive between yields. Each moveToNext call runs
              // until it yields one item and returns true, or reaches a state with no case (such
              // as 1) and returns false.
              return new YieldingIterator<CompositeHistoryItem>() {
                private int __CP__ = 0;
                private Entity current;
                private Iterator<Entity> issues;
                private Iterator<Entity> comments;
                private Entity change;
                private Entity next;
                private Entity comment;
                private boolean changeProcessingNeeded;
                private long changeUpdated;
                private String text;
                private Entity changeUpdater;
                private ArrayList<Entity> addComments;

                protected boolean moveToNext() {
loop:
                  while (true) {
                    switch (this.__CP__) {
                      default:
                        return false;
                      case 0:
                        // State 0 loads the live issue and its merged history list. If that list
                        // is empty, state 5 ends the sequence at once.
                        this.current = (Entity)IssueHistory_HtmlTemplateComponent.this.getTemplateParameters().get("issue");
                        this.issues = ListSequence.fromList(((IssueImpl)DnqUtils.getPersistentClassInstance(this.current, "Issue")).getMergedHistory(this.current)).iterator();
                        this.__CP__ = 5;
                        break;
                      case 5:
                        if (!(this.issues.hasNext())) {
                          this.__CP__ = 1;
                          break;
                        }
                        this.__CP__ = 6;
                        break;
                      case 6:
                        // The accessible comments are fetched once per iterator and consumed in
                        // list order alongside the snapshots, so the loop never revisits a comment
                        // it has moved past. comment holds the first unconsumed comment, or null
                        // when none remain. The first snapshot seeds next so that state 14 can
                        // shift it into change.
                        this.comments = Sequence.fromIterable(((IssueImpl)DnqUtils.getPersistentClassInstance(this.current, "Issue")).getAccessibleCommentsPlainList(this.current)).iterator();
                        this.next = this.issues.next();
                        this.comment = (this.comments.hasNext() ? this.comments.next() : null);
                        this.changeProcessingNeeded = true;
                        this.__CP__ = 13;
                        break;
                      case 13:
                        if (!(this.changeProcessingNeeded)) {
                          this.__CP__ = 1;
                          break;
                        }
                        this.__CP__ = 14;
                        break;
                      case 14:
                        // Each round shifts the later snapshot into change and reads the following
                        // snapshot into next, so the renderer sees adjacent pairs. Example:
                        // snapshots h0 and h1 give the steps (h0, h1) and (h1, live issue).
                        this.change = this.next;
                        this.__CP__ = 16;
                        break;
                      case 16:
                        if (!(this.issues.hasNext())) {
                          this.__CP__ = 20;
                          break;
                        }
                        this.__CP__ = 17;
                        break;
                      case 17:
                        this.next = this.issues.next();
                        this.__CP__ = 18;
                        break;
                      case 18:
                        // changeUpdated is the history-updated time of the later snapshot, and it
                        // becomes the item's time.
                        this.changeUpdated = ((IssueImpl)DnqUtils.getPersistentClassInstance(next, "Issue")).getHistoryUpdated(this.next);
                        this.__CP__ = 23;
                        break;
                      case 20:
                        // Once the snapshots run out, the live issue serves as next for one final
                        // step, and clearing changeProcessingNeeded makes state 13 end the
                        // sequence after that step. With a single snapshot h0, the only step is
                        // (h0, live issue).
                        this.changeProcessingNeeded = false;
                        this.next = this.current;
                        this.__CP__ = 18;
                        break;
                      case 23:
                        // With no pending comment, states 23 and 43 go straight to rendering and
                        // yielding, and the item gets an empty comment list.
                        if (EntityOperations.equals(comment, null)) {
                          this.__CP__ = 25;
                        } else {
                          this.__CP__ = 24;
                        }
                        break;
                      case 24:
                        this.__CP__ = 26;
                        break;
                      case 25:
                        // The step's HTML comes from the caller's renderer, called with the
                        // earlier snapshot, the later snapshot and the live issue.
                        this.text = (String)renderer.invoke(this.change, this.next, this.current);
                        this.__CP__ = 38;
                        break;
                      case 26:
                        this.__CP__ = 27;
                        break;
                      case 27:
                        this.__CP__ = 28;
                        break;
                      case 28:
                        // States 26 to 35 discard every comment whose creation time plus the
                        // notification wait is still earlier than changeUpdated. Example: with a
                        // wait of 60000 and changeUpdated 500000, a comment created at 400000 is
                        // dropped (460000 < 500000), while one created at 450000 is kept for the
                        // check in state 48.
                        if (this.changeUpdated > (Long)PrimitiveAssociationSemantics.get(this.comment, "created", null) + NotificationJobProcessor.getTimeToWaitBeforeSend()) {
                          this.__CP__ = 29;
                        } else {
                          this.__CP__ = 35;
                        }
                        break;
                      case 29:
                        this.__CP__ = 30;
                        break;
                      case 30:
                        if (!(this.comments.hasNext())) {
                          this.__CP__ = 33;
                          break;
                        }
                        this.__CP__ = 31;
                        break;
                      case 31:
                        this.comment = this.comments.next();
                        this.__CP__ = 26;
                        break;
                      case 33:
                        this.comment = null;
                        this.__CP__ = 25;
                        break;
                      case 35:
                        this.__CP__ = 25;
                        break;
                      case 38:
                        // An empty rendering yields nothing and goes back to state 13 for the next
                        // pair, leaving the pending comment for the next step's checks.
                        if (StringUtils.isNotEmpty(text)) {
                          this.__CP__ = 39;
                        } else {
                          this.__CP__ = 13;
                        }
                        break;
                      case 39:
                        // The item's author is the updater recorded on the later snapshot, and
                        // each item collects its comments in a new list.
                        this.changeUpdater = ((IssueImpl)DnqUtils.getPersistentClassInstance(this.next, "Issue")).getHistoryUpdatedBy(this.next);
                        this.addComments = new ArrayList<Entity>();
                        this.__CP__ = 43;
                        break;
                      case 43:
                        if (EntityOperations.equals(comment, null)) {
                          this.__CP__ = 45;
                        } else {
                          this.__CP__ = 44;
                        }
                        break;
                      case 44:
                        this.__CP__ = 46;
                        break;
                      case 45:
                        // __CP__ is set before yielding so that the next moveToNext call resumes
                        // at the loop test in state 13.
                        this.__CP__ = 13;
                        this.yield(new CompositeHistoryItem(this.text, Long.valueOf(this.changeUpdated), this.changeUpdater, this.addComments));
                        return true;
                      case 46:
                        this.__CP__ = 47;
                        break;
                      case 47:
                        this.__CP__ = 48;
                        break;
                      case 48:
                        // A pending comment joins this item only if its author is the updater and
                        // it was created less than the wait after changeUpdated. Combined with
                        // state 28, this accepts creation times from changeUpdated minus the wait
                        // up to, but not including, changeUpdated plus the wait. Collection stops
                        // at the first comment that fails, and that comment stays pending for the
                        // next step.
                        if (EntityOperations.equals(AssociationSemantics.getToOne(this.comment, "author"), this.changeUpdater) && (Long)PrimitiveAssociationSemantics.get(this.comment, "created", null) - changeUpdated < NotificationJobProcessor.getTimeToWaitBeforeSend()) {
                          this.__CP__ = 49;
                        } else {
                          this.__CP__ = 56;
                        }
                        break;
                      case 49:
                      {
                        this.addComments.add(this.comment);
                        this.__CP__ = 51;
                        break;
                      }
                      case 51:
                        if (!(this.comments.hasNext())) {
                          this.__CP__ = 54;
                          break;
                        }
                        this.__CP__ = 52;
                        break;
                      case 52:
                        this.comment = this.comments.next();
                        this.__CP__ = 46;
                        break;
                      case 54:
                        // Running out of comments clears the pending one, so every later step
                        // skips the comment checks.
                        this.comment = null;
                        this.__CP__ = 45;
                        break;
                      case 56:
                        this.__CP__ = 45;
                        break;
                      case -1:
                        break loop;
                    }
                  }
                  assert false : "Internal error";
                  return false;
                }
              };
            }
          };
        }
      });
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Renders the step from change to the snapshot after it, appends an IssueChangeHeader for that
   * later snapshot to builderContext, and returns the change HTML separately. Each call advances
   * the "i" counter, so calls must follow snapshot order from the first snapshot on. An empty
   * rendering returns "" and writes no header, but the counter has already advanced.
   */
  public String getIssueChange(final Entity change, final TBuilderContext builderContext) {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useTransactionExecutor;
    // Transaction handling here is the same as in calculateMergedHistory.
    if (transactionSession == null || !(transactionSession == transactionExecutor.getSession())) {
      transactionSession = transactionExecutor.prolog();
      useTransactionExecutor = true;
    } else {
      useTransactionExecutor = false;
    }
    try {
      if (useTransactionExecutor) {
        transactionExecutor.start();
      }
      // The counter is incremented before it is read, so the first call uses index 1. Example:
      // with mergedHistory h0, h1, h2, the calls for h0, h1 and h2 get next h1, h2 and then the
      // live issue, because index 3 is past the end.
      int i = ((Integer)getTemplateVariables().get("i")) + 1;
      getTemplateVariables().put("i", i);
      // This relies on calculateMergedHistory having stored the list earlier.
      final List<Entity> mergedHistory = (List<Entity>)getTemplateVariables().get("mergedHistory");
      final Entity current = (Entity)getTemplateParameters().get("issue");
      final Entity next = (i < QueryOperations.getSize(mergedHistory) ? ListSequence.fromList(mergedHistory).getElement(i) : current);
      String issueChange = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("previous", change);
          childTemplateParameters.put("next", next);
          childTemplateParameters.put("current", current);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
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
          childTemplateComponent.setRefName("IssueChange");
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }, false, this);
      // When the change renders as empty, the method writes neither a header nor any other output.
      if (StringUtils.isEmpty(issueChange)) {
        return "";
      }
      // The header is written straight into the caller's builderContext, while the change HTML is
      // only returned, so the caller decides where that HTML goes.
      builderContext.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          Map<String, Object> childTemplateParameters = new StringHashMap<>();
          childTemplateParameters.put("next", next);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "IssueChangeHeader";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueChangeHeader_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssueChangeHeader_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          childTemplateComponent.setRefName("IssueChangeHeader");
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent2 != null) {
            currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          // Ends the header output with an indented empty line.
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
        }
      }, false, this));
      return issueChange;
    } catch (Throwable ex) {
      if (useTransactionExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useTransactionExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Reuses a child left from an earlier render under templateName, or else creates one attached to
   * the current component. When there is no current component, it creates a parentless one with
   * the default name. In every case the given parameters replace any earlier ones.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new IssueHistory_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueHistory_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
