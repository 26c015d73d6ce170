/*
 * Checks that creating the application, which Robolectric does before the test body, starts the
 * service with action com.huawei.HwPowerManager.BgService.
 */
package com.huawei.android.hwpowermanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerManagerAppTest {
    @Test
    public void creatingTheAppAsksForBackgroundService() {
        assertEquals("com.huawei.HwPowerManager.BgService",
                shadowOf(Host.app()).getNextStartedService().getAction());
    }
}
