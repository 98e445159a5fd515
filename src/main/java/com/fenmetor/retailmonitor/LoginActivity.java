/*
 * Logs in with a car number and a password, or goes straight to MapActivity when a token is
 * already saved. A tap on the login button or the editor action on the password field freezes the
 * form and starts a LoginLoader under R.id.loader_login; onCreateLoader reads the field texts at
 * that moment. When the loader finishes it is destroyed, and then either the map opens or a
 * message matching the failure is shown, after which the form is unfrozen. On creation a
 * TurnOffBackgroundLocationEvent is sent with sendOttoEvent. A login loader that is still running
 * is reattached so that its result reaches this instance.
 */
package com.fenmetor.retailmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmetor.retailmonitor.events.LoginEvent;
import com.fenmetor.retailmonitor.events.TurnOffBackgroundLocationEvent;
import com.fenmetor.retailmonitor.loaders.LoginLoader;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

public class LoginActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<LoginEvent> {
    private ImageView mLogoImageView;
    private EditText mCarNumberEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private TextView mErrorMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty saved token sends the user to the map and finishes this screen.
        if (!TextUtils.isEmpty(PrefsUtils.getToken(this))) {
            startActivity(new Intent(this, MapActivity.class));
            finish();
        }
        setContentView(R.layout.login_activity_layout);

        mLogoImageView = (ImageView) findViewById(R.id.image_view_logo);
        mCarNumberEditText = (EditText) findViewById(R.id.et_car_number);
        mPasswordEditText = (EditText) findViewById(R.id.et_password);
        mLoginButton = (Button) findViewById(R.id.btn_login);
        mErrorMessageTextView = (TextView) findViewById(R.id.tv_error_message);
        // Stays hidden until setError is given a non-empty message.
        mErrorMessageTextView.setVisibility(View.GONE);

        // The button and the keyboard action both use this, so both paths freeze the form and
        // start the same loader.
        final Runnable login = new Runnable() {
            public void run() {
                freezeUi(true);
                // initLoader reuses an existing loader with this id instead of creating a new one,
                // so a repeated trigger during a request does not start a second one.
                getSupportLoaderManager().initLoader(R.id.loader_login, null, LoginActivity.this);
            }
        };

        mLoginButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                login.run();
            }
        });
        // Labels the keyboard action key with the login text; KEYCODE_ENTER is passed as the
        // action id.
        mPasswordEditText.setImeActionLabel(getString(R.string.log_in), KeyEvent.KEYCODE_ENTER);
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                login.run();
                // Returning true consumes every editor action, whatever the actionId.
                return true;
            }
        });
        App.getApplication(this).sendOttoEvent(new TurnOffBackgroundLocationEvent());

        // Keep the UI frozen if a login request is still running (e.g. after rotation)
        freezeUi(getSupportLoaderManager().getLoader(R.id.loader_login) != null);
        if (getSupportLoaderManager().getLoader(R.id.loader_login) != null) {
            // Hands the running request this screen's callbacks, so its result arrives here.
            getSupportLoaderManager().initLoader(R.id.loader_login, null, this);
        }
    }

    /**
     * Disabling the fields and the button blocks new input while a request runs, and the pulsing
     * logo shows the progress.
     */
    private void freezeUi(boolean isFrozen) {
        mLoginButton.setEnabled(!isFrozen);
        mLoginButton.setClickable(!isFrozen);
        mCarNumberEditText.setEnabled(!isFrozen);
        mPasswordEditText.setEnabled(!isFrozen);

        if (isFrozen) {
            mLogoImageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));
        } else {
            mLogoImageView.clearAnimation();
        }
    }

    @Override
    public Loader<LoginEvent> onCreateLoader(int id, Bundle args) {
        // The credentials are read when the loader is created, so edits made later do not change
        // the running request.
        return new LoginLoader(this, mCarNumberEditText.getText().toString(), mPasswordEditText.getText().toString());
    }

    private void setError(@Nullable CharSequence error) {
        // Null or empty hides the message view instead of showing blank text.
        if (TextUtils.isEmpty(error)) {
            mErrorMessageTextView.setVisibility(View.GONE);
        } else {
            mErrorMessageTextView.setText(error);
            mErrorMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFinished(Loader<LoginEvent> loader, LoginEvent loginEvent) {
        // Destroying the loader lets the next initLoader build a fresh LoginLoader from the
        // current fields; otherwise initLoader would reuse this finished loader.
        getSupportLoaderManager().destroyLoader(R.id.loader_login);
        if (loginEvent.isOk()) {
            startActivity(new Intent(this, MapActivity.class));
            finish();
        } else if (loginEvent.isNoNetwork()) {
            setError(getString(R.string.no_connection_error));
        } else if (loginEvent.isBadCredentials()) {
            setError(getString(R.string.incorrect_login_or_password));
        } else if (loginEvent.isServerDown()) {
            setError(getString(R.string.error_server_down));
        }
        // If the result matches none of these flags, the earlier error text is left as it was and
        // only the form is unfrozen.
        freezeUi(false);
    }

    @Override
    public void onLoaderReset(Loader<LoginEvent> loader) {
    }
}
