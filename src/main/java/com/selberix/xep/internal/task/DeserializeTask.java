package com.selberix.xep.internal.task;

import com.selberix.xep.EventQuery;
import com.selberix.xep.internal.ClassInfo;

import java.util.List;

/**
 * DeserializeTask is a Runnable implementation used to deserialize
 * hunks of data in data returned from Cache in a concurrent fashion.
 */
public final class DeserializeTask implements Runnable {

  private int start;

  private int end;

  private EventQuery eventQuery;

  /**
   * Only the range and query are kept; classInfo and idList are not stored.
   */
  public DeserializeTask(final EventQuery query, final ClassInfo classInfo, final List<String> idList, final int start, final int end) {
    this.start = start;
    this.end = end;
    eventQuery = query;
  }

  /**
   * run does nothing, so submitting this task has no effect.
   */
  @Override
  public void run() {
  }
}
