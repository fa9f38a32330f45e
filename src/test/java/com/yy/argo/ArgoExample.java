/*
 * Runs one config query for module demo the way an app would: init with a logger that prints, the
 * overseas region, profiles with one null value, then queryConfigs with a handler that prints each
 * callback and sets completed in onCompletion. The test then idles Robolectric's main looper until
 * that flag is set, waits a moment longer and destroys the Argo instance.
 */
package com.yy.argo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does an app's part: start the stand-in (stubs/argo_service.py), then
 * mvn -B test -Dtest=ArgoExample
 */
@RunWith(RobolectricTestRunner.class)
public class ArgoExample {

    /**
     * Set by onCompletion and read by the polling loop; volatile so the loop sees the write
     * whatever thread runs the callback.
     */
    private volatile boolean completed;

    @Test
    public void queryDemoConfigs() throws InterruptedException {
        Argo.init(Argo.Environment.Test, (level, message) -> System.out.println("argo [" + level + "] " + message));
        Argo.setRegion(Argo.Region.Overseas);
        Argo argo = Argo.create("demo", RuntimeEnvironment.getApplication());

        Map<String, String> profiles = new HashMap<>();
        profiles.put("vip", "1");
        // ArgoTest expects a null profile value to be posted as an empty string.
        profiles.put("channel", null);
        argo.setProfiles(profiles);

        argo.queryConfigs(new Argo.ConfigsHandler() {
            @Override
            public void onConfigs(Map<String, String> configs) {
                System.out.println("onConfigs " + configs);
            }

            @Override
            public void onFailure(int argoCode, String reason) {
                System.out.println("onFailure " + argoCode + " " + reason);
            }

            @Override
            public void onCompletion(int result) {
                System.out.println("onCompletion " + result);
                completed = true;
            }
        });

        // The host's main looper: run the posted callbacks until onCompletion came.
        for (int i = 0; i < 200 && !completed; i++) {
            // Posted callbacks run only when the main looper is idled; the loop gives up after 200
            // rounds of 50 ms, about 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The worker reports after posting the callbacks.
        Thread.sleep(1000);
        Argo.destroy(argo);
    }
}
