/*
 * Runnable holding an EventQuery, its ClassInfo and a list of ID strings given at construction;
 * running it touches none of them.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.EventQuery;
import com.selberix.xep.internal.ClassInfo;

import java.util.List;

public final class LoadTask implements Runnable {
  
  private EventQuery eventQuery;
  
  private ClassInfo classInfo;
  
  private List<String> ids;
  
  public LoadTask(final EventQuery newQuery, final ClassInfo newClassInfo, final List<String> allIds) {
    eventQuery = newQuery;
    classInfo = newClassInfo;
    // Stores the caller's list reference, not a copy, so later changes to that list are visible
    // here.
    ids = allIds;
  }

  @Override
  public void run() {
  }
}
