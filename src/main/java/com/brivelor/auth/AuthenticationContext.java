package com.brivelor.auth;

/**
 * The credentials context an AuthSession works with.
 */
public class AuthenticationContext {
}
