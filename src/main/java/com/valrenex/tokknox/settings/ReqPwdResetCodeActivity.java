/*
 * Collects an email address and asks the user API to send a password reset code to it, then opens
 * ResetPwdActivity with that email. Once that screen reports success, this one returns the email
 * to its own caller and finishes. The keyboard action, the Done menu item and the snackbar Retry
 * all lead to onNextButtonClicked, which checks the field, clears the cached result under a fixed
 * cache key and executes the request through the RoboSpice manager. The cache key lives in a field
 * and is saved across recreation, so that onStart can reattach the shared listener to a request
 * still running or read back its cached result.
 */
package com.valrenex.tokknox.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.settings.passwordreset.ResetPwdActivity;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.request.SendPasswordResetCodeRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class ReqPwdResetCodeActivity extends TokKnoxActivity {

    private static final String TAG = "ReqPwdResetCodeAct";
    private static final int REQ_CODE_RESET_PASSWORD = 1;

    /**
     * Extra key used three ways: for the email passed in to prefill the field, for the email
     * handed on to ResetPwdActivity, and for the email returned in the result.
     */
    public static final String INTENT_KEY_EMAIL = "IntentKey.email";


    /**
     * Stored only while a request is outstanding, so its absence on restore means there is nothing
     * to reattach to.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";


    /**
     * Bound to UserApiService; it serves requests between start in onStart and shouldStop in
     * onStop.
     */
    private SpiceManager spiceMgr = new SpiceManager(UserApiService.class);
    private PendingRequestListener<ApiResponse> spiceReqListener;
    /**
     * Non-null from the moment a request is executed until the listener reaches a final success or
     * failure; onSaveInstanceState and onStart test it to decide whether to reattach.
     */
    private String spiceReqCacheKey;


    private EditText emailEditText;
    /**
     * Hidden with INVISIBLE rather than GONE, so it keeps its space in the layout while hidden.
     */
    private View emailError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_req_pwd_reset_code);
        setUpAppBar(R.id.appBar);

        emailError = findViewById(R.id.emailErrorText);
        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next or a hardware Enter key-down submits the form. The event is null for
                // plain IME actions, hence the null check before reading it. Returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (
                        event != null &&
                        KeyEvent.KEYCODE_ENTER == event.getKeyCode() &&
                                event.getAction() == KeyEvent.ACTION_DOWN)
                        ) {
                    onNextButtonClicked();

                    return true;
                }

                return false;
            }
        });


        // The field is prefilled only on first creation; after recreation the EditText restores
        // its own text, and the pending request key is restored instead.
        if (savedInstanceState == null) {
            emailEditText.setText(getIntent().getStringExtra(INTENT_KEY_EMAIL));
        }
        else {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }

        // One listener serves fresh executions, reattachment to a pending request and results read
        // back from the cache.
        spiceReqListener = new PendingRequestListener<ApiResponse>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                // Cleared first so that a later save or onStart does not try to reattach to a
                // request that has already ended.
                spiceReqCacheKey = null;

                if (e != null) {
                    e.printStackTrace();
                }

                onResetCodeRequestFailed();
            }


            @Override
            public void onRequestSuccess(ApiResponse result) {
                if (result != null) {
                    if (result.isSucceeded()) {
                        spiceReqCacheKey = null;

                        onResetCodeRequestSucceeded();
                    }
                    else {
                        // A response that does not report success goes down the same failure path,
                        // with a null exception so nothing is printed.
                        onRequestFailure(null);
                    }
                }
                else {
                    // Reached when getFromCache finds nothing under the saved key, so the outcome
                    // of the earlier request cannot be known.
                    TokKnoxLog.w(TAG,
                            "Cache key %s found for api request but result not found. Treat as error.",
                            spiceReqCacheKey);

                    onRequestFailure(null);
                }
            }


            @Override
            public void onRequestNotFound() {
                // RoboSpice calls this when addListenerIfPending finds no running request under
                // the key. The cached response, or null, then comes back through onRequestSuccess
                // of this same listener.
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey, 0L,
                        this);
            }
        };
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        spiceMgr.start(this);

        if (spiceReqCacheKey != null) {
            // This runs only when a request was outstanding across a stop or recreation. If that
            // request has already finished, onRequestNotFound falls back to the cache.
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }
    }


    @Override
    protected void onStop() {
        spiceMgr.shouldStop();

        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The Done item behaves exactly like the keyboard submit action.
        if (R.id.action_done == item.getItemId()) {
            onNextButtonClicked();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the reset screen closes this one; any other result leaves the user
        // here to request a new code.
        if (REQ_CODE_RESET_PASSWORD == requestCode) {
            if (RESULT_OK == resultCode) {
                // Pass the email back to the caller once a new password was set.
                this.setResult(RESULT_OK,
                        new Intent().putExtra(INTENT_KEY_EMAIL, emailEditText.getText().toString()));
                this.finish();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void onNextButtonClicked() {
        // Hides the keyboard and dismisses any Retry snackbar still showing before a new attempt
        // starts.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

        Snackbar sb = SnackbarManager.getCurrentSnackbar();
        if (sb != null) {
            sb.dismiss();
        }

        String email = emailEditText.getText().toString();
        // Input that is empty or only whitespace, such as "   ", shows the error. No other format
        // check is made here.
        if (StringUtils.isNotBlank(email)) {
            emailError.setVisibility(View.INVISIBLE);

            ProgressUtils.showProgressDialog(ReqPwdResetCodeActivity.this,
                    R.string.progress_msg_send_pwd_reset_code);

            // A fixed key means each attempt reuses the same cache slot. Removing it first ensures
            // a later getFromCache cannot hand back an earlier attempt's response.
            spiceReqCacheKey = "SendPwdResetCode";

            // Quickly remove cached request to cleanup previous results before running this one to
            // guarantee new result.
            Future<?> future = spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
            try {
                // Waits at most one second on the calling thread; a timeout or error is only
                // printed, and the request is still sent.
                future.get(1L, TimeUnit.SECONDS);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Send Request to server.
            SendPasswordResetCodeRequest req = new SendPasswordResetCodeRequest(email);
            spiceMgr.execute(req, spiceReqCacheKey, -1L,
                    spiceReqListener);
        }
        else {
            // Show email is invalid error.
            emailError.setVisibility(View.VISIBLE);
        }
    }


    private void onResetCodeRequestSucceeded() {
        // Closes the progress dialog opened in onNextButtonClicked before the next screen is
        // started.
        ProgressUtils.dismissProgressDialog(ReqPwdResetCodeActivity.this);

        Intent intent = new Intent(ReqPwdResetCodeActivity.this,
                ResetPwdActivity.class);
        intent.putExtra(INTENT_KEY_EMAIL, emailEditText.getText().toString());
        startActivityForResult(intent, REQ_CODE_RESET_PASSWORD);
    }


    private void onResetCodeRequestFailed() {
        // Shows an indefinite snackbar whose Retry action re-runs onNextButtonClicked with
        // whatever email is in the field at that moment.
        ProgressUtils.dismissProgressDialog(ReqPwdResetCodeActivity.this);

        SnackbarManager.show(
                Snackbar.with(ReqPwdResetCodeActivity.this)
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .text(R.string.error_msg_send_reset_code_failed)
                        .actionLabel(R.string.action_retry)
                        .actionColorResource(R.color.color_accent)
                        .actionListener(new ActionClickListener() {

                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                onNextButtonClicked();
                            }
                        }),
                ReqPwdResetCodeActivity.this);
    }
}
