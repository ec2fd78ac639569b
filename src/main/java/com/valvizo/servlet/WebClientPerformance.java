package com.valvizo.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request counts of the web client message servlet for the server metrics: the count of the
 * current minute (since the start time) and the counts of the minutes before.
 */
public class WebClientPerformance
{
   /**
    * Atomic, so concurrent requests each add one without losing counts.
    */
   private final AtomicInteger count = new AtomicInteger();
   private volatile long startTime = System.currentTimeMillis();
   /**
    * Not synchronized itself; changes must follow the getter's rule of locking this object.
    */
   private final List<Integer> countPerMinArray = new ArrayList<Integer>();

   public void count()
   {
      count.incrementAndGet();
   }

   public int getCount()
   {
      return count.get();
   }

   public void resetCount()
   {
      count.set(0);
   }

   public long getStartTime()
   {
      return startTime;
   }

   /** Starts a new minute now. */
   public void setStartTime()
   {
      startTime = System.currentTimeMillis();
   }

   /** The counts of the minutes before, oldest first; callers lock this object to change it. */
   public List<Integer> getCountPerMinArray()
   {
      return countPerMinArray;
   }

   /** Adds the current count to the counts of the minutes before. */
   public void addCountToArray()
   {
      // Leaves the current count as it is; resetCount starts it over.
      countPerMinArray.add(getCount());
   }
}
