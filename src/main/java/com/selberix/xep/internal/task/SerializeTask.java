package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.XEPException;
import com.selberix.xep.internal.ClassInfo;

/**
 * SerializeTask objects are Runnable implementations for serializing
 * hunks of objects and saving them to the Cache in a concurrent 
 * fashion.
 */
public final class SerializeTask implements Runnable {

  /**
   * Event that this task was called from.
   */
  private final Event event;
  
  /**
   * Start of hunk of data to serialize.
   */
  private final int startOffset;
  
  /**
   * End of hunk of data to serialize.
   */
  private final int endOffset;
  
  /**
   * ClassInfo for this object.
   */
  private final ClassInfo classInfo;
  
  /**
   * Array of all objects.
   */
  private final Object[] data;

  /**
   * Constructor for SerializeTask.
   * 
   * @param event Event from which this task is called. 
   * @param classInfo Information about this class for serialization.
   * @param data Array of all objects.
   * @param startOffset Start of hunk of data to serialize.
   * @param endOffset End of hunk of data to serialize.
   */
  public SerializeTask(final Event event, final ClassInfo classInfo, final Object[] data, final int startOffset, final int endOffset) {
    // The whole array is shared with other tasks, and this task covers only startOffset to
    // endOffset.
    this.event = event;
    this.classInfo = classInfo;
    this.data = data;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  /**
   * Serialize and insert hunk into Cache.
   */
  @Override
  public void run() {
    try {
      // The work is done by the event; the task only passes along its own range.
      event.runSerializeTask(data, classInfo, startOffset, endOffset);
    } catch (final InterruptedException ex) {
      // The checked interrupt is wrapped in an unchecked exception so it fits Runnable.run, and
      // the thread's interrupt flag is not restored here.
      throw new XEPException(ex);
    }
  }
}
