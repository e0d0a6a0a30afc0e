/*
 * Shows the about layout in a window marked secure, so the system blocks screenshots and recording
 * of it. On tablets, before the layout is set, the area behind the window is dimmed and the window
 * is resized to 80% of the display. On other devices it keeps its default size. The action bar's
 * home button acts as a back press.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import nz.co.spark.cloudphone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Displays the about screen.
 */
public class AboutActivity extends android.support.v7.app.AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                                  WindowManager.LayoutParams.FLAG_SECURE);

        if (ClientCommonApplication.getInstance().isTablet())
        {
            // Show as a dimmed floating window covering 80% of the screen
            Window window = this.getWindow();
            WindowManager wm = getWindowManager();
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 1.0f;
            params.dimAmount = 0.5f;
            window.setAttributes(params);
            Point size = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            // Each side is scaled and truncated on its own, e.g. a 1200 by 1920 display gives a
            // 960 by 1536 window.
            size.x = (int) (size.x * 0.80f);
            size.y = (int) (size.y * 0.80f);
            window.setLayout(size.x, size.y);
        }
        this.setContentView(R.layout.about);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // The item is still passed to super afterwards, so the return value comes from the
            // base class in both cases.
            this.onBackPressed();
            break;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }
}
