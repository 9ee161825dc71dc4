/*
 * Stateless helpers for toasts, logging and form checks. Each check reads the view's current text
 * as a String. When the check fails, it sets that view's error so the message shows beside the
 * field.
 */
package com.brareto.mughasilprovider.Uitls

import android.content.Context
import android.util.Log
import android.util.Patterns
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.brareto.mughasilprovider.R
import com.google.gson.Gson

/**
 * Field checks return true when the field is in error, after showing the message on the field;
 * isEmailValid is the exception and returns true when the address is valid.
 */
object CommonUtil {

    /** Shows msg; a reply that carries no message shows nothing. */
    fun makeToast(context: Context, msg: String?) {
        Toast.makeText(context, msg ?: return, Toast.LENGTH_SHORT).show()
    }

    fun handleException(context: Context, t: Throwable) {
        // Only the throwable's toString is logged, not its stack trace. The user sees the
        // connection_error string whatever the cause was.
        Log.e("Exception", t.toString())
        makeToast(context, context.getString(R.string.connection_error))
    }

    fun checkEditError(editText: EditText, message: String): Boolean {
        // Whitespace counts as text, so a field holding only spaces passes this check.
        if (editText.text.toString().isEmpty()) {
            editText.error = message
            return true
        }
        return false
    }

    fun checkTextError(textView: TextView, message: String): Boolean {
        if (textView.text.toString().isEmpty()) {
            textView.error = message
            return true
        }
        return false
    }

    fun checkLength(editText: EditText, message: String, length: Int): Boolean {
        // Minimum length. With length 10, a 9-character entry fails, while 10 or 11 characters
        // pass.
        if (editText.text.toString().length < length) {
            editText.error = message
            return true
        }
        return false
    }

    fun checkLength1(editText: EditText, message: String, length: Int): Boolean {
        // Exact length. With length 4, both a 3-character and a 5-character entry fail.
        if (editText.text.toString().length != length) {
            editText.error = message
            return true
        }
        return false
    }

    fun isEmailValid(editText: EditText, message: String): Boolean {
        // An empty field fails the pattern, so the error is set on empty input too. An optional
        // address must be tested for emptiness before this is called.
        if (Patterns.EMAIL_ADDRESS.matcher(editText.text.toString()).matches()) {
            return true
        }
        editText.error = message
        return false
    }

    fun PrintLogE(message: String) {
        Log.e("LOG", message)
    }

    fun onPrintLog(o: Any) {
        // Serializes any object to JSON with a new Gson on each call and logs it at error level
        // under the LOG tag.
        Log.e("LOG", Gson().toJson(o))
    }
}
