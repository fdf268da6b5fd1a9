/*
 * Holds the header names and version value used by the ticket sharing calls. The version appears
 * both as a string and as a one-element list holding "1".
 */
package jetbrains.youtrack.integration.zendesk.rest;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public interface NHDProtocol {

  String TICKET_SHARING_TOKEN_HEADER = "X-Ticket-Sharing-Token";

  String TICKET_SHARING_VERSION_HEADER = "X-Ticket-Sharing-Version";
  List<Object> TICKET_SHARING_VERSION_HEADER_VALUE = ListSequence.fromListAndArray(new ArrayList<Object>(), new Object[]{"1"});
  String TICKET_SHARING_VERSION = "1";
}
