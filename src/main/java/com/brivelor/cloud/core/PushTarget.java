package com.brivelor.cloud.core;

/**
 * The common interface among the push targets.
 */
public interface PushTarget {

}
