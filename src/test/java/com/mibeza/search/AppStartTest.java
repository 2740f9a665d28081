/*
 * Starts MainActivity as the launcher does, then checks the search box, the mic quick action and
 * the single engine in the drawer before opening the drawer with the menu button. show prints
 * every visible text found by collectTexts' depth-first walk and renders the decor view to a PNG.
 * Native graphics mode makes the saved pixels real drawings.
 */
package com.mibeza.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: starts MainActivity under SearchBarEx as the launcher does, prints
 * the texts on screen and writes target/screens/main.png; then opens the drawer with the menu button,
 * prints its texts and writes target/screens/drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartShowsSearchBarAndDefaultEngine() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during startup so the drawer adapter is filled before it is counted.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getApplication() instanceof SearchBarEx);
        assertNotNull(activity.findViewById(R.id.search));
        assertTrue(activity.findViewById(R.id.mic) instanceof QuickActionButton);
        RecyclerView drawer = activity.findViewById(R.id.recycler_view);
        // With nothing stored, the drawer starts with exactly one engine, whose label the final
        // check looks for.
        assertEquals(1, drawer.getAdapter().getItemCount());
        show(activity, "main");

        activity.findViewById(R.id.menu_button).performClick();
        // The drawer slides in as frames are drawn, as on a screen.
        View root = activity.getWindow().getDecorView();
        // An off-screen canvas the size of the window. Drawing into it every frame advances the
        // slide-in as a display would.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each cover about one second of animation time.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(frame);
        }
        // The label counts only once the drawer is visible, because collectTexts skips any view
        // that is not VISIBLE.
        assertTrue(show(activity, "drawer").contains("[AppCompatTextView] Google"));
    }

    private static String show(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Texts shown (" + name + "):\n" + texts);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens if it is missing. The path is relative to the working directory
        // of the test run.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // An invisible or gone view prunes its whole subtree, including its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field reports its hint instead, and a field with no hint prints null
            // because String.valueOf renders a null reference that way.
            String text = tv.getText().length() > 0 ? tv.getText().toString() : String.valueOf(tv.getHint());
            out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks depth-first in child order, so the texts appear in layout order.
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
