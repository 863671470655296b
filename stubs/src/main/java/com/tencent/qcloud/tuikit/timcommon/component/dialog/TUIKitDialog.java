// Stand-in for the UI kit's TUIKitDialog: a chained builder over android.app.AlertDialog with two buttons.
package com.tencent.qcloud.tuikit.timcommon.component.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class TUIKitDialog {

    private final Context context;
    private boolean cancelable = true;
    private boolean cancelOutside = true;
    private String title;
    private float widthRatio;
    private String positiveText;
    private View.OnClickListener positiveListener;
    private String negativeText;
    private View.OnClickListener negativeListener;
    private AlertDialog dialog;

    public TUIKitDialog(Context context) {
        this.context = context;
    }

    /**
     * builder() here only returns this, and the AlertDialog is built later in show(). In the kit,
     * builder() creates the dialog and its view, and the setters then fill that view in, so
     * builder() has to be called before them.
     */
    public TUIKitDialog builder() {
        return this;
    }

    public TUIKitDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TUIKitDialog setCancelOutside(boolean cancelOutside) {
        this.cancelOutside = cancelOutside;
        return this;
    }

    public TUIKitDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /** Width as a fraction of the screen width (0 keeps the default width). */
    public TUIKitDialog setDialogWidth(float widthRatio) {
        this.widthRatio = widthRatio;
        return this;
    }

    public TUIKitDialog setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public TUIKitDialog setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (d, which) -> click(d, which, positiveListener));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> click(d, which, negativeListener));
        }
        dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOutside);
        dialog.show();
        Window window = dialog.getWindow();
        if (widthRatio > 0 && window != null) {
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // The listener gets the button that was pressed.
    private static void click(DialogInterface d, int which, View.OnClickListener listener) {
        if (listener != null) {
            listener.onClick(((AlertDialog) d).getButton(which));
        }
    }
}
