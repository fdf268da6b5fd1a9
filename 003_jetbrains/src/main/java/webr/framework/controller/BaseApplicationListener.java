package webr.framework.controller;

/**
 * Listeners are added with BaseApplication.addListener. They are called on the request thread in
 * registration order.
 */
public interface BaseApplicationListener {
  /**
   * This method is called when request processing has been started. The method is called before any code related
   * to the new webr request is executed. For example this method can be used to reset some data structures or prepare
   * for a new request.
   */
  public void startRequestProcessing();

  /**
    * This method is called when request processing has been finished. The method is called at the very
    * end of webr request. This is the right time to notify other framework if
    * request processing has been finished.
    */
  public void finishRequestProcessing();
}
