/*
 * Shows a screen that watches billing state from a view model and reacts to it. While the state is
 * Loading, a progress bar is shown. When a Content state carries a purchase availability result,
 * an available result is returned to the caller and the activity finishes. An unavailable result
 * instead opens an error dialog, picked from the type of its cause. State moves from the view
 * model's LiveData through dispatchState into the observer's invoke.
 */
package ru.rustore.sdk.billingclient.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import actions.ErrorConfirmAction;
import actions.ErrorDismissAction;

import dialogs.ErrorDialogs;

import exceptions.ApplicationBannedException;
import exceptions.NotInstalledException;
import exceptions.OutdatedException;
import exceptions.UserBannedException;
import exceptions.UserUnauthorizedException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import resources.Ids;
import resources.Layouts;

import ru.rustore.sdk.billingclient.result.PurchaseAvailabilityResult;

import ui.BillingClientViewModel;
import ui.BillingErrorType;
import ui.BillingState;
import ui.ErrorDialogData;

public final class RuStoreBillingClientActivity extends AppCompatActivity {

    /**
     * Built on the first getValue, which onCreate triggers, so the provider can bind to this
     * activity's ViewModelStore and return the same instance after recreation.
     */
    public final Lazy<BillingClientViewModel> viewModel;

    /**
     * Same as Activity.RESULT_CANCELED, the code a caller receives when the activity finishes
     * without calling setResult.
     */
    public static final int DEFAULT_RESULT_CODE = Activity.RESULT_CANCELED;

    public RuStoreBillingClientActivity() {
        // The layout id is inflated during super.onCreate, which is why findViewById for the
        // progress bar works in the observer.
        super(Layouts.activity_ru_store_billing_client);
        // Creates the view model on first access
        final class ViewModelFactory extends Lambda<BillingClientViewModel> implements Function0<BillingClientViewModel> {
            ViewModelFactory() {
                super(0);
            }

            @Override
            public final BillingClientViewModel invoke() {
                return new ViewModelProvider(RuStoreBillingClientActivity.this).get(BillingClientViewModel.class);
            }
        }
        viewModel = LazyKt.lazy(new ViewModelFactory());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run after super.onCreate so the layout and the view model store are ready.
        LiveData<BillingState> liveData = viewModel.getValue().state;
        // Shows the progress bar while loading and handles the purchase availability result
        final class StateObserver extends Lambda<Object> implements Function1<Object, Object> {
            StateObserver() {
                super(1);
            }

            @Override
            public final Object invoke(Object value) {
                BillingState state = (BillingState) value;
                RuStoreBillingClientActivity activity = RuStoreBillingClientActivity.this;
                int resultCode = RuStoreBillingClientActivity.DEFAULT_RESULT_CODE;

                View progressBar = activity.findViewById(Ids.progressBar);
                // 0 is View.VISIBLE and 8 is View.GONE, so any state other than Loading hides the
                // bar.
                int visibility = state instanceof BillingState.Loading ? 0 : 8;
                progressBar.setVisibility(visibility);

                // Other states, and Content with a null result, change only the progress bar.
                BillingState.Content content = state instanceof BillingState.Content ? (BillingState.Content) state : null;
                PurchaseAvailabilityResult result;
                if (content != null && (result = content.result) != null) {
                    if (result instanceof PurchaseAvailabilityResult.Available) {
                        // -1 is RESULT_OK, and the result object travels in the extra under
                        // PURCHASE_AVAILABILITY_RESULT_KEY, where the caller must read it.
                        activity.setResult(
                                -1,
                                new Intent().putExtra("PURCHASE_AVAILABILITY_RESULT_KEY", result)
                        );
                        activity.finish();
                    } else if (result instanceof PurchaseAvailabilityResult.Unavailable) {
                        Throwable error = ((PurchaseAvailabilityResult.Unavailable) result).cause;
                        BillingErrorType errorCode;
                        // Checked in order, so a cause matching none of these types, or a null
                        // cause, falls through to ERROR.
                        if (error instanceof NotInstalledException)
                            errorCode = BillingErrorType.NOT_INSTALLED;
                        else if (error instanceof OutdatedException)
                            errorCode = BillingErrorType.OUTDATED;
                        else if (error instanceof UserUnauthorizedException)
                            errorCode = BillingErrorType.USER_UNAUTHORIZED;
                        else if (error instanceof UserBannedException)
                            errorCode = BillingErrorType.USER_BANNED;
                        else if (error instanceof ApplicationBannedException)
                            errorCode = BillingErrorType.APPLICATION_BANNED;
                        else
                            errorCode = BillingErrorType.ERROR;

                        // 8 is the default-argument mask: the fourth argument takes its default value
                        ErrorDialogs.showErrorDialog(
                                activity,
                                new ErrorDialogData(errorCode),
                                new ErrorConfirmAction(activity, result),
                                null,
                                new ErrorDismissAction(activity, result),
                                8,
                                null
                        );
                    }
                }

                return Unit.INSTANCE;
            }
        }
        Function1<Object, Object> onStateChanged = new StateObserver();
        // Registered with this activity as lifecycle owner, so updates arrive only while it is
        // started, and the observer is removed on destroy.
        liveData.observe(this, state -> dispatchState(onStateChanged, state));
    }

    /**
     * Passes the raw value to the callback, and StateObserver casts it to BillingState, so any
     * other type throws ClassCastException.
     */
    public static final void dispatchState(Function1 callback, Object state) {
        callback.invoke(state);
    }
}
