/*
 * Handles donations through the billing client built in the constructor, which is given this
 * object as the m_2 listener so purchase results arrive at a(h_2, List). showDonateDialog shows a
 * waiting dialog and calls billingClient.g. On result code 0 it looks up three fixed product IDs,
 * offers them in a single-choice dialog and launches the one the user picks. a(h_2, List) then
 * thanks the user and consumes the first purchase. restorePurchases follows the same g path with
 * no dialog, and results reach the caller only through DonationCallback.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.k_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zflasheravr.R;

public class DonationManager implements m_2 {

	private final Activity activity;
	private final com.android.billingclient.api.d_2 billingClient;
	private final DonationCallback callback;
	/**
	 * When false, a(h_2, List) ignores every purchase update; the dialog and restore paths still
	 * run.
	 */
	private final boolean enabled;

	public DonationManager(Activity activity, boolean enableModule, DonationCallback callback) {
		this.activity = activity;
		this.callback = callback;

		billingClient = d_2
						.d(activity)
						.b()
						.c(this)
						.a();
		enabled = enableModule;
	}

	private static class DonationItemAdapter extends ArrayAdapter<String> {
		private final List<j_2> items;

		DonationItemAdapter(Context activity, List<j_2> detail) {
			super(activity, android.R.layout.simple_list_item_single_choice);
			// Copied in the same order as the source list, so a checked row index also indexes the
			// details list read by the OK button.
			items = new ArrayList<>(detail);
		}

		@Override
		public String getItem(int position) {
			return items.get(position).d();
		}

		@Override
		public int getPosition(String v) {
			return -1;
		}

		@Override
		public void clear() {
			items.clear();
		}

		/**
		 * ArrayAdapter's own storage stays empty because no objects are passed to super, so
		 * getCount and getItem are overridden to read the copied list; each row shows d() of its
		 * entry.
		 */
		@Override
		public int getCount() {
			return items.size();
		}
	}

	/**
	 * Consumes p using its c() value; on result code 0 each SKU of p is reported with doConsume
	 * false. billingClient.b() runs whatever the result, which is why restore skips its own b()
	 * after calling this.
	 */
	private void consumePurchase(final Purchase p) {
		com.android.billingclient.api.a_2 consumeParams =
						com.android.billingclient.api.a_2.b()
										.b(p.c())
										.a();

		billingClient.a(consumeParams, new b_2() {
							@Override
							public void a(h_2 billingResult) {
								if (billingResult.b() == 0) {
									for (String sku : p.b()) {
										callback.onDonationResult(sku, false);
									}
								}
								billingClient.b();
							}
						}
		);
	}

	/**
	 * Only the first purchase is handled, and each of its SKUs is reported twice: first with
	 * doConsume true here, then with false once consumption returns code 0. For example, a single
	 * "zflasher_donate_5" purchase yields (sku, true) and then (sku, false). Codes other than 0
	 * and 7, and a null or empty list, are ignored.
	 */
	@Override
	public void a(h_2 result, List<Purchase> purchases) {
		if (!enabled) {
			return;
		}
		if (result.b() == 0 && purchases != null && purchases.size() > 0) {
			Toast.makeText(activity, R.string.thanks_for_donation, Toast.LENGTH_SHORT).show();
			final Purchase p = purchases.get(0);
			for (String sku : p.b()) {
				callback.onDonationResult(sku, true);
			}
			consumePurchase(p);
		} else if (result.b() == 7) {
			// 7: the item is already owned
			Toast.makeText(activity, "Already Donated! Thank you :)", Toast.LENGTH_SHORT).show();
		}
	}

	public void showDonateDialog() {
		View view = LayoutInflater.from(activity).inflate(R.layout.dlg_progress, null);
		((TextView) view.findViewById(R.id.text)).setText(R.string.send_request_to_server);
		((ProgressBar) view.findViewById(R.id.progress_horizontal)).setIndeterminate(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.app_name);
		builder.setView(view);
		// Cancelling the waiting dialog also calls billingClient.b().
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				billingClient.b();
			}
		});
		final Dialog dialog = builder.create();
		dialog.show();

		billingClient.g(new f_2() {
			@Override
			public void a() {
				// f_2.a() only closes the waiting dialog; no message is shown and b() is not
				// called.
				dialog.dismiss();
			}

			@Override
			public void b(h_2 billingResult) {
				if (billingResult.b() == 0) {
					// Three inapp product IDs are queried together in one e() call; the choice
					// dialog lists whatever details come back, in the returned order.
					List<n_2.b_2> product = new ArrayList<>(3);
					product.add(n_2.b_2.a()
									.b("zflasher_donate_1")
									.c("inapp")
									.a());
					product.add(n_2.b_2.a()
									.b("zflasher_donate_5")
									.c("inapp")
									.a());
					product.add(n_2.b_2.a()
									.b("zflasher_donate_10")
									.c("inapp")
									.a());
					n_2 params = n_2.a()
									.b(product)
									.a();
					billingClient.e(params, new k_2() {
						@Override
						public void a(h_2 result, final List<j_2> details) {
							// Dismissed before any branch, so the waiting dialog never outlives
							// the detail lookup.
							dialog.dismiss();
							if (result.b() == 0) {
								// A finishing activity gets no choice dialog; b() is called and
								// nothing else happens.
								if (activity.isFinishing()) {
									billingClient.b();
									return;
								}
								// The choice dialog is built on the activity's UI thread, whatever
								// thread delivers this callback.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(activity);
										builder.setTitle(R.string.donate);
										ArrayAdapter<String> adapter = new DonationItemAdapter(activity, details);
										// Nothing is preselected and no click listener is set; the
										// checked row is read only when OK is pressed.
										builder.setSingleChoiceItems(adapter, -1, null);
										builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int which) {
												billingClient.b();
											}
										});
										builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface d, int which) {
												// getCheckedItemPosition gives -1 when no row was
												// checked, which falls to the else branch and only
												// calls b().
												int index = ((AlertDialog) d).getListView().getCheckedItemPosition();
												if (index >= 0 && index < details.size()) {
													g_2.b_2 productDetailsParams =
																	g_2.b_2.a()
																					.b(details.get(index))
																					.a();

													List<g_2.b_2> productDetailsParamsList = new ArrayList<>(1);
													productDetailsParamsList.add(productDetailsParams);

													g_2 budgetParams =
																	g_2.a()
																					.b(productDetailsParamsList)
																					.a();
													// c(activity, ...) returns its result at once. A
													// nonzero code is shown in a toast and b() is
													// called, while code 0 leaves the outcome to a(h_2,
													// List).
													h_2 billingResult = billingClient.c(activity, budgetParams);
													if (billingResult.b() != 0) {
														Toast.makeText(activity, "Error on launch (code " + billingResult.b() + ")", Toast.LENGTH_SHORT).show();
														new StringBuilder().append("Error: ").append(billingResult.a()).append(" code: ").append(billingResult.b());
														billingClient.b();
													}
												} else {
													billingClient.b();
												}
											}
										});
										builder.show();
									}
								});
							} else {
								Toast.makeText(activity, "Error on get detail (code " + result.b() + ")", Toast.LENGTH_SHORT).show();
								new StringBuilder().append("Error: ").append(result.a()).append(" code: ").append(result.b());
								billingClient.b();
							}
						}
					});
				} else {
					// A nonzero result from g shows its code, closes the waiting dialog and calls
					// b().
					Toast.makeText(activity, "Error on setup (code " + billingResult.b() + ")", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
					new StringBuilder().append("Error: ").append(billingResult.a()).append(" code: ").append(billingResult.b());
					billingClient.b();
				}
			}
		});
	}

	/**
	 * Reports every activity result as not handled by this class.
	 */
	public boolean onActivityResult(int nRequestCode, int nResultCode, Intent intent) {
		return false;
	}

	public void restorePurchases() {
		// Same g call as the dialog path, but with no UI; its a() callback does nothing.
		billingClient.g(new f_2() {
			@Override
			public void a() {

			}

			@Override
			public void b(h_2 billingResult) {
				if (billingResult.b() == 0) {
					com.android.billingclient.api.o_2 queryPurchaseParams =
								com.android.billingclient.api.o_2.a()
										.b("inapp")
										.a();

					billingClient.f(queryPurchaseParams, new com.android.billingclient.api.l_2() {
								@Override
								public void a(h_2 billingResult, List<Purchase> list) {
									// Any nonzero code returns at once without reporting anything
									// to the callback.
									if (billingResult.b() != 0) {
										return;
									}
									// Consumption closes the connection itself once it finishes
									boolean closeConnection = true;
									boolean already = false;
									// Scans purchases in order. Each one whose e() is false is
									// consumed, and its SKUs are reported later by
									// consumePurchase, which also calls b(). The first one whose
									// e() is true has its SKUs reported with doConsume false and
									// ends the scan.
									for (Purchase p : list) {
										if (!p.e()) {
											consumePurchase(p);
											closeConnection = false;
										} else {
											for (String sku : p.b()) {
												callback.onDonationResult(sku, false);
											}
											already = true;
											break;
										}
									}
									// A null SKU is reported whenever the scan did not stop on an
									// e() true purchase; for example, an empty list gives
									// onDonationResult(null, false) followed by b().
									if (!already) {
										callback.onDonationResult(null, false);
									}
									if (closeConnection) {
										billingClient.b();
									}
								}
							}
					);
				} else {
					billingClient.b();
				}
			}
		});
	}

}
