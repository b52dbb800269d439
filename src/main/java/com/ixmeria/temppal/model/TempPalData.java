/*
 * Holds a mutable action, target and source triple of strings.
 */
package com.ixmeria.temppal.model;

public class TempPalData {

	private String action;
	private String target;
	private String source;


	public TempPalData(String action, String target, String source){
		this.action = action;
		this.target = target;
		this.source = source;
	}

	/**
	 * Prints all three fields in a JSON-like form without escaping; a null field shows as 'null'
	 * in quotes.
	 */
	@Override
	public String toString() {
		return "{" +
				"action='" + action + '\'' +
				", target='" + target + '\'' +
				", source='" + source + '\'' +
				'}';
	}

	public String getAction() {
		return action;
	}

	public String getTarget() {
		return target;
	}

	public String getSource() {
		return source;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
