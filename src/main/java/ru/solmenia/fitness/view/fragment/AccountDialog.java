/*
 * Base dialog for the account screens: it retains its instance across configuration changes. In
 * onCreate it fetches the network service and LocalContext from FactoryService, plus an
 * AccountManager, and subclasses use these through the protected fields. Callers learn the outcome
 * through GetAccountListener, whose three callbacks cover success, skip and error.
 */
package ru.solmenia.fitness.view.fragment;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.solmenia.fitness.impl.services.FactoryService;
import ru.solmenia.fitness.impl.services.LocalContext;
import ru.solmenia.fitness.impl.services.NetworkManagementService;

public class AccountDialog extends DialogFragment {
    protected AccountManager accountManager;
    protected LocalContext lContext;
    protected NetworkManagementService networkMS;
    protected GetAccountListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps these fields and any running background task with the fragment when the
        // activity is recreated.
        this.setRetainInstance(true);
        FactoryService factory = FactoryService.getInstance(getActivity());
        this.networkMS = factory.getNetworkMS();
        this.lContext = factory.getContext();
        accountManager = AccountManager.get(getActivity());
    }

    @Override
    public void onDestroyView() {
        // keeps a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    public void setListener(GetAccountListener listener) {
        this.listener = listener;
    }

    public interface GetAccountListener {
        public void successGetAccount();

        public void skipGetAccount();

        public void errorGetAccount();
    }
}
