/*
 * Backs a FIFO queue with an ArrayList whose index 0 is the head: adds go to the end, and removals
 * take index 0 and shift the rest down. Beyond Queue, it allows reading and inserting at any
 * index. peek and poll return null when empty, while element and remove throw
 * NoSuchElementException.
 */
package com.melbetia.access.android.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Queue implementation backed by an ArrayList
 *
 */

public class ListQueue implements Queue {

	private ArrayList items = new ArrayList();
	
	//access the specific item at the specified index
	public Object getItemAt(int index)
	{
		// Only the empty case gives NoSuchElementException; a bad index on a non-empty list gets
		// ArrayList's IndexOutOfBoundsException.
		if(items.size() == 0)
			throw new NoSuchElementException();
		
		return items.get(index);
	}
	
	//insert the object at specified location
	public void insertAt(Object obj, int index)
	{
		// Index 0 puts the object at the head, so it is polled next.
		items.add(index, obj);
	}
	
	
	public boolean add(Object e) {
		return items.add(e);
	}

	public boolean addAll(Collection c) {
		return items.addAll(c);
	}

	public void clear() {
		items.clear();		
	}

	public boolean contains(Object o) {
		return items.contains(o);
	}

	public boolean containsAll(Collection c) {
		return items.containsAll(c);
	}

	public Object element() {
		if(items.size() == 0)
			throw new NoSuchElementException();
		
		return items.get(0);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public Iterator iterator() {
		return items.iterator();
	}

	/**
	 * Same as add: the list never refuses an element, so this always returns true.
	 */
	public boolean offer(Object o) {
		return items.add(o);
	}

	public Object peek() {
		if(items.size() == 0)
			return null;
		
		return items.get(0);
	}

	public Object poll() {
		if(items.size() == 0)
			return null;	
		
		return items.remove(0);		
	}

	public Object remove() {
		if(items.size() == 0)
			throw new NoSuchElementException();		
		
		return items.remove(0);
	}

	/**
	 * Removes only the first element equal to o, wherever it sits.
	 */
	public boolean remove(Object o) {
		return items.remove(o);		
	}

	public boolean removeAll(Collection c) {
		return items.removeAll(c);				
	}

	public boolean retainAll(Collection c) {
		return items.retainAll(c);
	}

	public int size() {
		return items.size();
	}

	public Object[] toArray() {
		return items.toArray();
	}

	public Object[] toArray(Object[] a) {
		return items.toArray(a);
	}

	
}
