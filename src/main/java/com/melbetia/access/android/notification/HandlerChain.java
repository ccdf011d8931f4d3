package com.melbetia.access.android.notification;

import java.util.Vector;

/**
 * Ordered list of the {@link EventHandler}s registered for a single event id.
 * <BR>
 * Handlers are kept in a {@link Vector} ordered by descending level. When an event
 * is dispatched, the handlers are called in that order until one of them returns
 * <code>1</code> or the end of the vector is reached.
 */

public class HandlerChain {

    /**
     * Pairs a handler with the level it was registered with; the level decides its place in the
     * chain.
     */
    public class ChainEntry {
        private EventHandler handler;
        private int priority;

        public ChainEntry(EventHandler h, int l) {
            handler = h;
            priority = l;
        }

        public EventHandler getHandler() {
            return handler;
        }

        public int getPriority() {
            return priority;
        }
    }

    private Vector entries = null;

    private int id;

    public HandlerChain(int id) {
        entries = new Vector();
        this.id = id;
    }

    /**
     * level is not used: a handler is found by equals alone, whatever its level. Any exception
     * reports false.
     */
    private boolean containsHandler(EventHandler eh, int level) {
        ChainEntry entry = null;
        try {
            int size = entries.size();

            for (int i = 0; i < entries.size(); i++) {
                entry = (ChainEntry) entries.elementAt(i);
                if (eh.equals(entry.getHandler())) {

                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    public int getId() {
        return id;

    }

    /**
     * <pre>
     * Dispatches an event to the registered handlers in order.
     * </pre>
     *
     * @param   task code passed to each handler
     * @param   param parameter passed to each handler
     * @return  <code>1</code> as soon as a handler returns it, <code>3</code> if there are
     * no handlers for the event, otherwise the result of the last handler
     * (<code>2</code> if an error occurred before any handler returned).
     */

    public int dispatch(int task, Object param) {

        // Handlers run over a snapshot, so a handler that adds or removes entries during dispatch
        // does not shift the indices being walked.
        Vector vectorCopy = new Vector(entries.size());
        vectorCopy.addAll(entries);
        // The result stays 2 only if an exception occurs before the first handler returns.
        int result = 2;
        try {
            ChainEntry entry = null;
            int sz = vectorCopy.size();

            if (sz == 0) {
                result = 3;
            } else {
                for (int i = 0; i < sz; i++) {
                    entry = (ChainEntry) vectorCopy.elementAt(i);
                    result = entry.getHandler().handle(task, param);

                    // A result of 1 stops the chain, and lower-level handlers are not called.
                    if (result == 1) {
                        break;
                    }
                }
                vectorCopy.clear();
            }
        } catch (Exception e) {
            // An exception from a handler ends dispatch, and the last assigned result is returned.
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Removes handler from the the vector.
     *
     * @param eventHandler The handler under consideration.
     */
    public void removeHandler(EventHandler eventHandler) {
        if (eventHandler == null) return;

        try {
            ChainEntry entry = null;
            int size = entries.size();
            for (int i = 0; i < entries.size(); i++) {
                entry = (ChainEntry) entries.elementAt(i);

                // Only the first match is removed. Because addHandler rejects duplicates, there is
                // at most one.
                if (entry.getHandler().equals(eventHandler)) {
                    entries.removeElementAt(i);
                    break;
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Adds the handler to the vector unless it is already registered.
     *
     * @param eventHandler The handler under consideration
     * @param level        level of the handler
     */
    public void addHandler(EventHandler eventHandler, int level) {

        try {
            // A handler already present is ignored even if the level differs, and its old level is
            // kept.
            if (!containsHandler(eventHandler, level)) {
                ChainEntry ce = new ChainEntry(eventHandler, level);
                int sz = entries.size();
                if (entries.size() != 0) {
                    boolean added = false;
                    int i = 0;
                    int j = 1;
                    // Walks adjacent pairs looking for the first gap where a >= level >= b, which
                    // keeps the order descending. With [5,3,1], adding 4 gives [5,4,3,1] and
                    // adding 3 gives [5,3(new),3,1].
                    while (j < entries.size()) {
                        ChainEntry a = (ChainEntry) entries.elementAt(i);
                        ChainEntry b = (ChainEntry) entries.elementAt(j);
                        if (level <= a.getPriority() && level >= b.getPriority()) {
                            entries.insertElementAt(ce, j);
                            added = true;
                            break;
                        }
                        i++;
                        j++;
                    }
                    // This is also reached for a one-entry chain, where the loop never runs. With
                    // [5], adding 7 gives [7,5], while adding 5 or 2 appends.
                    if (!added) {
                        // level is outside the range of the chain: highest goes first, lowest last
                        ChainEntry first = (ChainEntry) entries.elementAt(0);
                        if (level > first.getPriority())
                            entries.insertElementAt(ce, 0);
                        else
                            entries.addElement(ce);
                    }
                } else {
                    entries.addElement(ce);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
