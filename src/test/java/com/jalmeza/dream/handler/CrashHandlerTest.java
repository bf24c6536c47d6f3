/*
 * Checks that CrashHandler, even when initialised twice, passes a crash exactly once to the
 * handler that was the default before it.
 */
package com.jalmeza.dream.handler;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void handsACrashOnOnceToThePreviousHandler() {
        final List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed.add(ex));
        // init runs twice, so a single entry in handed shows that repeating init does not pass the
        // crash on twice.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());

        RuntimeException crash = new RuntimeException("crash");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), handed);
    }
}
