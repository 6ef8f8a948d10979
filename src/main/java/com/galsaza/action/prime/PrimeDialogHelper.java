/*
 * Builds and shows a modal AlertDialog whose title, message and two buttons are each optional, and
 * passes button taps to the caller's OnDialogClickListener.
 */
package com.galsaza.action.prime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class PrimeDialogHelper {
    /**
     * The positive button calls onConfirm and the negative button calls onCancel; AlertDialog
     * closes itself after either tap, so implementations need not dismiss it.
     */
    public interface OnDialogClickListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * A null text leaves that part of the dialog out; with a null listener the buttons only
     * dismiss it.
     */
    public static void showDialog(Activity activity, String title, String message, String cancelText,
                                  String confirmText, final OnDialogClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A button is added only when its text is non-null, so with both texts null the dialog has
        // no buttons and closes only by back or an outside tap.
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
        if (confirmText != null) {
            builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            });
        }
        // show() both creates and displays the dialog, so it must be called on the main thread
        // while the activity is alive.
        builder.show();
    }
}
