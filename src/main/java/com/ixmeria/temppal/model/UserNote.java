/*
 * Holds one user note: the time it was recorded, a drawable resource ID for its icon, and its
 * text.
 */
package com.ixmeria.temppal.model;

import java.util.Date;

public class UserNote {

	private Date recordTime;
	private int drawableImageId;
	private String noteContent;

	public Date getRecordTime() {
		return recordTime;
	}

	public int getDrawableImageId() {
		return drawableImageId;
	}

	public String getNoteContent() {
		return noteContent;
	}

	public void setDrawableImageId(int drawableImageId) {
		this.drawableImageId = drawableImageId;
	}

	public void setNoteContent(String noteContent) {
		this.noteContent = noteContent;
	}
}
