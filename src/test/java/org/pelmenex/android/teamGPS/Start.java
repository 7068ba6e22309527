/*
 * Starts TeamService and prepares the device with location allowed, then launches the launcher
 * activity and lets its main looper run. It then draws the window's decor view into an ARGB bitmap
 * and writes it out as a PNG, asserting nothing.
 */
package org.pelmenex.android.teamGPS;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import teamservice.TeamService;

/**
 * Starts the team service stand-in and the app on its host, Robolectric, and writes what the app's
 * screen shows to target/screen.png.
 * Run by README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        TeamService.start();
        Host.prepareDevice(true);
        Activity activity = Host.launch().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout done during setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getLocalClassName() + "; its screen is in target/screen.png");
    }
}
