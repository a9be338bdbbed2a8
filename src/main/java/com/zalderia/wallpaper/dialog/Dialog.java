/*
 * Wraps one framework AlertDialog behind show, dismiss and isShowing, which forward to it. Builder
 * collects the title, text, button labels, colour and list settings, and build() turns them into
 * that AlertDialog. Resource ids of 0 mean unset, so a button, list or colour is added only for a
 * non-zero id. Button and item clicks hand the callbacks the wrapping Dialog rather than the
 * framework interface. The forwarding methods need a Dialog made by build(), since only build()
 * sets the held dialog.
 */
package com.zalderia.wallpaper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A message, confirm or single-choice dialog over the framework's AlertDialog.
 */
public class Dialog {

    /**
     * Set once in build(); null in a Dialog created any other way.
     */
    private AlertDialog dialog;

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Abstract with empty defaults, so callers override only the button they handle.
     */
    public static abstract class DialogCallback {
        public void onPositive(Dialog dialog) {
        }

        public void onNegative(Dialog dialog) {
        }
    }

    /**
     * build() does not read the returned boolean, so the dialog closes after a selection whatever
     * it returns.
     */
    public interface MaterialDialogCallback {
        boolean onSelection(Dialog dialog, View view, int which, CharSequence text);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String content;
        /**
         * Zero means no positive button is added; the same rule holds for negativeText and
         * itemsRes.
         */
        private int positiveText;
        private int negativeText;
        private int color;
        private int itemsRes;
        /**
         * Stays 0 unless itemsCallbackSingleChoice sets it, so a list then shows its first item as
         * checked; -1 checks none.
         */
        private int selectedIndex;
        private DialogCallback callback;
        private MaterialDialogCallback itemsCallback;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder title(int titleRes) {
            // The string is resolved at once from the resource, so title(int) and title(String)
            // end in the same field.
            return title(context.getString(titleRes));
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder positiveText(int textRes) {
            this.positiveText = textRes;
            return this;
        }

        public Builder negativeText(int textRes) {
            this.negativeText = textRes;
            return this;
        }

        /**
         * The colour resource of the positive button's text.
         */
        public Builder setColor(int colorRes) {
            this.color = colorRes;
            return this;
        }

        public Builder callback(DialogCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder items(int arrayRes) {
            this.itemsRes = arrayRes;
            return this;
        }

        /**
         * A tap on an item hands it to the callback and closes the dialog.
         */
        public Builder itemsCallbackSingleChoice(int selectedIndex, MaterialDialogCallback callback) {
            this.selectedIndex = selectedIndex;
            this.itemsCallback = callback;
            return this;
        }

        public Dialog build() {
            final Dialog result = new Dialog();
            // A null title or content leaves that part of the dialog out.
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
            if (positiveText != 0) {
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // result is captured before its dialog field is set, but clicks can only
                        // happen after show, by which time build() has filled it.
                        if (callback != null) callback.onPositive(result);
                    }
                });
            }
            if (negativeText != 0) {
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (callback != null) callback.onNegative(result);
                    }
                });
            }
            if (itemsRes != 0) {
                final CharSequence[] items = context.getResources().getTextArray(itemsRes);
                builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the tapped row, so 2 passes the third string of the array; the
                        // callback runs before the dismiss below, while the dialog still shows.
                        if (itemsCallback != null) itemsCallback.onSelection(result, result.dialog.getListView(), which, items[which]);
                        dialogInterface.dismiss();
                    }
                });
            }
            builder.setOnDismissListener(dismissListener);
            result.dialog = builder.create();
            // getButton returns a button only once the dialog is shown, so the colour is applied
            // in onShow rather than here.
            if (color != 0) {
                result.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        int textColor = context.getResources().getColor(color);
                        result.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor);
                    }
                });
            }
            return result;
        }

        public Dialog show() {
            // Builds a new AlertDialog on each call, so calling show twice opens two dialogs.
            Dialog result = build();
            result.show();
            return result;
        }
    }
}
