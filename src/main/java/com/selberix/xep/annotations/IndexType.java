/*
 * Index kinds an @Index can request; @Index defaults to none.
 */
package com.selberix.xep.annotations;

public enum IndexType {
  none,
  bitmap,
  bitslice,
  simple,
  idkey
}
