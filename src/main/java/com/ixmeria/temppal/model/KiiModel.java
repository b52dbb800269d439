package com.ixmeria.temppal.model;

import com.brivelor.cloud.core.ab;
import com.brivelor.cloud.core.p;
import com.brivelor.cloud.core.r;

import java.util.List;

/**
 * Holds either a user or a group, depending on which constructor ran, and the other stays null.
 * The object fields start null until set.
 */
public class KiiModel {

    private ab user;
    private r object;
    private List<r> objects;
    private p kiiGroup;

	public KiiModel(ab user){
		this.user = user;
	}

	public KiiModel(p kiiGroup){
		this.kiiGroup = kiiGroup;
	}

	public ab getUser() {
		return user;
	}

	public p getKiiGroup() {
		return kiiGroup;
	}

	public void setObject(r object){
        this.object = object;
    }

    public r getObject(){
        return object;
    }

    public void setObjects(List<r> objects){
        this.objects = objects;
    }

    public List<r> getObjects(){
        return objects;
    }
}
