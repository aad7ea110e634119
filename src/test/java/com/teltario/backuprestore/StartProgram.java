/*
 * Opens the program the way the phone's launcher would, then saves a picture and a text dump of
 * whatever screen ends up on top. Each activity that the current top activity starts is built in
 * turn, until none is started or an intent names no component. Main-looper work is then drained.
 * show paints the top window onto a white bitmap and lays any showing dialog, centred, over a
 * dimmed copy of it. collect gathers visible text depth-first, and the same list goes to
 * target/screen.txt and to standard output.
 */
package com.teltario.backuprestore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.backuprestore.activity.BackupRestoreFrontDoor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): launches the launcher activity on the device stand-in the way the phone would,
 * follows the activities it starts, and writes what the screen shows to target/screen.png and target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // Runs before the first activity is built, so that activity starts against the prepared
        // device.
        com.teltario.device.Device.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity top = Robolectric.buildActivity(BackupRestoreFrontDoor.class, launch).setup().get();
        Intent next;
        // Each pass takes the next intent the current top activity started. The loop stops when
        // there is none, or when the intent has no explicit component, because such an intent
        // cannot be mapped to a class to build.
        while ((next = Shadows.shadowOf(top).getNextStartedActivity()) != null && next.getComponent() != null) {
            // asSubclass throws ClassCastException if the named class is not an Activity. The
            // original intent is passed on, so the new activity sees the extras it was started
            // with.
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs work still posted to the main looper, such as a dialog shown from a posted
        // runnable, before the screen is captured.
        ShadowLooper.idleMainLooper();
        // The latest dialog may be null or may belong to an earlier activity; show only draws it
        // if it is still showing.
        show(top, ShadowDialog.getLatestDialog());
    }

    static void show(Activity activity, Dialog dialog) throws Exception {
        List<String> texts = new ArrayList<>();
        View decor = activity.getWindow().getDecorView();
        // A window that was never laid out reports 0 by 0, and createBitmap rejects zero sizes, so
        // each side is at least 1; in that case the picture is a single white pixel.
        int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the bitmap first so that areas the view leaves transparent come out white in the
        // PNG.
        canvas.drawColor(Color.WHITE);
        // A finishing activity, for example one that handed off to another screen, is left out of
        // both the picture and the text; its header line is marked "(finished)" instead.
        if (!activity.isFinishing()) {
            decor.draw(canvas);
            collect(decor, texts);
        }
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // Darkens everything drawn so far with black at alpha 0x99 (about 60%), the way a
            // modal dialog dims the screen behind it.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog. For example, w = 1080 and a dialog width of 900 gives an x
            // offset of 90. A dialog wider than the screen is clamped to 0 so that its left edge
            // stays in the picture.
            canvas.translate(Math.max(0, (w - d.getWidth()) / 2f), Math.max(0, (h - d.getHeight()) / 2f));
            d.draw(canvas);
            canvas.restore();
            // Separates the dialog's texts from the screen's texts in the output.
            texts.add("-- dialog --");
            collect(d, texts);
        }
        File dir = new File("target");
        // The result of mkdirs is not checked; if the folder cannot be made, the FileOutputStream
        // below throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
            for (String t : texts) out.println(t);
        }
        System.out.println("Screen written to target/screen.png and target/screen.txt:");
        for (String t : texts) System.out.println("  " + t);
    }

    /**
     * Walks the tree depth-first, visiting a view before its children and the children in index
     * order. A view that is not shown, on its own account or because of an ancestor, is skipped
     * with its whole subtree. Any TextView subclass, such as a Button, counts, but empty text is
     * left out.
     */
    static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }
}
