/*
 * Binds the views of the in-call screen to typed fields: four action buttons, a dialpad container
 * and four text views, under a LinearLayout root. inflate builds the tree from the
 * activity_in_call layout and hands its root to bind, while callers with an existing tree call
 * bind directly. bind looks up the nine IDs in a fixed order and throws at the first one that is
 * absent, naming its resource. Only when every lookup succeeds does it call the private
 * constructor, so a returned binding never holds a null view.
 */
package com.wellezo.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.wellezo.softphone.R;

public final class ActivityInCallBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which returns this same instance typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnHangup;

  @NonNull
  public final MaterialButton btnHold;

  @NonNull
  public final MaterialButton btnMute;

  @NonNull
  public final MaterialButton btnSpeaker;

  /**
   * Only the dialpad container is bound. Its child views have no fields here, so they have to be
   * reached through this LinearLayout.
   */
  @NonNull
  public final LinearLayout dialpad;

  @NonNull
  public final TextView txtCaller;

  @NonNull
  public final TextView txtCountry;

  @NonNull
  public final TextView txtDuration;

  @NonNull
  public final TextView txtMuteLabel;

  /**
   * Private so that only bind, which has checked every view, can create an instance. Its arguments
   * are stored without further checks.
   */
  private ActivityInCallBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnHangup,
      @NonNull MaterialButton btnHold, @NonNull MaterialButton btnMute,
      @NonNull MaterialButton btnSpeaker, @NonNull LinearLayout dialpad,
      @NonNull TextView txtCaller, @NonNull TextView txtCountry, @NonNull TextView txtDuration,
      @NonNull TextView txtMuteLabel) {
    this.rootView = rootView;
    this.btnHangup = btnHangup;
    this.btnHold = btnHold;
    this.btnMute = btnMute;
    this.btnSpeaker = btnSpeaker;
    this.dialpad = dialpad;
    this.txtCaller = txtCaller;
    this.txtCountry = txtCountry;
    this.txtDuration = txtDuration;
    this.txtMuteLabel = txtMuteLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent is passed only for building the root's layout
    // parameters, and the explicit addView below handles attaching.
    View root = inflater.inflate(R.layout.activity_in_call, parent, false);
    // When attachToParent is true, the parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInCallBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // Any lookup that returns null breaks out of this block to the throw below, where id still
    // holds the failing ID.
    missingId: {
      id = R.id.btn_hangup;
      // The order matters for the error message: when several views are absent, only the first in
      // this sequence is reported. For example, if both btn_hangup and txt_duration are missing,
      // the message names btn_hangup.
      MaterialButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      id = R.id.btn_hold;
      MaterialButton btnHold = ViewBindings.findChildViewById(rootView, id);
      if (btnHold == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      MaterialButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_speaker;
      MaterialButton btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.dialpad;
      LinearLayout dialpad = ViewBindings.findChildViewById(rootView, id);
      if (dialpad == null) {
        break missingId;
      }

      id = R.id.txt_caller;
      TextView txtCaller = ViewBindings.findChildViewById(rootView, id);
      if (txtCaller == null) {
        break missingId;
      }

      id = R.id.txt_country;
      TextView txtCountry = ViewBindings.findChildViewById(rootView, id);
      if (txtCountry == null) {
        break missingId;
      }

      id = R.id.txt_duration;
      TextView txtDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtDuration == null) {
        break missingId;
      }

      id = R.id.txt_mute_label;
      TextView txtMuteLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtMuteLabel == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other root type throws a
      // ClassCastException here even after all nine lookups have passed.
      return new ActivityInCallBinding((LinearLayout) rootView, btnHangup, btnHold, btnMute,
          btnSpeaker, dialpad, txtCaller, txtCountry, txtDuration, txtMuteLabel);
    }
    // Example: if btn_hangup through btn_speaker are found but dialpad is missing, id holds
    // dialpad's ID and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
