/*
 * Holds the cloud data for one screen: a User or a KiiGroup, whichever its constructor receives
 * (the other stays null), plus an optional single KiiObject or list of them that can be set later.
 */
package com.ixmeria.temppal.model;

import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;

import java.util.List;

public class KiiModel {

    private User user;
    private KiiObject object;
    private List<KiiObject> objects;
    private KiiGroup kiiGroup;

	public KiiModel(User user){
		this.user = user;
	}

	public KiiModel(KiiGroup kiiGroup){
		this.kiiGroup = kiiGroup;
	}

	public User getUser() {
		return user;
	}

	public KiiGroup getKiiGroup() {
		return kiiGroup;
	}

	public void setObject(KiiObject object){
        this.object = object;
    }

    public KiiObject getObject(){
        return object;
    }

    public void setObjects(List<KiiObject> objects){
        this.objects = objects;
    }

    public List<KiiObject> getObjects(){
        return objects;
    }
}
