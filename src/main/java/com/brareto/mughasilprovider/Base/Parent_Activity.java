/*
 * Subclasses supply a layout id and a setup hook. onCreate calls the hook only after it has set
 * mContext, both preference managers and the saved state, so code inside initializeComponents can
 * use them. One ProgressDialog serves every show and hide call on the screen; it is made on the
 * first show.
 */
package com.brareto.mughasilprovider.Base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brareto.mughasilprovider.Perefereces.LanguagePrefManager;
import com.brareto.mughasilprovider.Perefereces.SharedPrefManager;

/**
 * Base of every screen: sets the layout from getLayoutResource(), prepares the shared helpers,
 * then hands over to initializeComponents().
 */
public abstract class Parent_Activity extends AppCompatActivity {

    public Context mContext;
    public SharedPrefManager mSharedPrefManager;
    public LanguagePrefManager mLanguagePrefManager;
    public Bundle mSavedInstanceState;
    private ProgressDialog mProgressDialog;

    public abstract int getLayoutResource();

    public abstract void initializeComponents();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initializeComponents runs, so findViewById already works inside
        // it.
        setContentView(getLayoutResource());
        mSavedInstanceState = savedInstanceState;
        mContext = this;
        mSharedPrefManager = new SharedPrefManager(mContext);
        mLanguagePrefManager = new LanguagePrefManager(mContext);
        // Called last. A field initializer in a subclass runs before onCreate, so it would still
        // see mContext and the managers as null.
        initializeComponents();
    }

    public Context getMContext() {
        return mContext;
    }

    public void showProgressDialog(String message) {
        // The dialog is created once and reused. Later calls only change its message.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        // Does nothing before the first show or after the dialog is dismissed, so calling it twice
        // is harmless.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
