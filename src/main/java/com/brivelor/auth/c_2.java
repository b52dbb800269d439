/*
 * AuthException subtype with no cause; only code in this package can construct it.
 */
package com.brivelor.auth;

public class c_2 extends AuthException {

  c_2() {
    super((Throwable) null);
  }
}
