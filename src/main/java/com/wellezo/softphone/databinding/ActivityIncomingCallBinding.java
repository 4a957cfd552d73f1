/*
 * Binds the views of the incoming-call screen to typed fields: answer and decline buttons plus
 * four text views, under a LinearLayout root. inflate builds the tree from the
 * activity_incoming_call layout and passes its root to bind, which also works on a tree the caller
 * already has. bind checks the six IDs in order, throws with the resource name of the first
 * missing one, and otherwise builds an instance whose fields are all non-null.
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

public final class ActivityIncomingCallBinding implements ViewBinding {
  /**
   * Private and returned as-is by getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAnswer;

  @NonNull
  public final MaterialButton btnDecline;

  @NonNull
  public final TextView txtCaller;

  @NonNull
  public final TextView txtCodecPending;

  @NonNull
  public final TextView txtCountry;

  @NonNull
  public final TextView txtFlag;

  /**
   * Called only from bind once all six views are known to exist, so it simply stores them.
   */
  private ActivityIncomingCallBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAnswer, @NonNull MaterialButton btnDecline,
      @NonNull TextView txtCaller, @NonNull TextView txtCodecPending, @NonNull TextView txtCountry,
      @NonNull TextView txtFlag) {
    this.rootView = rootView;
    this.btnAnswer = btnAnswer;
    this.btnDecline = btnDecline;
    this.txtCaller = txtCaller;
    this.txtCodecPending = txtCodecPending;
    this.txtCountry = txtCountry;
    this.txtFlag = txtFlag;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false. The parent only provides layout parameters, and attaching
    // happens in the addView step below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out to the throw after this block. Because id is set just before each
    // lookup, it names exactly the view that was not found.
    missingId: {
      id = R.id.btn_answer;
      MaterialButton btnAnswer = ViewBindings.findChildViewById(rootView, id);
      if (btnAnswer == null) {
        break missingId;
      }

      id = R.id.btn_decline;
      MaterialButton btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.txt_caller;
      TextView txtCaller = ViewBindings.findChildViewById(rootView, id);
      if (txtCaller == null) {
        break missingId;
      }

      id = R.id.txt_codec_pending;
      TextView txtCodecPending = ViewBindings.findChildViewById(rootView, id);
      if (txtCodecPending == null) {
        break missingId;
      }

      id = R.id.txt_country;
      TextView txtCountry = ViewBindings.findChildViewById(rootView, id);
      if (txtCountry == null) {
        break missingId;
      }

      id = R.id.txt_flag;
      TextView txtFlag = ViewBindings.findChildViewById(rootView, id);
      if (txtFlag == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other root type throws a
      // ClassCastException even when every child is present.
      return new ActivityIncomingCallBinding((LinearLayout) rootView, btnAnswer, btnDecline,
          txtCaller, txtCodecPending, txtCountry, txtFlag);
    }
    // Example: if btn_answer, btn_decline and txt_caller are found but txt_codec_pending is not,
    // id holds txt_codec_pending's ID and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
