package com.melbetia.access.android.notification;

/**Callback registered in a {@link HandlerChain}. It is called with the task code
 * and parameter of the dispatched event and returns a result code.
 */

public interface EventHandler
{
  /**
   * Returning 1 stops dispatch in HandlerChain; any other value lets the next handler run.
   */
  int handle(int task, Object param);
}
