/*
 * Handles multipart/form-data requests by parsing every part with Commons FileUpload, sorting
 * plain form fields into a parameter map and uploaded files into a per-field map of DiskFileItem.
 * The file map is stored as a request attribute, and the current request is replaced with a
 * wrapper that exposes the form fields as ordinary parameters, so later code reads both through
 * BaseApplication.getRequest(). The static getters read that attribute back, so they only return
 * data after processRequest has run for the current request. Temp folder, memory threshold and
 * size limit are set through setters before requests arrive.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jetbrains.mps.webr.runtime.url.RequestUri;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ErrorMessageManager;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class FileUploadRequestProcessor implements RequestProcessor {

  /**
   * Request attribute key under which processRequest stores the field-name-to-files map;
   * getFileItemsMap reads the same key.
   */
  private static String FILE_ITEM_STREAMS = "FILE_ITEM_STREAMS";                       
  protected static Log log = LogFactory.getLog(FileUploadRequestProcessor.class);

  /**
   * Directory for parts larger than thresholdSize; null until setTempFolder is called or the first
   * request falls back to java.io.tmpdir.
   */
  private File tempFolder;
  /**
   * Parts up to this many bytes (1 MiB by default) stay in memory; larger ones are written to
   * tempFolder by DiskFileItemFactory.
   */
  private int thresholdSize = 1024 * 1024;
  /**
   * Defaults to 10 MiB (10485760 bytes) unless the system property
   * jetbrains.webr.maxUploadFileSize holds a long; processRequest applies it to the whole request
   * through setSizeMax.
   */
  private long fileSizeMax = Long.getLong("jetbrains.webr.maxUploadFileSize", 10 * 1024L * 1024L);

  private Map<RequestProcessor,String> dependentRequestProcessors;

  /**
   * Applies to any multipart request regardless of URI; the answer comes only from the current
   * request's content type.
   */
  public boolean isApplicable(RequestUri requestUri) {
    String controller = requestUri.getElement(0);
    
    HttpServletRequest request = BaseApplication.getRequest();    
    return ServletFileUpload.isMultipartContent(request);
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  /**
   * Parses the body, then installs the wrapper; responseAction is never assigned, so the method
   * always returns null.
   */
  public ResponseAction processRequest(RequestUri requestUri) {
    ResponseAction responseAction = null;

    if (log.isDebugEnabled()) {
      log.debug("Request is multipart. Upload files.");
    }

    HttpServletRequest request = BaseApplication.getRequest();

    // Must run before the factory is built so that tempFolder is non-null.
    initTempFolder();
    
    // Create a file item factory
    FileItemFactory factory = new DiskFileItemFactory(thresholdSize, tempFolder);

    // Create a new file upload handler
    ServletFileUpload upload = new ServletFileUpload(factory);
    // Part headers, including file names, are decoded as UTF-8.
    upload.setHeaderEncoding("UTF-8");
    upload.setSizeMax(fileSizeMax);
    
    Map<String, List<String>> parameters = new HashMap<String, List<String>>();
    Map<String, List<DiskFileItem>> files = new HashMap<String, List<DiskFileItem>>();
    
    try {
      // parseRequest returns all parts at once, so if it throws, the loop never runs and both maps
      // stay empty.
      for (FileItem item : (List<FileItem>) upload.parseRequest(request)) {
        final DiskFileItem fileItem = (DiskFileItem) item;
        final String fieldName = fileItem.getFieldName();        
        
        // Form fields go to the parameter map; repeated names accumulate in arrival order.
        if (fileItem.isFormField()) {
          try {
            final String value = fileItem.getString("UTF-8");
            if (log.isDebugEnabled()) {
              log.debug("Found form field: " + fieldName + "=" + value);
            }  
            addParameterValue(parameters, fieldName, value); 
          }
          catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
              log.error("Can't get value of form field", e);
            }    
          }                  
          continue;
        }
        
        final String itemName = fileItem.getName();
        // An empty file input still sends a part, with an empty file name; such parts are not
        // recorded as uploads.
        if (itemName == null || itemName.length() == 0) {
          if (log.isDebugEnabled()) {
            log.debug("Skip file with enpty name. Form field: " + fieldName);
          }      
          continue;
        }                                  
        
        if (log.isDebugEnabled()) {
          log.debug("Upload file: " + itemName + "=" + fileItem.getContentType());
        }    

        addFileValue(files, fieldName, fileItem);        
      }
    }
    catch (FileUploadException e) {
      if (log.isErrorEnabled()) {
        log.error("Error while uploading file", e);                                
      }

      ErrorMessageManager.addMessage(e.getLocalizedMessage(), ErrorMessageManager.Severity.ERROR, null);
    }
    
    // Set on the original request; the wrapper installed next delegates attribute lookups to it,
    // so getFileItemsMap still finds the map.
    request.setAttribute(FILE_ITEM_STREAMS, files);
        
    // From here on, callers of BaseApplication.getRequest() see the multipart fields as
    // parameters.
    BaseApplication.setRequest(new MultipartRequestWrapper(request, parameters));
    
    return responseAction;
  }
  
  /**
   * Rejects a path that is not an existing directory with IllegalArgumentException.
   */
  public void setTempFolder(String tempFolder) {
    this.tempFolder = new File(tempFolder);
    if (!this.tempFolder.isDirectory()) {
      throw new IllegalArgumentException("[" + tempFolder + "] should be directory.");
    }         
  }

  public void setThresholdSize(int thresholdSize) {
    this.thresholdSize = thresholdSize;
  }

  public void setFileSizeMax(long fileSizeMax) {
    this.fileSizeMax = fileSizeMax;
  }

  /**
   * Fallback used only when no folder was configured; once set, the system temp directory is kept
   * for later requests.
   */
  private void initTempFolder() {
    if (tempFolder == null) {
      tempFolder = new File(System.getProperty("java.io.tmpdir"));
      if (log.isDebugEnabled()) {
        log.debug("Uploaded files will be put to [" +  tempFolder.getAbsolutePath() + "]"); 
      }
    }
  }                      
  
  /**
   * Returns null when processRequest has not run for the current request.
   */
  public static Map<String, List<DiskFileItem>> getFileItemsMap() {
    return (Map<String, List<DiskFileItem>>) BaseApplication.getRequest().getAttribute(FILE_ITEM_STREAMS);
  }                                                                                            

  /**
   * Returns the first file posted under the field name, or null when there is no map, no such
   * field, or an empty list.
   */
  public static DiskFileItem getFileItem(String name) {
    final Map<String, List<DiskFileItem>> fileItemsMap = getFileItemsMap();
    final List<DiskFileItem> values = fileItemsMap == null ? null : fileItemsMap.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }
  
  /**
   * Flattens every field's files into one new list; field order follows HashMap iteration and is
   * not defined, while files within one field keep their order. Gives an empty list when there is
   * no map.
   */
  public static Iterable<DiskFileItem> getFileItems() {
    final List<DiskFileItem> values = new ArrayList<DiskFileItem>();
    final Map<String, List<DiskFileItem>> fileItemsMap = getFileItemsMap();
    if (fileItemsMap != null) {
      for (List<DiskFileItem> items : fileItemsMap.values()) {
        values.addAll(items);
      }
    }

    return values;
  }

  /**
   * Groups values by field name, creating the list on the first value; values a then b under "tag"
   * give ["a", "b"].
   */
  private static void addParameterValue(Map<String, List<String>> parameters, String fieldName, String value) {
    List<String> values = parameters.get(fieldName);
    if (values == null) {
      values = new ArrayList<String>();
      parameters.put(fieldName, values);
    }     
    values.add(value);
  }                                              
  
  private static void addFileValue(Map<String, List<DiskFileItem>> files, String fieldName, DiskFileItem value) {
    List<DiskFileItem> values = files.get(fieldName);
    if (values == null) {
      values = new ArrayList<DiskFileItem>();
      files.put(fieldName, values);
    }
    values.add(value);
  }

  /**
   * Request view whose parameters are the original ones overlaid with the multipart form fields.
   */
  private static class MultipartRequestWrapper extends HttpServletRequestWrapper {

    private Map<String, String[]> parameters = new HashMap<String, String[]>();

    public MultipartRequestWrapper(HttpServletRequest request, Map<String, List<String>> parameters) {
      super(request);

      // The original parameters are copied first, so a multipart field with the same name replaces
      // rather than merges: query a=1 plus form field a=2 leaves a = ["2"].
      this.parameters.putAll(super.getParameterMap());
      for (String fieldName : parameters.keySet()) {
        List<String> values = parameters.get(fieldName);
        this.parameters.put(fieldName, values.toArray(new String[0]));
      }
    }

    @Override
    public String getParameter(String name) {
      // Returns the first value, or null for an unknown name or an empty array.
      final String values[] = this.parameters.get(name);
      return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Map getParameterMap() {
      return parameters;
    }

    @Override
    public Enumeration getParameterNames() {
      return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
      return this.parameters.get(name);
    }

  }  
}
