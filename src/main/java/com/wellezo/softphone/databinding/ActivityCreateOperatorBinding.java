/*
 * Binds the views of the operator-creation screen to typed fields, so callers reach them without
 * their own lookups. A caller either uses inflate, which builds the view tree from the
 * activity_create_operator layout and hands its root to bind, or calls bind on a tree it already
 * has. bind looks up all eleven required child views by ID in a fixed order, stops at the first
 * one that is absent, and throws with that view's resource name. Otherwise it passes every view to
 * the private constructor, which stores each one once in a final field.
 */
package com.wellezo.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.wellezo.softphone.R;

public final class ActivityCreateOperatorBinding implements ViewBinding {
  /**
   * Kept private and typed as the layout's root class. Callers reach it through getRoot, which
   * returns this same object on every call.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Every public view field is non-null by construction, because bind throws before the
   * constructor is reached if any lookup fails.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnRequest;

  @NonNull
  public final MaterialButton btnVerify;

  @NonNull
  public final LinearLayout groupLogin;

  @NonNull
  public final LinearLayout groupOtp;

  @NonNull
  public final TextInputEditText inputCode;

  @NonNull
  public final TextInputEditText inputOperator;

  @NonNull
  public final TextInputEditText inputPhone;

  @NonNull
  public final Spinner spinnerCountry;

  @NonNull
  public final TextView txtOtpDest;

  @NonNull
  public final TextView txtStatus;

  /**
   * Private, so instances come only from bind, which has already checked each argument. The
   * constructor does no checks of its own and only stores the references.
   */
  private ActivityCreateOperatorBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnRequest,
      @NonNull MaterialButton btnVerify, @NonNull LinearLayout groupLogin,
      @NonNull LinearLayout groupOtp, @NonNull TextInputEditText inputCode,
      @NonNull TextInputEditText inputOperator, @NonNull TextInputEditText inputPhone,
      @NonNull Spinner spinnerCountry, @NonNull TextView txtOtpDest, @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRequest = btnRequest;
    this.btnVerify = btnVerify;
    this.groupLogin = groupLogin;
    this.groupOtp = groupOtp;
    this.inputCode = inputCode;
    this.inputOperator = inputOperator;
    this.inputPhone = inputPhone;
    this.spinnerCountry = spinnerCountry;
    this.txtOtpDest = txtOtpDest;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateOperatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateOperatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // attachToRoot is always false here, and any attaching is done by the step below instead.
    View root = inflater.inflate(R.layout.activity_create_operator, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateOperatorBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // The labeled block gives every failed lookup one exit. A break skips the return and lands on
    // the throw below, with id still holding the ID that just failed.
    missingId: {
      id = R.id.btn_back;
      // Because the order is fixed, only the first missing view is reported when several are
      // absent. For example, if btn_back and txt_status are both missing, the message names
      // btn_back.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_request;
      MaterialButton btnRequest = ViewBindings.findChildViewById(rootView, id);
      if (btnRequest == null) {
        break missingId;
      }

      id = R.id.btn_verify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.group_login;
      LinearLayout groupLogin = ViewBindings.findChildViewById(rootView, id);
      if (groupLogin == null) {
        break missingId;
      }

      id = R.id.group_otp;
      LinearLayout groupOtp = ViewBindings.findChildViewById(rootView, id);
      if (groupOtp == null) {
        break missingId;
      }

      id = R.id.input_code;
      TextInputEditText inputCode = ViewBindings.findChildViewById(rootView, id);
      if (inputCode == null) {
        break missingId;
      }

      id = R.id.input_operator;
      TextInputEditText inputOperator = ViewBindings.findChildViewById(rootView, id);
      if (inputOperator == null) {
        break missingId;
      }

      id = R.id.input_phone;
      TextInputEditText inputPhone = ViewBindings.findChildViewById(rootView, id);
      if (inputPhone == null) {
        break missingId;
      }

      id = R.id.spinner_country;
      Spinner spinnerCountry = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCountry == null) {
        break missingId;
      }

      id = R.id.txt_otp_dest;
      TextView txtOtpDest = ViewBindings.findChildViewById(rootView, id);
      if (txtOtpDest == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // The cast requires the root to be a NestedScrollView. A tree with any other root type fails
      // with a ClassCastException even when every child is found.
      return new ActivityCreateOperatorBinding((NestedScrollView) rootView, btnBack, btnRequest,
          btnVerify, groupLogin, groupOtp, inputCode, inputOperator, inputPhone, spinnerCountry,
          txtOtpDest, txtStatus);
    }
    // Reached only through a break. Example: btn_back and btn_request are found but btn_verify is
    // not, so id was last set to btn_verify's ID, and the message ends with its full resource name
    // in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
