/*
 * Gives typed access to the settings layout: three buttons, three LinearLayout groups, nine text
 * inputs, six spinners and a version label. inflate loads activity_settings, and bind looks up all
 * 22 views in a fixed order and aborts at the first absent one. Only a complete set reaches the
 * private constructor. The binding holds references only and sets no text, adapter, listener or
 * visibility, so all of that is left to the code that uses it.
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

/** Binding para activity_settings.xml. */
public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Typed as NestedScrollView and private; getRoot exposes it with that type so callers get the
     * scrolling container directly.
     */
    @NonNull private final NestedScrollView rootView;
    @NonNull public final MaterialButton btnDiagnostico;
    @NonNull public final MaterialButton btnLogout;
    @NonNull public final MaterialButton btnSave;
    /**
     * These three fields hold whole LinearLayout containers rather than single widgets, so one
     * reference covers every view inside that container.
     */
    @NonNull public final LinearLayout groupBanco;
    @NonNull public final LinearLayout groupBreb;
    @NonNull public final LinearLayout groupNequi;
    @NonNull public final TextInputEditText inputAccNum;
    @NonNull public final TextInputEditText inputBank;
    @NonNull public final TextInputEditText inputBrebValue;
    @NonNull public final TextInputEditText inputDocNum;
    @NonNull public final TextInputEditText inputMorIp;
    @NonNull public final TextInputEditText inputNequi;
    @NonNull public final TextInputEditText inputPayHolder;
    @NonNull public final TextInputEditText inputPort;
    @NonNull public final TextInputEditText inputRate;
    /**
     * Bound as plain Spinner; bind neither fills nor selects them, so the caller must set an
     * adapter before any item can be shown or read.
     */
    @NonNull public final Spinner spinnerAccType;
    @NonNull public final Spinner spinnerBrebKeytype;
    @NonNull public final Spinner spinnerCodec;
    @NonNull public final Spinner spinnerDocType;
    @NonNull public final Spinner spinnerPayMethod;
    @NonNull public final Spinner spinnerTransport;
    /**
     * Bound like the rest: if txt_version is absent, the whole bind fails, not just this field.
     */
    @NonNull public final TextView txtVersion;

    /**
     * Private, so instances come only from bind. Parameter order must match the argument order in
     * bind's final return, because many parameters share a type and a swap would still compile.
     */
    private ActivitySettingsBinding(@NonNull NestedScrollView rootView,
    @NonNull MaterialButton btnDiagnostico,
    @NonNull MaterialButton btnLogout,
    @NonNull MaterialButton btnSave,
    @NonNull LinearLayout groupBanco,
    @NonNull LinearLayout groupBreb,
    @NonNull LinearLayout groupNequi,
    @NonNull TextInputEditText inputAccNum,
    @NonNull TextInputEditText inputBank,
    @NonNull TextInputEditText inputBrebValue,
    @NonNull TextInputEditText inputDocNum,
    @NonNull TextInputEditText inputMorIp,
    @NonNull TextInputEditText inputNequi,
    @NonNull TextInputEditText inputPayHolder,
    @NonNull TextInputEditText inputPort,
    @NonNull TextInputEditText inputRate,
    @NonNull Spinner spinnerAccType,
    @NonNull Spinner spinnerBrebKeytype,
    @NonNull Spinner spinnerCodec,
    @NonNull Spinner spinnerDocType,
    @NonNull Spinner spinnerPayMethod,
    @NonNull Spinner spinnerTransport,
    @NonNull TextView txtVersion) {
        // Stores references only; the views keep whatever state inflation gave them until a caller
        // changes them.
        this.rootView = rootView;
        this.btnDiagnostico = btnDiagnostico;
        this.btnLogout = btnLogout;
        this.btnSave = btnSave;
        this.groupBanco = groupBanco;
        this.groupBreb = groupBreb;
        this.groupNequi = groupNequi;
        this.inputAccNum = inputAccNum;
        this.inputBank = inputBank;
        this.inputBrebValue = inputBrebValue;
        this.inputDocNum = inputDocNum;
        this.inputMorIp = inputMorIp;
        this.inputNequi = inputNequi;
        this.inputPayHolder = inputPayHolder;
        this.inputPort = inputPort;
        this.inputRate = inputRate;
        this.spinnerAccType = spinnerAccType;
        this.spinnerBrebKeytype = spinnerBrebKeytype;
        this.spinnerCodec = spinnerCodec;
        this.spinnerDocType = spinnerDocType;
        this.spinnerPayMethod = spinnerPayMethod;
        this.spinnerTransport = spinnerTransport;
        this.txtVersion = txtVersion;
    }

    @NonNull @Override
    public NestedScrollView getRoot() { return rootView; }

    @NonNull public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so the root has no container layout params until
        // the caller adds it.
        return inflate(inflater, null, false);
    }
    @NonNull public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is passed as false here and honoured by the addView below, so inflate
        // returns the layout root for bind instead of the parent. A true flag with a null parent
        // makes addView throw NullPointerException.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }
    @NonNull public static ActivitySettingsBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup first stores its id, so breaking out on a null result leaves id naming the
        // view that was missing. Views after it are never looked up.
        missingId: {
        id = R.id.btn_diagnostico;
        MaterialButton btnDiagnostico = ViewBindings.findChildViewById(rootView, id);
        if (btnDiagnostico == null) break missingId;
        id = R.id.btn_logout;
        MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
        if (btnLogout == null) break missingId;
        id = R.id.btn_save;
        MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
        if (btnSave == null) break missingId;
        id = R.id.group_banco;
        LinearLayout groupBanco = ViewBindings.findChildViewById(rootView, id);
        if (groupBanco == null) break missingId;
        id = R.id.group_breb;
        LinearLayout groupBreb = ViewBindings.findChildViewById(rootView, id);
        if (groupBreb == null) break missingId;
        id = R.id.group_nequi;
        LinearLayout groupNequi = ViewBindings.findChildViewById(rootView, id);
        if (groupNequi == null) break missingId;
        id = R.id.input_acc_num;
        TextInputEditText inputAccNum = ViewBindings.findChildViewById(rootView, id);
        if (inputAccNum == null) break missingId;
        id = R.id.input_bank;
        TextInputEditText inputBank = ViewBindings.findChildViewById(rootView, id);
        if (inputBank == null) break missingId;
        id = R.id.input_breb_value;
        TextInputEditText inputBrebValue = ViewBindings.findChildViewById(rootView, id);
        if (inputBrebValue == null) break missingId;
        id = R.id.input_doc_num;
        TextInputEditText inputDocNum = ViewBindings.findChildViewById(rootView, id);
        if (inputDocNum == null) break missingId;
        id = R.id.input_mor_ip;
        TextInputEditText inputMorIp = ViewBindings.findChildViewById(rootView, id);
        if (inputMorIp == null) break missingId;
        id = R.id.input_nequi;
        TextInputEditText inputNequi = ViewBindings.findChildViewById(rootView, id);
        if (inputNequi == null) break missingId;
        id = R.id.input_pay_holder;
        TextInputEditText inputPayHolder = ViewBindings.findChildViewById(rootView, id);
        if (inputPayHolder == null) break missingId;
        // The id name input_port also appears in the login layout. Lookups search only under this
        // rootView, so each binding finds its own field.
        id = R.id.input_port;
        TextInputEditText inputPort = ViewBindings.findChildViewById(rootView, id);
        if (inputPort == null) break missingId;
        id = R.id.input_rate;
        TextInputEditText inputRate = ViewBindings.findChildViewById(rootView, id);
        if (inputRate == null) break missingId;
        id = R.id.spinner_acc_type;
        Spinner spinnerAccType = ViewBindings.findChildViewById(rootView, id);
        if (spinnerAccType == null) break missingId;
        id = R.id.spinner_breb_keytype;
        Spinner spinnerBrebKeytype = ViewBindings.findChildViewById(rootView, id);
        if (spinnerBrebKeytype == null) break missingId;
        id = R.id.spinner_codec;
        Spinner spinnerCodec = ViewBindings.findChildViewById(rootView, id);
        if (spinnerCodec == null) break missingId;
        id = R.id.spinner_doc_type;
        Spinner spinnerDocType = ViewBindings.findChildViewById(rootView, id);
        if (spinnerDocType == null) break missingId;
        id = R.id.spinner_pay_method;
        Spinner spinnerPayMethod = ViewBindings.findChildViewById(rootView, id);
        if (spinnerPayMethod == null) break missingId;
        id = R.id.spinner_transport;
        Spinner spinnerTransport = ViewBindings.findChildViewById(rootView, id);
        if (spinnerTransport == null) break missingId;
        id = R.id.txt_version;
        TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
        if (txtVersion == null) break missingId;
        // The cast requires the layout's top element to be a NestedScrollView; a different root
        // type throws ClassCastException here.
        return new ActivitySettingsBinding((NestedScrollView) rootView, btnDiagnostico, btnLogout, btnSave, groupBanco, groupBreb, groupNequi, inputAccNum, inputBank, inputBrebValue, inputDocNum, inputMorIp, inputNequi, inputPayHolder, inputPort, inputRate, spinnerAccType, spinnerBrebKeytype, spinnerCodec, spinnerDocType, spinnerPayMethod, spinnerTransport, txtVersion);
        }
        // Turns the numeric ID into a readable name such as
        // "com.wellezo.softphone:id/txt_version" for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // Only one missing id is reported per failure, because later lookups never ran; fixing it
        // can surface the next missing view on the following bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
