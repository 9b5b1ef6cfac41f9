/*
 * Refreshes the stored user's account from the server with the saved email and password, then
 * reruns a pending operation. A wrong-password reply goes to the listener and stops the rerun. The
 * second method opens the password prompt dialog.
 */
package ru.solmenia.passport.utils;

import android.support.v4.app.FragmentManager;

import ru.solmenia.passport.domain.User;
import ru.solmenia.passport.exception.AbstractAuthentificateException;
import ru.solmenia.passport.exception.PassportServerException;
import ru.solmenia.passport.executor.AuthServerListener;
import ru.solmenia.passport.executor.Repeatable;
import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.view.EnterPasswordFragment;
import ru.obnolio.utilcommons.StringUtils;

public class AuthentificateUtils {
	/**
	 * Returns null when no user is stored or after a wrong-password reply, and otherwise the
	 * result of function.repeat(), or null if function is null. Missing credentials and other
	 * login failures still lead to the rerun.
	 */
	public static Object authenticate(AuthentificateService authService, Repeatable function,
			AuthServerListener listener) {
		Object result = null;
		User user = authService.getUser();
		if(user!=null){
			String login = user.getEmail();
			String pass = user.getPassword();
			if(!StringUtils.isEmpty(pass) && !StringUtils.isEmpty(login)){
	        	try {
	        		user = AuthNetworkManagementService.getInstance().getAccount(login, pass);
	        		// The sync flag is read from the stored user before updateAccount replaces
	        		// that user, so the fetched account keeps the local setting.
	        		user.setSynchronize(authService.getUser().isSynchronize());
					authService.updateAccount(user);
				} catch (AbstractAuthentificateException e) {
					e.printStackTrace();
					if(e instanceof PassportServerException){
						PassportServerException pse = (PassportServerException)e;
						// Only PASSWORD_INCORRECT ("203") ends the call here; other server errors
						// fall through.
						if(pse.getErrorCode().equals(ServerErrorHolder.PASSWORD_INCORRECT.getErrorCode())){
							if(listener!=null){
								listener.invalidPassword();
							}
							return result;
						}
					}
				}
	        }
			if(function!=null){
				result = function.repeat();
			}
		}
		return result;
	}
	 public static void showEnterPasswordDialog(FragmentManager fm, EnterPasswordFragment.EnterPasswordListener listener){
		 EnterPasswordFragment epf = EnterPasswordFragment.getInstance();
		 epf.setListener(listener);
		 epf.show(fm, "enter_password_fragment");
	 }
}
