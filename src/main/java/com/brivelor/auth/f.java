package com.brivelor.auth;

public class f extends AuthException {

  /**
   * The cast selects p's Throwable constructor with no cause. Only com.brivelor.auth can construct it.
   */
  f() {
    super((Throwable) null);
  }
}
