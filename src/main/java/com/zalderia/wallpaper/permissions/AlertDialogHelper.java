/*
 * Shows a permission prompt, a settings alert and short toast messages for an activity, keeping
 * the current dialog in one shared field. Each show method first dismisses any dialog still
 * showing, then builds a new one on a themed context. The positive button opens a system settings
 * screen for a result. The negative button only dismisses the dialog, except in the alert, where
 * it also finishes the activity. Exceptions are caught and sent to the error logger instead of
 * being thrown.
 */
package com.zalderia.wallpaper.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.hd.free.nature.wallpaper.backgrounds.R;
import com.zalderia.wallpaper.crashreport.AppConstants;
import com.zalderia.wallpaper.crashreport.AppUtils;
import com.zalderia.wallpaper.crashreport.ErrorLogger;
import com.zalderia.wallpaper.dialog.Dialog;

public class AlertDialogHelper {

    /**
     * Simple class name passed to reportError so that error reports point to this helper.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Most recently built dialog; dismiss and both show methods check it for null and for
     * isShowing before closing it.
     */
    Dialog dialog;

    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                // The reference is cleared only when the dialog was still showing; a dialog that
                // is no longer showing stays referenced until the next show call replaces it.
                dialog = null;
            }
        } catch (Exception ex) {
            // Unlike the show methods, this path has no context, so it logs through logException
            // rather than reportError.
            ErrorLogger.logException(ex);
        }
    }

    public void showPermissionDialog(final Activity activity) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            // The allow_permission text is formatted with the app name as its argument.
            dialog = new Dialog.Builder(AppUtils.getThemedContext(activity))
                    .content(String.format(activity.getString(R.string.allow_permission), activity.getString(R.string.app_name)))
                    .positiveText(R.string.btn_allow)
                    .negativeText(R.string.btn_deny)
                    .callback(new Dialog.DialogCallback() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            try {
                                // This dialog is the callback's parameter, which shadows the
                                // field, so pressing a button leaves the field pointing at the
                                // dismissed dialog.
                                dialog.dismiss();
                                // Opens this app's details page in the system settings
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                                // The activity gets the result under the
                                // AppConstants.notificationId request code when the user returns
                                // from the settings page.
                                activity.startActivityForResult(intent, AppConstants.notificationId);
                            } catch (Exception ex) {
                                ErrorLogger.reportError(activity, tag, ex);
                            }
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ex) {
                                ErrorLogger.reportError(activity, tag, ex);
                            }
                        }
                    }).build();

            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.reportError(activity, tag, ex);
        }
    }

    public void showMessage(Context context, String message) {
        try {
            // A failure is reported with the caller's context, since this method has no activity.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ErrorLogger.reportError(context, tag, ex);
        }
    }

    public void showAlert(final Activity activity, String title, String message) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            dialog = new Dialog.Builder(AppUtils.getThemedContext(activity))
                    .title(title)
                    .content(message)
                    .positiveText(R.string.btn_settings)
                    .negativeText(R.string.btn_cancel)
                    .callback(new Dialog.DialogCallback() {
                        @Override
                        public void onPositive(Dialog dialog) {
                            try {
                                dialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                // Opens the general settings screen; the activity receives the
                                // result under request code 111.
                                activity.startActivityForResult(intent, 111);
                            } catch (Exception ex) {
                                ErrorLogger.reportError(activity, tag, ex);
                            }
                        }

                        @Override
                        public void onNegative(Dialog dialog) {
                            try {
                                dialog.dismiss();
                                // Choosing Cancel also closes the calling activity, not just the
                                // dialog.
                                activity.finish();
                            } catch (Exception ex) {
                                ErrorLogger.reportError(activity, tag, ex);
                            }
                        }
                    }).build();

            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.reportError(activity, tag, ex);
        }
    }

}
