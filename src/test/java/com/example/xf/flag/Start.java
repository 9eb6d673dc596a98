/*
 * Starts the app under Robolectric with native graphics on a 360x640dp xhdpi screen and waits
 * until the support action bar has a title. It then prints the activity class, the title, the top
 * card, the drawer texts and the attached rows of the two lists. texts flattens a view subtree
 * through the recursive collect: TextViews give their text, groups are walked, and any other view
 * gives a String field named text read by reflection. Last, the decor view is drawn into a bitmap
 * and written as a PNG.
 */
package com.example.xf.flag;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * README's start command (mvn -B -q test -Dtest=Start): launches the manifest's launcher activity
 * under Robolectric, prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        final Activity activity = AppRunner.launch().get();
        // A non-empty action-bar title is taken as the sign that the screen is filled; output
        // taken before it could print an empty title.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
                return !TextUtils.isEmpty(title);
            }
        });
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Toolbar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        System.out.println("Top card: " + texts(activity.findViewById(R.id.cv_latest_main_flaginfo)));
        System.out.println("Drawer: " + texts(activity.findViewById(R.id.tv_account)) + " " + texts(activity.findViewById(R.id.tv_personality_signature))
                + " " + texts(activity.findViewById(R.id.tv_flag_count)));
        printRows("Time axis", (RecyclerView) activity.findViewById(R.id.rv_main_flaginfo));
        printRows("Flags", (RecyclerView) activity.findViewById(R.id.rv_flaginfo));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero width
        // or height, so this needs the window to have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // the target folder does not exist there.
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static void printRows(String name, RecyclerView list) throws Exception {
        // The count is the adapter's total, but the loop prints only attached children, so rows
        // off screen are counted and not printed.
        System.out.println(name + " (" + list.getAdapter().getItemCount() + " rows, shown):");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + texts(list.getChildAt(i)));
        }
    }

    /** The texts a view shows: its TextViews, and the label the axis widget draws. */
    private static String texts(View view) throws Exception {
        List<String> result = new ArrayList<>();
        collect(view, result);
        return TextUtils.join(" | ", result);
    }

    private static void collect(View view, List<String> result) throws Exception {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (!TextUtils.isEmpty(text)) {
                result.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        } else {
            // getDeclaredFields reads only the view's own class, not its superclasses; a field
            // named text that is not a String is ignored, and a null value adds nothing.
            for (Field field : view.getClass().getDeclaredFields()) {
                if (field.getName().equals("text") && field.getType() == String.class) {
                    field.setAccessible(true);
                    Object text = field.get(view);
                    if (text != null) {
                        result.add(text.toString());
                    }
                }
            }
        }
    }
}
