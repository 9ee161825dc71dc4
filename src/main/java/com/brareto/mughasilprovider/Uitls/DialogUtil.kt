package com.brareto.mughasilprovider.Uitls

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object DialogUtil {

    /**
     * Shows the message with one button that runs the given listener, and returns the dialog.
     */
    fun showAlertDialog(context: Context, message: String, onClickListener: DialogInterface.OnClickListener): AlertDialog {
        val alertDialog = AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .create()
        alertDialog.show()
        return alertDialog
    }
}
