/*
 * Collects an email and password, checks them locally and hands them as strings to the inherited
 * onLoginAttempt. onLoginBadUser, onLoginSucceeded and onLoginFailed override hooks of the parent
 * class, and a success finishes this activity with RESULT_OK and the LoginData under the "extra"
 * key. The register and recover-password buttons and menu items open their own activities with the
 * typed email. An OK reply from either writes the returned email back into the field. Validation
 * errors are shown on the failing field, and a clean pass clears every field error through the
 * base class.
 */
package it.selbera.milanointaxi.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import java.util.regex.Pattern;

public class ActivityLogin extends ActivityMilanoInTaxiLogin {

    private static final Pattern mEmailPattern = Pattern.compile("^[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9]{2,}$");

    private EditText mEmail;
    private EditText mPassword;
    private Button mLogin;
    private Button mRegister;
    private Button mRecoverPassword;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.activity_title);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without a true "main" extra the toolbar shows a back arrow. With AppCompat its clicks
        // arrive as android.R.id.home, which the base class turns into onBack.
        if (!getIntent().getBooleanExtra("main", false)) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }
        mEmail = (EditText)findViewById(R.id.activity_login_email);
        mPassword = (EditText)findViewById(R.id.activity_login_password);
        mLogin = (Button)findViewById(R.id.activity_login_login);
        mLogin.setOnClickListener(mLoginOnClickListener);
        mRegister = (Button)findViewById(R.id.activity_login_register);
        mRegister.setOnClickListener(mRegisterOnClickListener);
        mRecoverPassword = (Button)findViewById(R.id.activity_login_recoverpassword);
        mRecoverPassword.setOnClickListener(mRecoverPasswordOnClickListener);
    }

    private View.OnClickListener mLoginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLogin();
        }
    };

    private View.OnClickListener mRegisterOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRegister();
        }
    };

    private View.OnClickListener mRecoverPasswordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRecoverPassword();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Same actions as the two buttons. Any other item, including the toolbar home arrow,
            // falls through to the base class.
            case R.id.menu_recoverpassword:
                onRecoverPassword();
                return true;
            case R.id.menu_register:
                onRegister();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order and the first failure wins: empty email, then email format, then empty
     * password. An empty email therefore reports only the empty-email message, never the format
     * one. On failure the message goes to the failing field; on success all field errors in the
     * layout are cleared. Returns true only when no check failed.
     */
    private boolean onLoginValidate()
    {
        String errorMessage = null;
        EditText errorControl = null;
        if (errorMessage == null && mEmail.getText().length() == 0)
        {
            errorMessage = getString(R.string.activity_login_email_empty);
            errorControl = mEmail;
        }
        if (errorMessage == null && mEmail.getText().length() > 0 && !mEmailPattern.matcher(mEmail.getText()).matches())
        {
            errorMessage = getString(R.string.activity_login_email_bad);
            errorControl = mEmail;
        }
        if (errorMessage == null && mPassword.getText().length() == 0)
        {
            errorMessage = getString(R.string.activity_login_password_empty);
            errorControl = mPassword;
        }
        if (errorMessage != null)
        {
            ApplicationMilanoInTaxi.showFormFieldError(errorControl, null, getString(R.string.alert), errorMessage);
        } else
        {
            onResetError();
        }
        return errorMessage == null;
    }

    private void onLogin()
    {
        if (onLoginValidate())
        {
            // The email is sent exactly as typed, since the pattern already rejects leading or
            // trailing spaces.
            onLoginAttempt(mEmail.getText().toString(), mPassword.getText().toString());
        }
    }

    @Override
    protected void onLoginBadUser()
    {
        // A rejected user is reported on the email field with the same alert style as a local
        // validation error.
        ApplicationMilanoInTaxi.showFormFieldError(mEmail, null, getString(R.string.alert), getString(R.string.activity_login_bad_user));
    }

    @Override
    public void onLoginSucceeded(LoginData data)
    {
        // onDone finishes with RESULT_OK, so whoever started this activity receives the LoginData
        // in the result intent.
        Intent intent = new Intent();
        intent.putExtra("extra", data);
        onDone(intent);
    }

    @Override
    public void onLoginFailed()
    {
    }

    private void onRegister()
    {
        // The typed email, possibly empty, goes under "email" so the next screen can start from
        // it. The reply comes back to onActivityResult with ACTIVITY_REGISTER_CODE.
        Intent intent = new Intent(this, ActivityRegister.class);
        intent.putExtra("email", mEmail.getText().toString());
        startActivityForResult(intent, ACTIVITY_REGISTER_CODE);
    }

    private void onRecoverPassword()
    {
        // Same pattern as registration, with the reply matched on ACTIVITY_RECOVERPASSWORD_CODE.
        Intent intent = new Intent(this, ActivityRecoverPassword.class);
        intent.putExtra("email", mEmail.getText().toString());
        startActivityForResult(intent, ACTIVITY_RECOVERPASSWORD_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // An OK result must carry data, since it is read without a null check. The returned email
        // replaces the field and the cursor moves to its end. Every other code, including the GPS
        // request, goes to the base class.
        if (requestCode == ACTIVITY_REGISTER_CODE && resultCode == RESULT_OK)
        {
            mEmail.setText(data.getStringExtra("email"));
            mEmail.setSelection(mEmail.getText().length());
        } else
        if (requestCode == ACTIVITY_RECOVERPASSWORD_CODE && resultCode == RESULT_OK)
        {
            mEmail.setText(data.getStringExtra("email"));
            mEmail.setSelection(mEmail.getText().length());
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
