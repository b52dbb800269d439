/*
 * Push installation for the GCM platform: it hands a registration id to the register method
 * inherited from PushInstallation, tagged with PushPlatform.GCM, while the development flag passes
 * unchanged to the superclass.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;

import java.io.IOException;

/**
 * Registers a GCM registration token as a push installation of the current user.
 */
public class GcmPushInstallation extends PushInstallation {

	/**
	 * Package-private; User.pushInstallation creates it.
	 */
	GcmPushInstallation(boolean development) {
		super(development);
	}

	@Override
	public void onRegistrationId(String registrationId) throws IOException, InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException, ConflictException,
			ForbiddenException {
		register(registrationId, PushPlatform.GCM);
	}
}
