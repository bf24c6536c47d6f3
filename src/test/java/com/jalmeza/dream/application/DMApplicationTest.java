/*
 * Checks that DMApplication installs CrashHandler as the default uncaught-exception handler. It
 * also checks that a user saved with true is read back after onCreate, and that cleanToken empties
 * the saved token and id.
 */
package com.jalmeza.dream.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalmeza.dream.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMApplicationTest {

    @Test
    public void savedUserSurvivesRestartUntilCleaned() {
        DMApplication application = (DMApplication) RuntimeEnvironment.getApplication();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.jalmeza.dream.handler.CrashHandler);
        User user = new User();
        user.setToken("t0k");
        user.setId(42);
        user.setUsername("梦者");
        DMApplication.save(user, true);

        // Saving an empty user with false must leave the persisted user alone, since onCreate then
        // reloads the token, id and name saved earlier.
        DMApplication.save(new User(), false);
        application.onCreate();
        assertEquals("t0k", DMApplication.getCurrentUser().getToken());
        assertEquals(42, DMApplication.getCurrentUser().getId());
        assertEquals("梦者", DMApplication.getCurrentUser().getUsername());
        // The auth string joins the current token with client_id=1, and it is empty once the token
        // has been cleaned.
        assertEquals("oauth_token=t0k&client_id=1", DMApplication.authToken());

        DMApplication.cleanToken();
        assertEquals("", DMApplication.authToken());
        application.onCreate();
        assertEquals("", DMApplication.getCurrentUser().getToken());
        assertEquals(0, DMApplication.getCurrentUser().getId());
    }
}
