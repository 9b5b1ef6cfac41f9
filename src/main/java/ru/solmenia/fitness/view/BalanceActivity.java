package ru.solmenia.fitness.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.billing.util.PurchaseHelper;
import ru.solmenia.fitness.view.fragment.BalanceFragment;

/**
 * Hosts BalanceFragment. The purchase flow answers here, so its result goes to PurchaseHelper.
 */
public class BalanceActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_layout);
		// The fragment is retained, so after recreation the restored one is kept.
		if (getSupportFragmentManager().findFragmentById(R.id.balanceFragment) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.balanceFragment, new BalanceFragment()).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!PurchaseHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
