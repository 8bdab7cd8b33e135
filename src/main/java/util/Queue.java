package util;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Vector;

public class Queue<E> {
    private Vector<E> Q;
    boolean blocking = true;
    
    public Queue() {
        Q = new Vector<E>();
    }
    
    public Queue(Collection<E> names) {
        this();
        this.addAll(names);
    }
    
    /**
     * null is never stored, so a null from blockingRemove always means no item, never a queued
     * value.
     */
    public synchronized boolean add(E o) throws NullPointerException {
        if (o != null) {
            Q.add(o);
            return true;
        } else {
            throw new NullPointerException("Tried to add null to Queue!");
        }
    }
    
    public boolean addAll(Collection<E> c) throws NullPointerException, IllegalArgumentException {
        if (c == this) {
            throw new IllegalArgumentException("Tried to add Queue to itself!");
        }
        // Each add takes the lock on its own. A null element stops the loop with
        // NullPointerException after the earlier elements have been added.
        for (E o : c) {
            add(o);
        }
        return true;
    }
    
    public synchronized boolean remove(E o) {
        return Q.remove(o);
    }
    
    public synchronized E remove() throws NoSuchElementException {
        try {
            // Vector throws when index 0 is removed from an empty list, and that is reported as
            // NoSuchElementException.
            return Q.remove(0);
        } catch (Exception e) {
            throw new NoSuchElementException("Queue is Empty");
        }
    }
    
    /**
     * Use this rather than add when a consumer may be waiting, because add does not call notifyAll
     * and wakes no one.
     */
    public synchronized boolean addNotify(E o) throws NullPointerException {
        if (o != null) {
            Q.add(o);
            notifyAll();
            return true;
        } else {
            throw new NullPointerException("Tried to add null to Queue!");
        }
    }
    
    /** Upon calling, if needed, a caller to blockingRemove() will sleep 
     *  until the Queue contains an item, at which time that item is removed,
     *  and returned to the caller. Returns null if the Queue is still empty
     *  once blocking has been turned off, or after msecs if msecs > 0. **/
    public synchronized E blockingRemove(long msecs) throws NoSuchElementException {
        try {
            // The loop re-checks after every wake, since another consumer may have taken the item.
            // msecs 0 waits for a notify; msecs > 0 waits once, at most that long.
            while (isEmpty()  && blocking) {
                wait(msecs);
                if (msecs > 0) break;
            }
            if (isEmpty()) {
                return null;
            }
            return remove();
        } catch (InterruptedException e) {
            Util.syslog(this, "blockingRemove() had problems!", e);
            Thread.currentThread().interrupt();
            return null;
        }
    }
    
    public synchronized E blockingRemove() throws NoSuchElementException {
        return blockingRemove(0);
    }
    
    /** Sets the blocking state of the Queue to on/off.
     *  true = on, causing blocking methods to wait while the Queue is empty.
     *  false = off, causing blocking methods to return instead of waiting.
     **/
    public synchronized void setBlocking(boolean in) {
        // A waiting blockingRemove wakes to see the change.
        blocking = in;
        notifyAll();
    }
    
    public boolean contains(E o) {
        return Q.contains(o);
    }
    
    public void clear() {
        Q.clear();
    }
    
    public int size() {
        return Q.size();
    }
    
    public Object[] toArray() {
        return Q.toArray();
    }
    
    public E[] toArray(E[] a) {
        return Q.toArray(a);
    }
    
    public boolean isEmpty() {
        return Q.isEmpty();
    }
}
