/*
 * Prepares mail and sends it asynchronously through a Spring JavaMailSender. Callers get a helper
 * from createMimeMessageHelper(), pre-filled from a template message, add recipients and content,
 * and pass it to send(). The queued task removes addresses repeated across TO, CC and BCC, drops
 * every recipient not on the debug list while debug mode is on, and adds custom headers. It sends
 * only if a recipient remains, and send errors are logged rather than rethrown.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.mail.MailSendException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailingServiceImpl implements MailingService {
  private static Log log = LogFactory.getLog(MailingServiceImpl.class);

  private JavaMailSender myMailSender;
  private SimpleMailMessage myTemplateMessage;
  private TaskExecutor myTaskExecutor;
  /**
   * Defaults to on, so mail is filtered to debugModeEmails until setDebugMode("false") is called.
   */
  private boolean myDebugMode = true;
  private List<String> debugModeEmails;

  public void setMailSender(JavaMailSender mailSender) {
    myMailSender = mailSender;
  }

  public void setTemplateMessage(SimpleMailMessage templateMessage) {
    myTemplateMessage = templateMessage;
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    myTaskExecutor = taskExecutor;
  }

  public void setDebugMode(String debugMode) {
    myDebugMode = !"false".equalsIgnoreCase(debugMode);
  }
  
  public void setDebugModeEmails(List<String> debugModeEmails) {
    this.debugModeEmails = debugModeEmails;
  }

  /**
   * Creates a multipart UTF-8 message and copies the template's preset fields into it through a
   * MimeMailMessage wrapper; the template message must be set first.
   */
  public MimeMessageHelper createMimeMessageHelper() {
    MimeMessageHelper helper = null;
    try {
      helper = new MimeMessageHelper(myMailSender.createMimeMessage(), true, "UTF-8");
    } catch (MessagingException e) {
      throw new RuntimeException(e);
    }
    MimeMailMessage mimeMailMessage = new MimeMailMessage(helper);
    myTemplateMessage.copyTo(mimeMailMessage);
    return helper;
  }
  
  public void send(final MimeMessageHelper messageHelper, final Map<String, String> customHeaders) {
    myTaskExecutor.execute(new Runnable() {
      public void run() {
        MimeMessage mimeMessage = messageHelper.getMimeMessage();
        
        // Duplicates are removed before debug filtering, and both run outside the try below, so a
        // MailSendException from them leaves run() instead of being logged.
        removeDuplicateAddresses(mimeMessage);
        removeNonDebugEmails(mimeMessage);
        addCustomHeaders(mimeMessage, customHeaders);
        
        try {
          Address[] allRecipients = mimeMessage.getAllRecipients();
          // The list can be empty when debug filtering has removed everyone, in which case only a
          // debug line is logged.
          if (allRecipients != null && allRecipients.length > 0) {
            if (log.isDebugEnabled()) {
              StringBuffer recipients = new StringBuffer();
              for (Address a : allRecipients) {
                recipients.append("[").append(a).append("] ");
              }
              log.debug("Send mail notification to " + recipients);
            }
            myMailSender.send(mimeMessage);
          } else {
            if (log.isDebugEnabled()) {
              log.debug("Mail not sent. No recipients allowed in debug mode.");
            }
          }
        } catch (Exception e) {
          log.error("Error sending email.", e);
        }
      }

      // Null headers mean nothing is added; addHeader appends, so an existing header of the same
      // name is kept alongside the new one.
      private void addCustomHeaders(MimeMessage mimeMessage, Map<String, String> customHeaders) {
        try {
          if (customHeaders != null) {
            for (Map.Entry<String, String> customHeader : customHeaders.entrySet()) {
              mimeMessage.addHeader(customHeader.getKey(), customHeader.getValue());
            }
          }
        } catch (MessagingException e) {
          throw new MailSendException("Can't add custom headers");
        }
      }

      // Keeps each address only in its highest-priority field: TO over CC over BCC. For example,
      // with a in TO and CC and b in CC and BCC, the result is TO {a}, CC {b}, BCC empty.
      private void removeDuplicateAddresses(MimeMessage mimeMessage) {
        try {
          Set<Address> toAddresses = getRecipients(mimeMessage, Message.RecipientType.TO);
          Set<Address> ccAddresses = getRecipients(mimeMessage, Message.RecipientType.CC);
          Set<Address> bccAddresses = getRecipients(mimeMessage, Message.RecipientType.BCC);
          
          subtract(bccAddresses, toAddresses, ccAddresses);
          subtract(ccAddresses, toAddresses);
          
          setRecipients(mimeMessage, Message.RecipientType.TO, toAddresses);
          setRecipients(mimeMessage, Message.RecipientType.CC, ccAddresses);
          setRecipients(mimeMessage, Message.RecipientType.BCC, bccAddresses);
        } catch (MessagingException e) {
          throw new MailSendException("Can't remove duplicate addresses", e);
        }
      }
      
      // Filters each recipient field separately; with debug mode off the message is left
      // untouched.
      private void removeNonDebugEmails(MimeMessage mimeMessage) {
        if (myDebugMode){
          try {
            Set<Address> toAddresses = getRecipients(mimeMessage, Message.RecipientType.TO);
            Set<Address> ccAddresses = getRecipients(mimeMessage, Message.RecipientType.CC);
            Set<Address> bccAddresses = getRecipients(mimeMessage, Message.RecipientType.BCC);
            
            filterDebug(toAddresses);
            filterDebug(ccAddresses);
            filterDebug(bccAddresses);
            
            setRecipients(mimeMessage, Message.RecipientType.TO, toAddresses);
            setRecipients(mimeMessage, Message.RecipientType.CC, ccAddresses);
            setRecipients(mimeMessage, Message.RecipientType.BCC, bccAddresses);
            
          } catch (MessagingException e) {
            throw new MailSendException("Can't remove addresses", e);
          }
        }
      }
      
      // Returns a mutable HashSet when the field has addresses, otherwise the immutable empty set.
      // This works because subtract and filterDebug only remove elements they have iterated, and
      // an empty set yields none.
      private Set<Address> getRecipients(MimeMessage mimeMessage, Message.RecipientType type) throws MessagingException {
        Address[] addresses = mimeMessage.getRecipients(type);
        Set<Address> addressesSet;
        if (addresses != null && addresses.length > 0) {
          addressesSet = new HashSet<Address>(Arrays.asList(addresses));
        } else {
          addressesSet = Collections.emptySet();
        }
        return addressesSet;
      }

      // An empty collection is passed as null, which makes JavaMail remove that recipient header
      // rather than set it to nothing.
      private void setRecipients(MimeMessage mimeMessage, Message.RecipientType type, Collection<Address> addresses) throws MessagingException {
        Address[] addressArray = null;
        if (!addresses.isEmpty()) {
          addressArray = addresses.toArray(new Address[addresses.size()]);
        }
        mimeMessage.setRecipients(type, addressArray);
      }

      // Removes from fromSet every address found in any of the other sets, going through the
      // iterator so the loop stays valid while removing.
      private void subtract(Set<Address> fromSet, Set<Address>... sets) {
        for (Iterator<Address> i = fromSet.iterator(); i.hasNext(); ) {
          Address address = i.next();
          for (Set<Address> set : sets) {
            if (set.contains(address)) {
              i.remove();
              break;
            }
          }
        }
      }
      
      // Only InternetAddress entries are checked, and they are compared by bare address without
      // display name; other address types pass through. If debugModeEmails is null, every
      // InternetAddress is dropped.
      private void filterDebug(Set<Address> addresses) {
        Iterator<Address> iter = addresses.iterator();
        while (iter.hasNext()) {
          Address address = iter.next();
          if (address instanceof InternetAddress) {
            InternetAddress internetAddress = (InternetAddress) address;
            if (debugModeEmails == null || !debugModeEmails.contains(internetAddress.getAddress())){
              iter.remove();
            }
          }
        }
      }
      
    });
  }
}
