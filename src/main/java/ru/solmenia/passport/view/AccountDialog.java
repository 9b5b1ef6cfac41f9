/*
 * Base dialog for the account screens. In onCreate it retains the instance and fetches the two
 * service singletons that subclasses read, and it stores a GetAccountListener through which
 * subclasses report the outcome.
 */
package ru.solmenia.passport.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.solmenia.passport.service.AuthNetworkManagementService;
import ru.solmenia.passport.service.AuthentificateService;

public class AccountDialog extends DialogFragment{

    protected AuthNetworkManagementService networkMS;
    protected AuthentificateService authService;
    protected GetAccountListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        networkMS = AuthNetworkManagementService.getInstance();
        authService = AuthentificateService.getInstance(getContext());
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, the dialog's dismiss listener is cleared before the view goes
        // away, so tearing the dialog down with the view is not passed on as a dismissal.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }



    public void setListener(GetAccountListener listener) {
        this.listener = listener;
    }

    public interface GetAccountListener {
        void errorGetAccount();
        void successGetAccount();
        void skipGetAccount();
    }
}
