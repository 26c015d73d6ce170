/*
 * Runs the launcher activity at a chosen battery level and reports the main screen as text and as
 * a picture. Host.start comes first, then Host.battery with the parsed -Dlevel value (a non-number
 * throws NumberFormatException). Host.idle lets the activity's queued work finish before any view
 * is read. text and summary read TextViews by id, and the decor view is then drawn into a bitmap
 * and saved.
 */
package com.huawei.android.hwpowermanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: the host registers the stand-ins and sends the battery level given with
 * -Dlevel, then the launcher activity starts; prints what the main screen shows and writes
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainScreen {
    @Test
    public void start() throws Exception {
        Host.start();
        Host.battery(Integer.parseInt(System.getProperty("level", "50")), 0);
        HwPowerManagerActivity activity = Robolectric.setupActivity(HwPowerManagerActivity.class);
        Host.idle();
        System.out.println("Battery: " + text(activity, R.id.bettary_charge_textview));
        System.out.println("Time left in the current mode: "
                + text(activity, R.id.enduration_time_hour_textview) + " h "
                + text(activity, R.id.enduration_time_minute_textview) + " min");
        System.out.println("Normal: " + summary(activity, R.id.mode_list_item_normal));
        System.out.println("Smart: " + summary(activity, R.id.mode_list_item_smart));
        System.out.println("Ultra power saving: " + summary(activity, R.id.mode_list_item_super));

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the laid-out decor view has zero width
        // or height; NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/main-screen.png");
    }

    /**
     * Throws ClassCastException when the id is not a TextView, and NullPointerException when no
     * view has it.
     */
    private static String text(HwPowerManagerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The three mode rows share the summary id, so it is looked up inside the given row's view.
     */
    private static String summary(HwPowerManagerActivity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.mode_summary_textview))
                .getText().toString();
    }
}
