/*
 * AuthException subtype carrying an a_2 reason, whose only value is ACCESS_FAILED; constructed
 * only within this package.
 */
package com.brivelor.auth;

public class e_2 extends AuthException {

  public enum a_2 {
    ACCESS_FAILED
  }

  private a_2 bzz;

  e_2(a_2 reason) {
    super((Throwable) null);
    this.bzz = reason;
  }
}
