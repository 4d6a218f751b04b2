/*
 * Asks the user for the key of one Wi-Fi network and hands it to a WiFiKeyDlgListener. setInfo
 * must be called before the dialog is shown, because onStart uses the stored SSID as the title. OK
 * also passes the SSID and connecting flag back unchanged. The listener's return value decides
 * whether OK dismisses or Cancel cancels the dialog, so the listener can keep the dialog open, for
 * example after rejecting a key.
 */
package lk.dialog.wifi.Ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import lk.dialog.wifi.R;

public class WiFiKeyDialog extends Dialog implements TextWatcher,
        View.OnKeyListener, View.OnClickListener {
    private WiFiKeyDlgListener mListener;
    private EditText mWiFiKeyEdit;
    private Button mBtnOk;
    private Button mBtnCancel;
    private String mSsid;
    private boolean mConnecting;
    private CheckBox mShowPassword;

    public WiFiKeyDialog(Context context, WiFiKeyDlgListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_key_activity);
        mWiFiKeyEdit = (EditText) findViewById(R.id.WiFiKeyID);

        // The key is masked by default; the show-password checkbox switches between this and a
        // plain single-line display.
        mWiFiKeyEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mWiFiKeyEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mWiFiKeyEdit.addTextChangedListener(this);
        mBtnOk = (Button) findViewById(R.id.btnWiFiKeyOk);
        mBtnCancel = (Button) findViewById(R.id.btnWiFiKeyCancel);
        mShowPassword = (CheckBox) findViewById(R.id.show_passwd_lbl);
        mShowPassword.setOnClickListener(this);
        mShowPassword.setChecked(false);
        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setTitle(mSsid);
    }

    public void setInfo(String ssid, boolean connecting) {
        mSsid = ssid;
        mConnecting = connecting;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    public void afterTextChanged(Editable s) {
        // OK is usable only while the field holds at least one character. clearWiFiKey empties the
        // field, which triggers this callback and so disables OK.
        mBtnOk.setEnabled(s.length() > 0);
    }

    public void beforeTextChanged(CharSequence s, int start,
            int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start,
            int before, int count) {
    }

    public void clearWiFiKey() {
        mWiFiKeyEdit.setText("");
    }

    public String getWiFiKey() {
        return mWiFiKeyEdit.getText().toString();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_passwd_lbl:
                // The checkbox has already flipped its state when the click arrives, so checked
                // means the key should be shown in plain text.
                if (mShowPassword.isChecked()) {
                    mWiFiKeyEdit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                } else {
                    mWiFiKeyEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.btnWiFiKeyOk:
                // The dialog is dismissed only when the listener returns true; otherwise it stays
                // open with the key still entered.
                if (mListener.onOkClick(mSsid, getWiFiKey(), mConnecting)) {
                    dismiss();
                }
                break;
            case R.id.btnWiFiKeyCancel:
                // cancel is used rather than dismiss, so any cancel listener set on the dialog
                // also runs before it closes.
                if (mListener.onCancelClick()) {
                    cancel();
                }
                break;
            default:
                break;
        }
    }
}
