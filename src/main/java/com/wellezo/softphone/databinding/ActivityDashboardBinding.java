/*
 * Binds the views of the dashboard screen to typed fields, including four included stat tiles that
 * are held as nested IncludeStatTileBinding objects rather than as raw views. inflate builds the
 * tree from the activity_dashboard layout and hands its root to bind, which can also be called
 * directly on an existing tree. bind looks up all seventeen IDs in a fixed order. Each tile is
 * wrapped in its nested binding as soon as its view is found, before the later lookups run. The
 * first missing ID ends the process with an exception naming it, and otherwise everything is
 * passed to the private constructor.
 */
package com.wellezo.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.wellezo.softphone.R;

public final class ActivityDashboardBinding implements ViewBinding {
  /**
   * Private and typed as the layout's root class. getRoot returns this exact object, which is the
   * view a caller places on screen.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public field is final and non-null once construction succeeds, because bind checks every
   * lookup before calling the constructor.
   */
  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final View dotProvider;

  @NonNull
  public final View dotStatus;

  @NonNull
  public final MaterialSwitch switchProvider;

  /**
   * The tile fields hold nested bindings, not views. Each one wraps the included view found under
   * its own ID in this layout, so a tile's inner views are reached through its binding rather than
   * through this class.
   */
  @NonNull
  public final IncludeStatTileBinding tileAcd;

  @NonNull
  public final IncludeStatTileBinding tileAnswered;

  @NonNull
  public final IncludeStatTileBinding tileAsr;

  @NonNull
  public final IncludeStatTileBinding tileTotal;

  @NonNull
  public final TextView txtIdentity;

  @NonNull
  public final TextView txtProviderState;

  @NonNull
  public final TextView txtProviderSubstate;

  @NonNull
  public final TextView txtRate;

  @NonNull
  public final TextView txtSipStatus;

  @NonNull
  public final TextView txtStatus;

  @NonNull
  public final TextView txtSubtitle;

  @NonNull
  public final TextView txtTariff;

  @NonNull
  public final TextView txtTodayMinutes;

  /**
   * Only bind calls this constructor. It trusts its arguments completely and just stores them, so
   * a new way of constructing an instance would have to repeat bind's checks.
   */
  private ActivityDashboardBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton btnSettings, @NonNull View dotProvider, @NonNull View dotStatus,
      @NonNull MaterialSwitch switchProvider, @NonNull IncludeStatTileBinding tileAcd,
      @NonNull IncludeStatTileBinding tileAnswered, @NonNull IncludeStatTileBinding tileAsr,
      @NonNull IncludeStatTileBinding tileTotal, @NonNull TextView txtIdentity,
      @NonNull TextView txtProviderState, @NonNull TextView txtProviderSubstate,
      @NonNull TextView txtRate, @NonNull TextView txtSipStatus, @NonNull TextView txtStatus,
      @NonNull TextView txtSubtitle, @NonNull TextView txtTariff, @NonNull TextView txtTodayMinutes) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.dotProvider = dotProvider;
    this.dotStatus = dotStatus;
    this.switchProvider = switchProvider;
    this.tileAcd = tileAcd;
    this.tileAnswered = tileAnswered;
    this.tileAsr = tileAsr;
    this.tileTotal = tileTotal;
    this.txtIdentity = txtIdentity;
    this.txtProviderState = txtProviderState;
    this.txtProviderSubstate = txtProviderSubstate;
    this.txtRate = txtRate;
    this.txtSipStatus = txtSipStatus;
    this.txtStatus = txtStatus;
    this.txtSubtitle = txtSubtitle;
    this.txtTariff = txtTariff;
    this.txtTodayMinutes = txtTodayMinutes;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent, when given, serves only to build the root's
    // layout parameters, and attaching is left to the explicit addView step below.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it without a
    // null check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // Any failed lookup breaks out of this block to the throw that follows it. id then still holds
    // the ID of the view that was not found, which is how the message names it.
    missingId: {
      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.dot_provider;
      View dotProvider = ViewBindings.findChildViewById(rootView, id);
      if (dotProvider == null) {
        break missingId;
      }

      id = R.id.dot_status;
      View dotStatus = ViewBindings.findChildViewById(rootView, id);
      if (dotStatus == null) {
        break missingId;
      }

      id = R.id.switch_provider;
      MaterialSwitch switchProvider = ViewBindings.findChildViewById(rootView, id);
      if (switchProvider == null) {
        break missingId;
      }

      id = R.id.tile_acd;
      // Looked up as a plain View. Only the presence of its ID in this layout is checked here, and
      // its inner structure is handled by the nested bind call below.
      View tileAcd = ViewBindings.findChildViewById(rootView, id);
      if (tileAcd == null) {
        break missingId;
      }
      // The nested binding is built right after its view is found and before the remaining
      // lookups. Anything that call throws therefore surfaces ahead of a missing view later in the
      // list, such as txt_identity.
      IncludeStatTileBinding binding_tileAcd = IncludeStatTileBinding.bind(tileAcd);

      id = R.id.tile_answered;
      View tileAnswered = ViewBindings.findChildViewById(rootView, id);
      if (tileAnswered == null) {
        break missingId;
      }
      IncludeStatTileBinding binding_tileAnswered = IncludeStatTileBinding.bind(tileAnswered);

      id = R.id.tile_asr;
      View tileAsr = ViewBindings.findChildViewById(rootView, id);
      if (tileAsr == null) {
        break missingId;
      }
      IncludeStatTileBinding binding_tileAsr = IncludeStatTileBinding.bind(tileAsr);

      id = R.id.tile_total;
      View tileTotal = ViewBindings.findChildViewById(rootView, id);
      if (tileTotal == null) {
        break missingId;
      }
      IncludeStatTileBinding binding_tileTotal = IncludeStatTileBinding.bind(tileTotal);

      id = R.id.txt_identity;
      TextView txtIdentity = ViewBindings.findChildViewById(rootView, id);
      if (txtIdentity == null) {
        break missingId;
      }

      id = R.id.txt_provider_state;
      TextView txtProviderState = ViewBindings.findChildViewById(rootView, id);
      if (txtProviderState == null) {
        break missingId;
      }

      id = R.id.txt_provider_substate;
      TextView txtProviderSubstate = ViewBindings.findChildViewById(rootView, id);
      if (txtProviderSubstate == null) {
        break missingId;
      }

      id = R.id.txt_rate;
      TextView txtRate = ViewBindings.findChildViewById(rootView, id);
      if (txtRate == null) {
        break missingId;
      }

      id = R.id.txt_sip_status;
      TextView txtSipStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtSipStatus == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      id = R.id.txt_subtitle;
      TextView txtSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSubtitle == null) {
        break missingId;
      }

      id = R.id.txt_tariff;
      TextView txtTariff = ViewBindings.findChildViewById(rootView, id);
      if (txtTariff == null) {
        break missingId;
      }

      id = R.id.txt_today_minutes;
      TextView txtTodayMinutes = ViewBindings.findChildViewById(rootView, id);
      if (txtTodayMinutes == null) {
        break missingId;
      }

      // The cast requires the root to be a CoordinatorLayout. A different root type throws a
      // ClassCastException here even after all seventeen lookups have succeeded.
      return new ActivityDashboardBinding((CoordinatorLayout) rootView, btnSettings, dotProvider,
          dotStatus, switchProvider, binding_tileAcd, binding_tileAnswered, binding_tileAsr,
          binding_tileTotal, txtIdentity, txtProviderState, txtProviderSubstate, txtRate,
          txtSipStatus, txtStatus, txtSubtitle, txtTariff, txtTodayMinutes);
    }
    // Reached only through a break. Example: if every view up to tile_answered is found but
    // tile_asr is missing, id holds tile_asr's ID, and the message ends with that resource's full
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
