/*
 * Names the call tree kinds as enum constants, UNDEFINED included.
 */
package com.alvero.ae.calltree;

public enum  CallTreeKind {
  DIRECT_CALL,
  BACK_CALL,
  METHOD_LIST,
  METHOD_LIST_CALL_COUNTING,
  UNDEFINED
}
