/*
 * Result codes for ResponseMessage's "code" field; each value equals its ordinal.
 */
package com.obvetix.swallowtail.common;

public enum ReturnCode {

  SUCCESS(0), ERROR(1);

  public final int value;

  ReturnCode(int v) {
    this.value = v;
  }
}
