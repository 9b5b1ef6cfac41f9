/*
 * Shares a local program with a description through the network service using the current user's
 * token, and reports the program the server returns to an optional listener. Progress is signalled
 * first, then success or one of several error callbacks. result and failed record the outcome so
 * setListener can replay it. run sends a rejected token to the shared authentication helper.
 * repeat runs the same work again but reports a second token failure as errorShare.
 */
package ru.solmenia.fitness.impl.services.executor;

import ru.solmenia.fitness.domain.gym.IProgram;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;
import ru.solmenia.fitness.impl.services.exception.NetworkAvailableException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeProcessException;
import ru.solmenia.fitness.impl.services.exception.SynchronizeServerException;
import ru.solmenia.passport.utils.LogUtil;
import ru.solmenia.passport.utils.ServerErrorHolder;
import ru.solmenia.passport.exception.AuthServiceNotInitializedException;
import ru.solmenia.passport.exception.TokenInvalidException;
import ru.solmenia.passport.executor.AuthServerListener;
import ru.solmenia.passport.executor.Repeatable;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;

public class ShareProgramExecutor implements Runnable, Repeatable<Void> {
	public interface ShareProgramListener extends AuthServerListener {
		public void processShare();

		public void reloadShareProcess();

		public void successShare(IProgram program);

		public void errorShare();

		public void errorProgramNotFound();

		public void errorPasswordIncorect();

		public void errorNetworkIsNotAvailable();
	}

	private String shareDescription;

	private IProgram program;
	/**
	 * Stays null until the server answers; together with failed, it marks whether the share is
	 * running, failed or done.
	 */
	private IProgram result;
	private boolean failed;

	private LocalContext lContext;
	private NetworkManagementService networkMS;

	private ShareProgramListener listener;
	private AuthentificateService authService;

	public ShareProgramExecutor(IProgram program, String shareDescription,
			LocalContext lContext, NetworkManagementService networkMS,
			ShareProgramListener listener)
			throws AuthServiceNotInitializedException {
		this.shareDescription = shareDescription;

		this.program = program;
		this.lContext = lContext;
		this.networkMS = networkMS;
		this.listener = listener;
		this.authService = AuthentificateService.getInstance();
	}

	/**
	 * Runs the share again. A repeated token failure ends in errorShare instead of starting
	 * another authentication round.
	 */
	public Void repeat() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();

			if (listener != null) {
				listener.errorShare();
			}
		}
		return null;
	}

	public void run() {
		try {
			doing();
		} catch (TokenInvalidException e) {
			e.printStackTrace();

			// Hands this executor as the Repeatable and the listener as the AuthServerListener to
			// the authentication flow.
			AuthentificateUtils.authenticate(authService, this, listener);
		}
	}

	public void setListener(ShareProgramListener listener) {
		this.listener = listener;

		if (listener == null) {
			return;
		}

		// A failed share is reported as an error; otherwise a null result means the share has not
		// finished, so the new listener is told it is still in progress.
		if (failed) {
			listener.errorShare();
		} else if (result == null) {
			listener.processShare();
		} else {
			listener.successShare(result);
		}
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Every failure path sets failed before notifying. With a listener it returns at once; without
	 * one it prints the trace and falls through to the final block, which then does nothing.
	 */
	private void doing() throws TokenInvalidException {
		if (listener != null) {
			listener.processShare();
		}
		
		try {
			result = networkMS.shareProgram(program,
					shareDescription,
					authService.getUser().getToken());
		} catch (NetworkAvailableException e) {
			failed = true;
			if (listener != null) {
				listener.errorNetworkIsNotAvailable();
				return;
			}
			e.printStackTrace();
		} catch (SynchronizeServerException e) {
			failed = true;
			LogUtil.logDebug("Error load backup: " + e.getMessage(), this);
			LogUtil.logDebug("StatusCode: " + e.getHttpStatusCode(), this);
			LogUtil.logDebug("ErrorCode: " + e.getErrorCode(), this);
			e.getInnerException().printStackTrace();
			// Only the program-not-found server code gets its own callback. A null or different
			// code becomes errorShare, and the wrapped exception is always printed first.
			if (e.getErrorCode() != null && e.getErrorCode().equals(ServerErrorHolder.PROGRAM_NOT_FOUND.getErrorCode())) {
				if (listener != null) {
					listener.errorProgramNotFound();
					return;
				}
			} else {
				if (listener != null) {
					listener.errorShare();
					return;
				}
			}
		} catch (SynchronizeProcessException e) {
			failed = true;
			if (listener != null) {
				listener.errorShare();
				return;
			}
			e.printStackTrace();
		}

		// Reached with a listener only on success, because every failure path with a listener has
		// already returned.
		if (listener != null) {
			listener.successShare(result);
		}
	}
}
