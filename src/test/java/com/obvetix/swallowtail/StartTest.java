/*
 * One start-up test checks the images folder, Fresco's start, the launch URL and the exact set of
 * registered service classes, then a bridge round trip. Page's rule has already started the
 * activity and waited for six services, so the test itself only inspects the result.
 */
package com.obvetix.swallowtail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.obvetix.swallowtail.bluetooth.BluetoothService;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.file.FileService;
import com.obvetix.swallowtail.media.MediaService;
import com.obvetix.swallowtail.network.NetworkService;
import com.obvetix.swallowtail.phone.PhoneService;
import com.obvetix.swallowtail.vibration.VibrationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Page page = new Page();

    @Test
    public void appStartsWithEveryServiceAndTheBridgeAnswers() throws Exception {
        assertTrue(Constants.imagesRoot.isDirectory());
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(page.loadedUrls().contains("file:///android_asset/www/index.html"));

        // A set of classes makes two instances of one class count once. Equality then catches both
        // a missing class and an unexpected one.
        Set<Class<?>> registered = new HashSet<>();
        for (AbstractService service : SwallowTailApplication.getInstance().getServiceList()) {
            registered.add(service.getClass());
        }
        assertEquals(new HashSet<>(Arrays.asList(BluetoothService.class, FileService.class, MediaService.class,
                NetworkService.class, PhoneService.class, VibrationService.class)), registered);

        // If "start" never answers with a JSON object, await() ends in a timeout rather than a
        // failed assertion.
        assertEquals(0, page.call("BaseNativeBridge", "start", "[]").getInt("code"));
    }
}
