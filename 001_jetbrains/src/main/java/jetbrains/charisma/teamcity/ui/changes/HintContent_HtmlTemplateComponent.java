/*
 * Builds the HTML body of a hint that explains why a TeamCity change appears on an issue and what
 * became of the commands in its comment. All input comes from the "change" template parameter,
 * read as a TeamcityChangeDTO, except profileUrl. onEnter computes profileUrl and renderTemplate
 * later reads it in two link callbacks, so onEnter has to run before rendering for those links to
 * be filled. Rendering is a fixed decision tree: an optional note chosen by the change's state,
 * then one explanation chosen by userNotFoundReason, whether the change has commands, and whether
 * any command failed. Text comes from localizer keys, and placeholders such as {here} or
 * {documentation} are filled by callbacks that append escaped anchors or bold spans into the same
 * output context.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every constructor forwards to TemplateComponent, passing null where it takes no action
 * controller or no parent; the two forms without a name use the template name "HintContent".
 */
public class HintContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Link to the YouTrack user profile, recomputed on each onEnter and read only by the callbacks
   * for reasons 4 and 5.
   */
  private
  String profileUrl;

  /**
   * Constructor used by the factory's create(parent, name, params): it has a parent but no action
   * controller.
   */
  public HintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Form for a template owned by an action controller rather than by a parent component.
   */
  public HintContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HintContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the default template name with the given parameters; the no-argument form below is the
   * one the factory's create() returns.
   */
  public HintContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HintContent", templateParameters);
  }

  public HintContent_HtmlTemplateComponent() {
    super(null, null, "HintContent");
  }

  /**
   * Inside a request, "user" is appended straight to the root URI. Outside, "/" is added first, so
   * a base URL B becomes B/user. The notificationsConfig bean is read on every entry, so a changed
   * baseUrl takes effect on the next render.
   */
  @Override
  protected void onEnter() {
    // outside a request the root URI is taken from the notifications configuration
    profileUrl = (BaseApplication.isInsideRequestProcessing()
      ? UrlUtil.getRootURI()
      : (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null) + "/") + "user";
  }

  /**
   * Reads the "change" parameter afresh for every test instead of caching it. A missing parameter
   * makes the first field access throw NullPointerException, and a value of another type throws
   * ClassCastException. Output order is the order of the appends and localizer calls, since each
   * writes straight into _context.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> _params, final TBuilderContext _context) {
    // Starts the output with an indented empty line before any hint text.
    _context.appendIndent();
    _context.append("");
    _context.appendNewLine();
    {

      // A state of 0 skips the note entirely. State 2 gives the detached text and any other
      // non-zero state, such as 1, gives the manually attached text; both come after the
      // Why_is_it_here heading and a line break.
      if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).state != 0) {
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.Why_is_it_here", _context, new Object[]{});
        }
        _context.appendIndent();
        _context.append("<br/>");
        _context.appendNewLine();
        if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).state == 2) {
          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_change_has_been_detached_from_this_issue_It_is_still_displayed_here_because_it_s_comment_mentiones_the_issue", _context, new Object[]{});
          }
        } else {
          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_change_has_been_manually_attached_to_this_issue", _context, new Object[]{});
          }
        }
        // The rule separates the attachment note from the explanation that always follows below
        // it.
        _context.appendIndent();
        _context.append("<hr/>");
        _context.appendNewLine();
      }

      // Reason 0 marks a legacy change: only that message is shown, so the commands and their
      // error flags are never inspected for it.
      if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == 0) {
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.This_is_a_legacy_change", _context, new Object[]{});
        }
      } else {
        // With no commands the hint only points to the help page on executing commands, whatever
        // the reason code is.
        if (!(((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).hasCommands())) {
          _context.appendIndent();
          {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.This_change_s_comment_does_not_contain_any_command_For_more_info_please_see_the_{documentation}", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // The localizer calls this with the output context at the position of
              // {documentation}, so the anchor lands inside the translated sentence; both href and
              // link text go through HtmlStringUtil.html.
              public void invoke(TBuilderContext _context) {
                {
                  _context.append("<a href=\"");
                  // The help link is helpBaseUrl followed directly by the page name, with no
                  // separator added here.
                  _context.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Executing+Commands+from+Comment+to+VCS+Commit"));
                  _context.append("\">");
                  _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.documentation", new Object[]{})));
                  _context.append("</a>");
                }
              }
            }});
          }
          _context.appendNewLine();
        } else {
          // One failed CommandExecutionInfo is enough to switch to the failure explanation. The
          // reason codes below matter only on that path; when no command failed, the success
          // message is shown whatever the reason is.
          if (Sequence.fromIterable(((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).commandExecutionInfos).any(new IWhereFilter<CommandExecutionInfo>() {
            public boolean accept(CommandExecutionInfo it) {
              return it.getIsError();
            }
          })) {
            _context.appendIndent();
            // The heading is wrapped in italics and followed by a line break before the specific
            // reason.
            _context.append("<i>");
            {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.What_s_wrong_with_the_user_name_and_command", _context, new Object[]{});
            }
            _context.append("</i>");
            _context.appendNewLine();
            _context.appendIndent();
            _context.append("<br/>");
            _context.appendNewLine();
            // Reasons 1 to 6 each select their own explanation. Any other non-zero value, such as
            // 7 or a negative number, falls through to the generic message that asks the reader to
            // hover over the part of the command shown in red.
            if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == 1) {
              {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.No_user_information_was_provided_by_TeamCity_The_most_probable_reason_is_that_the_author_hasn_t_specified_a_VCS_user_name_in_their_TeamCity_profile", _context, new Object[]{});
              }
              _context.appendIndent();
              _context.append("<br/>");
              _context.appendNewLine();
              {
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.You_can_configure_your_TeamCity_user_profile_{here}2", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  // Fills {here} with a link to the TeamCity profile page, and the link text is
                  // itself a localized, escaped message.
                  public void invoke(TBuilderContext _context) {
                    {
                      _context.append("<a href=\"");
                      // The TeamCity profile link is the url property of the change's server
                      // entity plus "/profile.html", so a server url S gives S/profile.html.
                      _context.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).server, "url", String.class, null) + "/profile.html"));
                      _context.append("\">");
                      _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here", new Object[]{})));
                      _context.append("</a>");
                    }
                  }
                }});
              }
            } else {
              // Reason 2 puts the TeamCity user name that could not be matched at {0}, escaped and
              // inside a bold span.
              if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == 2) {
                _context.appendIndent();
                {
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.No_user_with_name_{0}_found_in_TeamCity_Please_contact_your_TeamCity_server_administarator", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                    public void invoke(TBuilderContext _context) {
                      {
                        _context.append("<span class=\"bold\">");
                        // The name is escaped like every other dynamic value here, so markup in a
                        // user name prints as text.
                        _context.append(HtmlStringUtil.html(((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).teamcityUserName));
                        _context.append("</span>");
                      }
                    }
                  }});
                }
                _context.appendNewLine();
              } else {
                // Reason 3 shows the same TeamCity profile link as reason 1, but under its own
                // message keys.
                if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == 3) {
                  {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.When_integrating_TeamCity_and_YouTrack_the_users_are_matched_by_their_email_addresses", _context, new Object[]{});
                  }
                  _context.appendIndent();
                  _context.append("<br/>");
                  _context.appendNewLine();
                  {
                    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.You_can_configure_your_TeamCity_user_profile_{here}1", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                      public void invoke(TBuilderContext _context) {
                        {
                          _context.append("<a href=\"");
                          _context.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).server, "url", String.class, null) + "/profile.html"));
                          _context.append("\">");
                          _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here", new Object[]{})));
                          _context.append("</a>");
                        }
                      }
                    }});
                  }
                } else {
                  // Reasons 4 and 5 link to the YouTrack profile at profileUrl instead of to the
                  // TeamCity server.
                  if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == 4) {
                    {
                      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.When_integrating_TeamCity_and_YouTrack_the_users_are_matched_by_their_email_addresses1", _context, new Object[]{});
                    }
                    _context.appendIndent();
                    _context.append("<br/>");
                    _context.appendNewLine();
                    {
                      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_author_of_this_commit_has_not_been_identified_because_they_haven_t_specified_their_email_address_in_their_YouTrack_profile_You_can_configure_your_YouTrack_user_profile_{here}", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                        public void invoke(TBuilderContext _context) {
                          {
                            _context.append("<a href=\"");
                            // profileUrl holds whatever the last onEnter produced, and it is still
                            // null if rendering runs without onEnter.
                            _context.append(HtmlStringUtil.html(profileUrl));
                            _context.append("\">");
                            _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here", new Object[]{})));
                            _context.append("</a>");
                          }
                        }
                      }});
                    }
                  } else {
                    // Reason 5 has the same shape as reason 4, an explanation, a break, then a
                    // sentence with the YouTrack profile link, but uses different message keys.
                    if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == 5) {
                      {
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.When_integrating_TeamCity_and_YouTrack_the_users_are_matched_by_their_email_addresses2", _context, new Object[]{});
                      }
                      _context.appendIndent();
                      _context.append("<br/>");
                      _context.appendNewLine();
                      {
                        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.There_re_two_or_more_different_YouTrack_users_that_have_the_same_email_address_as_commit_s_author_has_in_TeamCity_You_can_configure_your_YouTrack_user_profile_{here}", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                          public void invoke(TBuilderContext _context) {
                            {
                              _context.append("<a href=\"");
                              _context.append(HtmlStringUtil.html(profileUrl));
                              _context.append("\">");
                              _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.here", new Object[]{})));
                              _context.append("</a>");
                            }
                          }
                        }});
                      }
                    } else {
                      // Reason 6 gives three lines separated by breaks: the retrieval error, the
                      // likely permission cause, and a link to the integration setup page built
                      // from helpBaseUrl.
                      if (((TeamcityChangeDTO) _context.getCurrentTemplateComponent().getTemplateParameters().get("change")).userNotFoundReason == 6) {
                        {
                          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.There_was_an_error_retrieving_information_about_change_s_author_from_TeamCity", _context, new Object[]{});
                        }
                        _context.appendIndent();
                        _context.append("<br/>");
                        _context.appendNewLine();
                        {
                          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_most_probable_reason_is_that_TeamCity_user_that_integration_runs_on_behalf_of_does_not_have_required_permissions", _context, new Object[]{});
                        }
                        _context.appendIndent();
                        _context.append("<br/>");
                        _context.appendNewLine();
                        {
                          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.For_more_details_please_refer_to_the_{documentation}", _context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                            public void invoke(TBuilderContext _context) {
                              {
                                _context.append("<a href=\"");
                                // As with the commands help link, the page name is appended to
                                // helpBaseUrl with nothing in between.
                                _context.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Configuring+TeamCity+Integration"));
                                _context.append("\">");
                                _context.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("teamcity.changes.HintContent.documentation", new Object[]{})));
                                _context.append("</a>");
                              }
                            }
                          }});
                        }
                      } else {
                        {
                          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.Could_not_apply_the_command_you_had_specified_You_can_hover_on_the_command_s_part_in_red_to_get_more_details", _context, new Object[]{});
                        }
                      }
                    }
                  }
                }
              }
            }
          } else {
            {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_command_you_specified_was_successfully_applied", _context, new Object[]{});
            }
          }
        }
      }
    }
  }
}
