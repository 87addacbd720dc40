package com.selberix.xep;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class is used by EventQuery when the iterator method is called to allow the user to loop through the query results.
 */
public class EventQueryIterator<E> implements Iterator {
    private EventQuery query;
    private boolean hasNextCalled;
    private E current;

    EventQueryIterator(EventQuery query) {
        this.query = query;
        this.hasNextCalled = false;
        this.current = null;
    }
    /**
     * Returns true if there are more objects.
     */
    public final boolean hasNext() {
        if (!hasNextCalled) {
            current = (E) this.query.getNext(null);
            hasNextCalled = true;
        }
        return (current != null);
    }
    /**
     * Returns the next object.
     */
    public final E next() {
        // Reuses the object fetched by hasNext so that row is not consumed a second time.
        if (hasNextCalled) {
            hasNextCalled = false;
        } else {
            current = (E) this.query.getNext(null);
        }

        if (current == null) {
            throw new NoSuchElementException();
        }

        return current;
    }
    /**
     * Deletes the current object.
     */
    public final void remove() {
        // Deletes whatever the query considers current, which is the last row fetched, even if
        // that row came from a hasNext call.
        if (current == null) {
            throw new IllegalStateException();
        }
        query.deleteCurrent();
    }

    public final void set(E object) {
        if (current == null) {
            throw new IllegalStateException();
        }
        query.updateCurrent(object);
    }
}
