/*
 * Gives typed access to the login layout's button, four text inputs and transport spinner once the
 * layout is inflated. Both inflate overloads inflate activity_login and pass the result to bind.
 * bind looks up each view, fails on the first one missing, and only then calls the private
 * constructor, so every public field of an existing binding is non-null. getRoot returns the top
 * ScrollView so the screen can be placed.
 */
package com.wellezo.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.wellezo.softphone.R;

/** Binding para activity_login.xml. */
public final class ActivityLoginBinding implements ViewBinding {
    /**
     * Private, so the root is read only through getRoot, whose return type narrows the interface's
     * View to ScrollView.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final MaterialButton btnLogin;
    @NonNull public final TextInputEditText inputDomain;
    @NonNull public final TextInputEditText inputPassword;
    @NonNull public final TextInputEditText inputPort;
    @NonNull public final TextInputEditText inputUsername;
    @NonNull public final Spinner spinnerTransport;

    /**
     * Private, so instances come only from bind, after each argument has been checked against
     * null.
     */
    private ActivityLoginBinding(@NonNull ScrollView rootView,
    @NonNull MaterialButton btnLogin,
    @NonNull TextInputEditText inputDomain,
    @NonNull TextInputEditText inputPassword,
    @NonNull TextInputEditText inputPort,
    @NonNull TextInputEditText inputUsername,
    @NonNull Spinner spinnerTransport) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.inputDomain = inputDomain;
        this.inputPassword = inputPassword;
        this.inputPort = inputPort;
        this.inputUsername = inputUsername;
        this.spinnerTransport = spinnerTransport;
    }

    @NonNull @Override
    public ScrollView getRoot() { return rootView; }

    @NonNull public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root gets no container layout params and is not attached; the
        // caller has to add it.
        return inflate(inflater, null, false);
    }
    @NonNull public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes attach as false whatever the flag says, so the returned view is the layout root
        // that bind needs rather than the parent, which only supplies layout params. When
        // attachToParent is true, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }
    @NonNull public static ActivityLoginBinding bind(@NonNull View rootView) {
        int id;
        // Each step sets id before its lookup, so when a null result breaks out of this labeled
        // block, id still holds the first missing view's id. Lookups run in field order and stop
        // at the first gap.
        missingId: {
        id = R.id.btn_login;
        MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnLogin == null) break missingId;
        id = R.id.input_domain;
        TextInputEditText inputDomain = ViewBindings.findChildViewById(rootView, id);
        if (inputDomain == null) break missingId;
        id = R.id.input_password;
        TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
        if (inputPassword == null) break missingId;
        id = R.id.input_port;
        TextInputEditText inputPort = ViewBindings.findChildViewById(rootView, id);
        if (inputPort == null) break missingId;
        id = R.id.input_username;
        TextInputEditText inputUsername = ViewBindings.findChildViewById(rootView, id);
        if (inputUsername == null) break missingId;
        id = R.id.spinner_transport;
        Spinner spinnerTransport = ViewBindings.findChildViewById(rootView, id);
        if (spinnerTransport == null) break missingId;
        // The cast assumes the layout's top element is a ScrollView; any other root throws
        // ClassCastException.
        return new ActivityLoginBinding((ScrollView) rootView, btnLogin, inputDomain, inputPassword, inputPort, inputUsername, spinnerTransport);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Fails fast with the resource name, e.g. "com.wellezo.softphone:id/btn_login", instead
        // of returning null.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
