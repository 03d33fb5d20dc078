package com.cytelix.xmlserver;

/**
 * Factory for returning instances of FormHandler and XSQLProcessor.
 * FormHandler accepts HTML from a client, analyses it and
 * returns the corresponding modified XML document object.
 *
 */

public interface ProcessorFactoryIF {

  /**
   * Return a servlet-specific parameterized XSQLProcessor.
   * This is retrieved from a cache using servletName as the key.
   * If servletName is null, the current default processor is returned.
   * If none exists then one is created via XSQLProcessor.getInstance().
   * A "null" name can be conferred on a processor instance using
   * the constructor XSQLProcessor(null).
   * @param servletName  servlet name, null for "unnamed" servlet
   * @return current default processor
   */
  public XSQLProcessorIF getProcessor(String servletName);

  /**
   * Return a FormHandler instance appropriate to the thread.
   * The FormHandler returned may be a common instance or
   * a new instance, as set in the properties file for this application.
   * @param  threadname name of thread
   * @return FormHandler instance
   */
  public FormHandlerIF getFormHandler(String threadname);

}
