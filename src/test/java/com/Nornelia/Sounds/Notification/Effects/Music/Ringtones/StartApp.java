/*
 * Launches the launcher activity, prints the toolbar title, each laid-out row's title, the visible
 * transport buttons and the current track with its times, then draws the window into a PNG file.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: opens the launcher activity as a user would, with the Host doing the
 * system's part, prints what the screen shows and saves a screenshot to target/screenshot.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs at the default device configuration, so the rows printed depend on how many fit on
        // that screen.
        Activity screen = new Host().launch().get();
        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows the list has laid out are children, so any off-screen rows are not printed.
        for(int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        StringBuilder controls = new StringBuilder("Controls:");
        for(int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            ImageButton button = screen.findViewById(id);
            // Hidden buttons are skipped, so only the controls on screen are listed.
            if(button.getVisibility() == View.VISIBLE) {
                controls.append(' ').append(button.getContentDescription());
            }
        }
        System.out.println(controls);
        System.out.println("Track: " + ((TextView)screen.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView)screen.findViewById(R.id.time_current)).getText() + " / " + ((TextView)screen.findViewById(R.id.time_total)).getText());
        View decor = screen.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and native graphics mode makes
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory the run starts in.
        File png = new File("target/screenshot.png");
        try(FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
