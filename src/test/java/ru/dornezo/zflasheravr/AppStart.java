/*
 * Builds MainActivity through its full lifecycle, drains the main looper so posted work has run,
 * then walks the decor view for its texts and paints it into a bitmap of that view's size.
 */
package ru.dornezo.zflasheravr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.dornezo.zflasheravr.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): starts MainActivity in Robolectric, the host,
 * prints the texts the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the tasks posted during setup, so the printed texts and the picture include
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out width and height; ARGB_8888 keeps full colour
        // with alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree, so texts inside
        // hidden containers never print.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        // Children are visited in index order, depth first, so texts print in layout tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
