/*
 * Boots the app from its launcher entry, draws the resulting window into a bitmap, saves it as a
 * PNG and prints every visible text. It asserts nothing, so it passes unless launching, drawing or
 * writing the file throws.
 */
package com.seldatia.minegocio2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app as Android does, through the manifest's launcher entry, inside
 * Robolectric; writes the first screen to target/arranque.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void iniciar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is resolved by name from the launcher intent, so the run follows
        // whatever the manifest marks as launcher rather than a fixed class.
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(clase, intent).setup().get();
        // Runs pending main-thread work, such as posted fragment transactions and layout, before
        // the window is captured.
        ShadowLooper.idleMainLooper();
        View raiz = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a zero width or height here would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        File png = new File("target/arranque.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + activity.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
        imprimirTextos(raiz);
    }

    private static void imprimirTextos(View view) {
        // Hidden or gone views are skipped together with their whole subtree, and empty TextViews
        // are left out, so only text a user could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) imprimirTextos(((ViewGroup) view).getChildAt(i));
        }
    }
}
