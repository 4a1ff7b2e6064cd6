/*
 * Checks the typed fields for blanks and hands them to ApiClient's login or register call. Both
 * paths end in onAuthResult, which either opens MainActivity or shows the server's message in a
 * toast. Apart from the views, the only state is registerMode, and setRegisterMode must run after
 * onCreate has looked up every view.
 */
package com.telvelio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Log in / register screen. It opens in login mode; tvSwitchMode switches to register mode and
 * back. Each server call runs on its own background thread, and views are changed only inside
 * runOnUiThread. On success ApiClient has stored the session, and MainActivity takes over.
 */
public class AuthActivity extends AppCompatActivity {

    private ApiClient apiClient;
    /**
     * Only setRegisterMode writes this flag, so after onCreate it matches which fields are
     * visible; the switch link's listener reads it to choose the other mode.
     */
    private boolean registerMode = false;

    private EditText etUsername;
    private EditText etPassword;
    private EditText etEmail;
    private EditText etDisplayName;
    private Button btnLogin;
    private Button btnRegister;
    private TextView tvSwitchMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // Created before the listeners are set, because login and register call it from their
        // worker threads.
        apiClient = new ApiClient(this);

        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        etEmail = findViewById(R.id.etEmail);
        etDisplayName = findViewById(R.id.etDisplayName);
        btnLogin = findViewById(R.id.btnLogin);
        btnRegister = findViewById(R.id.btnRegister);
        tvSwitchMode = findViewById(R.id.tvSwitchMode);

        btnLogin.setOnClickListener(v -> login());
        btnRegister.setOnClickListener(v -> register());
        tvSwitchMode.setOnClickListener(v -> setRegisterMode(!registerMode));

        // Runs after every view is looked up because it changes all of them; it puts the screen in
        // login mode whatever visibilities the layout declares.
        setRegisterMode(false);
    }

    private void setRegisterMode(boolean register) {
        registerMode = register;
        // VISIBLE in register mode, GONE in login mode; GONE also gives up the field's space in
        // the layout, where INVISIBLE would leave a gap.
        int registerOnly = register ? View.VISIBLE : View.GONE;
        etEmail.setVisibility(registerOnly);
        etDisplayName.setVisibility(registerOnly);
        btnRegister.setVisibility(registerOnly);
        // The opposite of registerOnly, so exactly one of btnLogin and btnRegister shows at a
        // time.
        btnLogin.setVisibility(register ? View.GONE : View.VISIBLE);
        tvSwitchMode.setText(register ? "Have an account? Log in" : "No account? Register");
    }

    private void login() {
        String username = etUsername.getText().toString().trim();
        // The password is not trimmed, so any leading or trailing spaces are sent as part of it.
        String password = etPassword.getText().toString();

        // Only this blank check trims the password: "  " is refused here with no server call,
        // while " pw " is sent with its spaces.
        if (username.isEmpty() || password.trim().isEmpty()) {
            Toast.makeText(this, "Please enter username and password", Toast.LENGTH_SHORT).show();
            return;
        }

        // apiClient.login returns only once the server has answered, so it runs on a new thread;
        // the strings were already read from the views on the UI thread.
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.login(username, password);
            runOnUiThread(() -> onAuthResult(response, "Login failed: "));
        }).start();
    }

    private void register() {
        String username = etUsername.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String displayName = etDisplayName.getText().toString().trim();
        String password = etPassword.getText().toString();

        // All four fields must be non-blank; the username, email and display name are sent
        // trimmed, and the password is sent as typed.
        if (username.isEmpty() || email.isEmpty() || displayName.isEmpty() || password.trim().isEmpty()) {
            Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.register(username, email, displayName, password);
            runOnUiThread(() -> onAuthResult(response, "Registration failed: "));
        }).start();
    }

    /**
     * failurePrefix says which call failed: "Login failed: " followed by the server message
     * "Invalid username or password" gives the toast the login test expects.
     */
    private void onAuthResult(ApiClient.ApiResponse response, String failurePrefix) {
        if (response.isSuccess()) {
            // finish() stops Back from returning to this screen.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // The fields keep what was typed, so it can be corrected.
            Toast.makeText(this, failurePrefix + response.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
