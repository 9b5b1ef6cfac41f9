/*
 * Shows the user's balance and a list of money items with cost and description, and starts a
 * purchase through a bound billing service when an item is tapped. The service is bound in
 * onResume and unbound in onPause, so the binder exists only while resumed and after the
 * connection callback arrives. In onResume the fragment also registers as the purchase helper's
 * listener. A successful purchase updates the balance text, a refreshed list rebuilds the view,
 * and an invalid password opens a password dialog whose success triggers another refresh.
 */
package ru.solmenia.fitness.view.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.billing.util.BillingService;
import ru.solmenia.fitness.billing.util.FitnessMoney;
import ru.solmenia.fitness.billing.util.PurchaseHelper;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.utils.AuthentificateUtils;
import ru.solmenia.passport.view.EnterPasswordFragment;

public class BalanceFragment extends Fragment implements PurchaseHelper.PurchaseListener {
	private MoneyAdapter adapter;
	
	private AuthentificateService authService;
	/**
	 * Null until onServiceConnected delivers a BillingBinder, and null again after disconnection;
	 * item clicks made meanwhile are silently ignored.
	 */
	private BillingService.BillingBinder billingBinder;
	private TextView balanceTV;
	private PurchaseHelper pHelper;
	
	private ServiceConnection billingServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof BillingService.BillingBinder) {
				billingBinder = (BillingService.BillingBinder)service;
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingBinder = null;
		}
	};

	private EnterPasswordFragment.EnterPasswordListener enterPasswordListener = new EnterPasswordFragment.EnterPasswordListener() {
		
		@Override
		public void successPassword() {
			// After the password is accepted, the money list is requested again;
			// successRefreshMoneys rebuilds the view.
			pHelper.refreshMoneys();
		}
	};
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pHelper = PurchaseHelper.getInstance();
		authService = AuthentificateService.getInstance(getActivity());
		
		// The retained instance keeps adapter and pHelper across configuration changes; the
		// adapter is created once and keeps the first list it was given.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		 View view = inflater.inflate(R.layout.fragment_balance, container, false);

		 balanceTV = (TextView) view.findViewById(R.id.balance);
		 balanceTV.setText(authService.getUser().getBalance() + " рублей");
		 ListView list = (ListView) view.findViewById(R.id.list);
		 
		 final TextView emptyTV = (TextView) view.findViewById(R.id.emptyList);
		 
		 // A missing helper, a null list or an empty list all show the empty text instead of the
		 // list.
		 if (pHelper == null || pHelper.getMoneys() == null || pHelper.getMoneys().isEmpty()) {
			 emptyTV.setVisibility(View.VISIBLE);
			 list.setVisibility(View.GONE);
		 } else {
			 emptyTV.setVisibility(View.GONE);
			 list.setVisibility(View.VISIBLE);
			 if (adapter == null) {
				 adapter = new MoneyAdapter(pHelper.getMoneys());
			 }
			 list.setAdapter(adapter);
			 list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					FitnessMoney money = (FitnessMoney) parent.getItemAtPosition(position);
					if (billingBinder != null) {
						billingBinder.buy(getActivity(), money, 1001);
					}
				}
			 });
		 }
		 
		 return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent billingService = new Intent(getActivity(), BillingService.class);
		// Each bind here is matched by the unbind in onPause, so the connection is not kept while
		// the fragment is paused.
		getActivity().bindService(billingService, billingServiceConnection, Context.BIND_AUTO_CREATE);
		pHelper.setListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unbindService(billingServiceConnection);
	}
	

	@Override
	public void successPurchase() {
		// Reads the balance from the current user again instead of from any purchase result.
		balanceTV.setText(authService.getUser().getBalance() + " рублей");
	}

	@Override
	public void successRefreshMoneys() {
		// The empty/list choice is made in onCreateView, so the view is built again.
		if (isResumed()) {
			// The isResumed check keeps the transaction from being committed while paused, when a
			// commit after the state is saved would throw IllegalStateException.
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		}
	}


	@Override
	public void invalidPassword() {
		AuthentificateUtils.showEnterPasswordDialog(getFragmentManager(), enterPasswordListener);
	}
	
	private class MoneyAdapter extends BaseAdapter {
		
		private List<FitnessMoney> moneys;
		
		public MoneyAdapter(List<FitnessMoney> moneys) {
			this.moneys = moneys;
		}
		
		@Override
		public int getCount() {
			return moneys.size();
		}

		@Override
		public FitnessMoney getItem(int position) {
			return moneys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Rows reuse the recycled view and its ViewHolder tag, so findViewById runs only when
			// a row is first inflated.
			ViewHolder vh = null;
			if (view == null) {
				view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.money_item, viewGroup, false);
				vh = new ViewHolder();
				vh.cost = (TextView) view.findViewById(R.id.cost);
				vh.description = (TextView) view.findViewById(R.id.description);
				
				view.setTag(vh);
			} else {
				vh = (ViewHolder) view.getTag();
			}
			
			final FitnessMoney m = getItem(position);

			vh.cost.setText(m.getCost() + " рублей");
			// A null description and the literal text "null" both show as empty, so a description
			// of "null" is displayed as "".
			vh.description.setText(m.getDescription() == null || m.getDescription().equals("null") ? "" : m.getDescription());
			
			return view;
		}
		
		class ViewHolder {
			TextView description;
			TextView name;
			TextView cost;
		}
	};
	

	
}
