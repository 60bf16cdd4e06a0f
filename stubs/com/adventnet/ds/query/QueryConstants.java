package com.adventnet.ds.query;

/**
 * Stand-in for the persistence layer's comparator codes (see README); Criteria also takes 1 (not
 * equal) and 8 (in).
 */
public interface QueryConstants
{
  int EQUAL = 0;
}
