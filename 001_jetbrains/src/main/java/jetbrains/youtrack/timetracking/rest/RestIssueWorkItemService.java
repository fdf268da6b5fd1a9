/*
 * Builds the REST URI of a work item in the form issue/{issue id}/timetracking/workitem/{work item
 * id}, with no query parameters. The issue id comes from the IssueImpl of the item's issue, and
 * the last segment is the entity id's string form; the create endpoint uses this URI for its
 * Location header.
 */
package jetbrains.youtrack.timetracking.rest;

import java.net.URI;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;

import webr.framework.url.UrlUtil;

public class RestIssueWorkItemService {
  public RestIssueWorkItemService() {
  }

  public static URI getUri(Entity workItem) {
    return UrlUtil.getRestPathUri(new String[]{"issue",
      ((IssueImpl) DnqUtils.getPersistentClassInstance(((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(workItem, "BaseWorkItem")).getIssue(workItem), "Issue")).getId(((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(workItem, "BaseWorkItem")).getIssue(workItem)),
      "timetracking", "workitem"})
      .addPathElements(new String[]{workItem.getId().toString()})
      .addQueryParameters(new QueryParameter[0])
      .toURI();
  }
}
