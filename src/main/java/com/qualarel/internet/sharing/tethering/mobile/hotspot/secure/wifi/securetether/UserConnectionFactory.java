/*
 * Gives each user an InternalFileStore named "usr_" plus the sanitized username. resolve returns 0
 * when that storage is obtained and 1 when openStorage yields null.
 */
package com.qualarel.internet.sharing.tethering.mobile.hotspot.secure.wifi.securetether;

import app.asset.InternalFileStore;
import app.auth.AuthResolver;
import app.storage.Storage;
import filesort.FileNameSanitizer;

class UserConnectionFactory implements AuthResolver {
	final TetheringService service;
	UserConnectionFactory(TetheringService service) {
		this.service = service;
	}

	@Override
	public Storage openStorage(String username) {
		return new InternalFileStore(service, "usr_"+ FileNameSanitizer.sanitize(username));
	}

	@Override
	public int resolve(String username) {
		return openStorage(username) != null ? 0 : 1;
	}
}
