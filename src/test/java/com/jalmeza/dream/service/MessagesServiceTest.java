/*
 * Runs MessagesService's polling by hand and checks that it broadcasts new answers to the user's
 * own question, leaving out answers already reported.
 */
package com.jalmeza.dream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalmeza.dream.Stand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesServiceTest {

    @Test
    public void broadcastsNewAnswersToMyQuestionOnce() throws Exception {
        ApiServer.start();
        Stand.signIn("me");
        // "me" asks and "other" answers, so the answer counts as news for "me"; the server keeps,
        // per token, how far the messages have been read.
        Stand.post("me", "/questions/create.json", Map.of("content", "我梦见自己会飞，飞过了大海", "tag", "梦境"));
        Stand.post("other", "/questions/answer_create.json", Map.of("question_id", "1", "content", "我也梦到过"));
        MessagesService service = Robolectric.setupService(MessagesService.class);

        service.onHandleIntent(new Intent());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(MessagesService.ACTION_SHOW_MESSAGES, sent.get(0).getAction());
        assertTrue(sent.get(0).getStringExtra("str").contains("我也梦到过"));

        // A second poll finds nothing new, so no further broadcast is sent and the count stays at
        // 1.
        service.onHandleIntent(new Intent());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
