/*
 * Persists a user note as a Realm record keyed by an integer id, holding its text, the time it was
 * recorded and two icon references.
 */
package com.ixmeria.temppal.model.realm_model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class RealmNoteData extends RealmObject {
    /**
     * Callers supply the id through setId, and two notes sharing an id are treated as the same
     * record.
     */
    @PrimaryKey
    private int id;
    private String noteContent;
    private Date recordTime;
    private String noteIcon;
    private int drawableImageId;

    public void setDrawableImageId(int drawableImageId) {
        this.drawableImageId = drawableImageId;
    }

    public String getNoteContent() {
        return noteContent;
    }

    public void setNoteContent(String noteContent) {
        this.noteContent = noteContent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    public String getNoteIcon() {
        return noteIcon;
    }

    public void setNoteIcon(String noteIcon) {
        this.noteIcon = noteIcon;
    }
}
