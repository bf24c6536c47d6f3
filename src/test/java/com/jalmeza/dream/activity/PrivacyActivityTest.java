/*
 * Opens PrivacyActivity once per type extra against the test server and checks that the title and
 * the text view match the terms or privacy text the server was given.
 */
package com.jalmeza.dream.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.jalmeza.dream.R;
import com.jalmeza.dream.Stand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void showsTermsAndPrivacyText() throws Exception {
        // start() empties the server's stored data, but terms and privacy are plain fields on the
        // one shared instance, so they are set here before either activity opens.
        ApiServer server = ApiServer.start();
        server.terms = "条款一";
        server.privacy = "隐私一";
        assertShows(1, "服务条款", "条款一");
        assertShows(2, "隐私保护", "隐私一");
    }

    private void assertShows(int type, String title, String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).putExtra("t", type);
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        final TextView value = activity.findViewById(R.id.value);
        Stand.until(() -> value.getText().length() > 0);
        assertEquals(title, activity.getTitle().toString());
        assertEquals(text, value.getText().toString());
    }
}
