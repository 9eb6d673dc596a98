/*
 * Checks the start path: the launched activity is a MainActivity, and its application is the one
 * MyApplication returns. The empty-state title, header and drawer texts then appear. After
 * recreate, BaseActivity.activityList holds only the new activity.
 */
package com.example.xf.flag;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.example.xf.flag.activity.BaseActivity;
import com.example.xf.flag.activity.MainActivity;
import com.example.xf.flag.activity.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsFromManifestToEmptyMainScreen() throws Exception {
        ActivityController<Activity> controller = AppRunner.launch();
        final Activity activity = controller.get();
        assertTrue(activity instanceof MainActivity);
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getApplication());
        // The title is polled rather than asserted at once, so it may be set after the launch call
        // returns.
        AppRunner.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "最近没事儿了".equals(((AppCompatActivity) activity).getSupportActionBar().getTitle());
            }
        });
        assertEquals("快去立个Flag吧~", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("还未登陆", ((TextView) activity.findViewById(R.id.tv_account)).getText().toString());

        // A rotation destroys the screen and builds a new one; only the new one stays listed.
        Activity rotated = controller.recreate().get();
        // The comparison with a singleton list also fails if the destroyed activity is still
        // listed, or if the new one is listed twice.
        assertEquals(Collections.singletonList(rotated), BaseActivity.activityList);
    }
}
