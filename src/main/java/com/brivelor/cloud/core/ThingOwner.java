package com.brivelor.cloud.core;

/**
 * putOwner treats a null owner ID as an owner not yet saved.
 */
public interface ThingOwner {
	/**
	 * Returns the owner ID of this ThingOwner.
	 */
	public String getOwnerID();
}
