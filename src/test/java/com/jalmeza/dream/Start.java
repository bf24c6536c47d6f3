package com.jalmeza.dream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import server.ApiServer;

/**
 * Not a test: starts the stand-in and the app from its manifest's launcher, and prints what the
 * screen shows. mvn -q test -Dtest=Start [-Dask=a question another caller posts first]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        if (System.getProperty("ask") != null) {
            Stand.post("guest", "/questions/create.json", Map.of("content", System.getProperty("ask"), "tag", "白日梦"));
        }
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is read from the package manager, so the run follows the manifest
        // instead of naming an activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println(activity.getTitle());
        ViewGroup list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(texts(list.getChildAt(i)));
        }
    }

    /**
     * Joins the text of every TextView under the view, depth first, with a space after each. A
     * view that is neither a TextView nor a ViewGroup adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += texts(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
