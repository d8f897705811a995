/*
 * Shows an update prompt built from a custom layout, with a version label and content text, and
 * reports confirm and cancel presses to an optional listener. The dialog is shown first, and its
 * window is then made transparent, sized and given the inflated layout.
 */
package com.syvovik.huiban.teacher.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.huiban.teacher.R;

public class DialogUtil {

    /**
     * Both methods receive the dialog, so the listener decides whether it closes.
     */
    public interface OnButtonEventListener {
        public void onCancel(AlertDialog dialog);

        public void onConfirm(AlertDialog dialog);
    }

    public static void showDialogVersion(Context context, String version, String content, final OnButtonEventListener buttonEventListener) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Touches outside do not close it, but the back key still does, and that path calls
        // neither listener method.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // Shown before the window is set up, since AlertDialog installs its own content when first
        // shown and would replace a layout set earlier.
        dialog.show();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.updata_vresion, null);
        TextView name = linearLayout.findViewById(R.id.tv_content);
        TextView versionT = linearLayout.findViewById(R.id.version);
        name.setText(content);
        versionT.setText("V" + version);
        TextView btnConfirm = linearLayout.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (null != buttonEventListener) {
                    buttonEventListener.onConfirm(dialog);
                }
            }
        });
        TextView btnCancel = linearLayout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel leaves the dialog open; the listener must dismiss it.
                if (null != buttonEventListener) {
                    buttonEventListener.onCancel(dialog);
                }
            }
        });
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is the screen width less 200 pixels, e.g. 1080 becomes 880, and the height
        // wraps the content.
        dialog.getWindow().setLayout(screenWidth - 200, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setContentView(linearLayout);
    }
}
