/*
 * Callback contract with one method that receives a d_2 value and an Exception.
 */
package com.brivelor.auth;

public interface b_2 {

  void a(d_2 context, Exception cause);

}
