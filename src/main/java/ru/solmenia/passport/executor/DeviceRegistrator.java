/*
 * Registers a device with the server on a background thread, using the stored user's token. It
 * saves the returned Device locally and reports through the listener. doing() rethrows
 * TokenInvalidException and turns other authentication failures into errorRegistration. run()
 * hands a token failure to AuthentificateUtils.authenticate with itself as the Repeatable, while
 * repeat() reports it as errorRegistration instead.
 */
package ru.solmenia.passport.executor;

import ru.solmenia.passport.domain.Device;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;

public class DeviceRegistrator implements Runnable, Repeatable<Void> {

	private AuthentificateService authService;
	private AuthNetworkManagementService networkMS;

	private DeviceRegistrationListener listener;

	private Device device;

	public DeviceRegistrator(Device device, DeviceRegistrationListener listener)
			throws AuthServiceNotInitializedException {
		this.device = device;
		this.listener = listener;
		// The no-argument lookup is why the constructor declares
		// AuthServiceNotInitializedException.
		this.authService = AuthentificateService.getInstance();
		this.networkMS = AuthNetworkManagementService.getInstance();
	}
	
	@Override
	public Void repeat() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			if(listener != null){
				listener.errorRegistration();
			}
		}
		
		return null;
	}


	@Override
	public void run() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();
			AuthentificateUtils.authenticate(authService, this, listener);
		}
	}
	
	public void start()
	{
		Thread thread = new Thread(this);
		thread.start();
	}

	private void doing() throws TokenInvalidException
	{
		try {
			// Needs a stored user; the field is replaced by the server's Device before it is saved
			// and passed to successRegistration.
			device = networkMS.registrationDevice(device, authService.getUser().getToken());
			authService.saveDevice(device);
			if (listener != null)
				listener.successRegistration(device);
		} catch (TokenInvalidException e) {
			throw e;
		} catch (AbstractAuthentificateException e) {
			e.printStackTrace();
			if (listener != null)
				listener.errorRegistration();
		}
	}

	public static interface DeviceRegistrationListener extends AuthServerListener {
		public void successRegistration(Device device);

		public void errorRegistration();
	}

}
