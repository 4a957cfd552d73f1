/*
 * Binds the five required child views of the diagnostics screen to typed fields and exposes the
 * layout's LinearLayout root. inflate builds the tree from the activity_diagnostico layout and
 * passes its root to bind, which can also be called on an existing tree. bind checks each ID in
 * order and throws a NullPointerException naming the first one it cannot find. Otherwise it hands
 * all five views to the private constructor.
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

public final class ActivityDiagnosticoBinding implements ViewBinding {
  /**
   * Private and returned unchanged by getRoot, which types it as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnShare;

  /**
   * Only the container itself is bound. Views placed inside it later are not tracked by this
   * class.
   */
  @NonNull
  public final LinearLayout containerIssues;

  @NonNull
  public final TextView txtDiagHeader;

  /**
   * Reached only from bind after every lookup has succeeded, so it stores its arguments without
   * checking them.
   */
  private ActivityDiagnosticoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnCopy,
      @NonNull MaterialButton btnShare, @NonNull LinearLayout containerIssues,
      @NonNull TextView txtDiagHeader) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnCopy = btnCopy;
    this.btnShare = btnShare;
    this.containerIssues = containerIssues;
    this.txtDiagHeader = txtDiagHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiagnosticoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiagnosticoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent only supplies layout parameters, and the
    // addView call below does any attaching, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_diagnostico, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiagnosticoBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // A break from any failed lookup skips the return and falls through to the throw, with id left
    // at the ID that failed.
    missingId: {
      id = R.id.btn_clear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_copy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_share;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.container_issues;
      LinearLayout containerIssues = ViewBindings.findChildViewById(rootView, id);
      if (containerIssues == null) {
        break missingId;
      }

      id = R.id.txt_diag_header;
      TextView txtDiagHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtDiagHeader == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, or it throws a ClassCastException even
      // though every child was found.
      return new ActivityDiagnosticoBinding((LinearLayout) rootView, btnClear, btnCopy, btnShare,
          containerIssues, txtDiagHeader);
    }
    // Example: if btn_clear is found but btn_copy is not, id holds btn_copy's ID and the message
    // ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
