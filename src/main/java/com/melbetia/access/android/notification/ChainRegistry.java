package com.melbetia.access.android.notification;

import java.util.Vector;

/**
 * Registry of {@link HandlerChain}s, one chain per event id.
 */
public class ChainRegistry
  {

    private static Vector chains = new Vector();

    /**
     * Returns the handler chain corresponding to the event, creating it if needed.
     * 
     * @param event
     *          id of the event corresponding to which list of handlers
     *          exists.
     */
    public static HandlerChain getChain(int event)
      {
        // Never returns null. The first request for an event creates and registers an empty chain,
        // and later requests get that same chain.
        HandlerChain chain = findChain(event);

        // Handler chain corresponding to this event is not
        // open yet
        if (chain == null)
          {
            chain = new HandlerChain(event);
            chains.addElement(chain);
          }
        return chain;
      }

    /**
     * Returns the handler chain corresponding to a specific event
     * 
     * @param event
     *          the event under consideration
     */
    private static HandlerChain findChain(int event)
      {
        HandlerChain chain  = null;    
        int size = chains.size();
        // A linear search by id. getChain adds a chain only after this search misses.
        for (int i = 0; i < size; i++)
          {
                chain = (HandlerChain) chains.elementAt(i);
                if (event == chain.getId())
                        return chain;                   
          }
        return null;
       
    }

  }
