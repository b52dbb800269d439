package com.brivelor.cloud.core;

/**
 * Marker interface implemented by KiiThing.
 */
public interface ThingKind {
}
