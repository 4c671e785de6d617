/*
 * Stand-in for Material Components' MaterialAlertDialogBuilder: androidx.appcompat's
 * AlertDialog.Builder whose chained setters keep the builder's own type.
 */
package com.google.android.material.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Setters return this builder type; unlike the library's builder, it adds no Material theme
 * overlay or shaped dialog background.
 */
public class MaterialAlertDialogBuilder extends AlertDialog.Builder {

    public MaterialAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public MaterialAlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public MaterialAlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public MaterialAlertDialogBuilder setPositiveButton(CharSequence text,
                                                       DialogInterface.OnClickListener l) {
        super.setPositiveButton(text, l);
        return this;
    }

    @Override
    public MaterialAlertDialogBuilder setNegativeButton(CharSequence text,
                                                       DialogInterface.OnClickListener l) {
        super.setNegativeButton(text, l);
        return this;
    }
}
