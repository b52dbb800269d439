package com.brivelor.auth;

/**
 * The context an auth callback reports on.
 */
public class d_2 {
}
