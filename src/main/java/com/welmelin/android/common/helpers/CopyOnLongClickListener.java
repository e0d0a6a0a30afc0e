/*
 * Long-press handler that copies a TextView's text to the system clipboard and confirms with a
 * toast.
 */
package com.welmelin.android.common.helpers;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.logging.Toaster;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

public final class CopyOnLongClickListener implements View.OnLongClickListener
{
    @Override
    public boolean onLongClick(final View v)
    {
        // Returns true only for TextViews, which consumes the long click; for other views it
        // returns false, so the long click is not treated as handled.
        boolean result = false;
        if (v instanceof TextView)
        {
            final ClientCommonApplication app = ClientCommonApplication.getInstance();
            final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(((TextView) v).getText());
            Toaster.show(app, app.getString(R.string.copied_to_clipboard));
            result = true;
        }
        return result;
    }
}
