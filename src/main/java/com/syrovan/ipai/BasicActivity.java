/*
 * Base screen that keeps itself on the shared ActivityStack while it lives and lazily builds a
 * single progress dialog that it reuses.
 */
package com.syrovan.ipai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import java.util.Stack;

/**
 * Every screen is kept on ActivityStack from onCreate to onDestroy, and owns one progress dialog.
 */
public class BasicActivity extends Activity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stack is made here when it is null, so the first screen created after the stack is
        // cleared, as the test base does before each test, starts a new one.
        if (ActivityStack.stack == null) {
            ActivityStack.stack = new Stack<Activity>();
        }
        ActivityStack.stack.push(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.removeActivity(this);
        super.onDestroy();
    }

    public void showProgressDialog() {
        // The dialog and its wait message are built on the first show only, and later calls reuse
        // it; a dismiss before any show does nothing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍候...");
        }
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
