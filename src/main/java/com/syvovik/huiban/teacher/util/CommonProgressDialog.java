/*
 * Dialog that cannot be cancelled, with a progress bar and a percent label; a value set before the
 * view exists is kept and shown once onCreate runs.
 */
package com.syvovik.huiban.teacher.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvovik.huiban.teacher.R;

/**
 * Shows how far the download of the new version has come, in percent.
 */
public class CommonProgressDialog extends Dialog {

    private ProgressBar progressBar;
    private TextView percentText;
    /**
     * Last value set, kept so onCreate can show a value given before the layout existed.
     */
    private int progress;

    public CommonProgressDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_progress_dialog);
        progressBar = findViewById(R.id.progress);
        percentText = findViewById(R.id.progress_percent);
        // Applies any value set before the dialog was first shown.
        setProgress(progress);
    }

    public void setProgress(int value) {
        progress = value;
        // The views exist only after onCreate; before that only the number is stored. A value of
        // 42 shows as 42%.
        if (progressBar != null) {
            progressBar.setProgress(value);
            percentText.setText(value + "%");
        }
    }
}
