package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * StoreTask objects are Runnable implementations for storing
 * objects to the Cache in a concurrent fashion.
 */
public final class StoreTask implements Runnable {

  /**
   * Event which this task was called from.
   */
  private final Event event;
  
  /**
   * Array of objects to serialize.
   */
  private final Object[] data;
  
  /**
   * ClassInfo for this object.
   */
  private final ClassInfo classInfo;

  /**
   * Create a StoreTask object for the given data.
   * 
   * @param event Event which this task is called from.
   * @param data Data objects to write to Cache.
   */
  public StoreTask(final Event event, final ClassInfo classInfo, final Object[] data) {
    // Unlike SerializeTask, this task is handed the whole array and has no range.
    this.classInfo = classInfo;
    this.event = event;
    this.data = data;
  }

  /**
   * Call store data in the Cache.
   */
  @Override
  public void run() {
    try {
      // Any exception is wrapped in XEPException, because run cannot throw checked exceptions.
      event.runStoreTask(data, classInfo);
    } catch (final Exception ex) {
      throw new XEPException(ex);
    }
  }
}
