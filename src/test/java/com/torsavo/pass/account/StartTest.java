/*
 * Tests what init does and the two queries: the device report sent on each init, the channel read
 * from the zip comment of the APK at sourceDir, and getUserId and getPrefixes before and after
 * sign-ins while the server's prefixes setting changes.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

// Start the SDK, queries
public class StartTest extends SdkTestBase {

    @Test
    public void initKeepsOneDeviceIdAndReportsTheDevice() throws Exception {
        // Taken from the report made during setup. The second init must send the same id, so the
        // device id persists across init calls; "000000" is the channel reported for the default
        // test APK.
        String deviceId = server.devices.get(0).get("DeviceID");
        manager.init(game.get(), "app1");
        await(() -> server.devices.size() == 2);
        assertEquals(deviceId, server.devices.get(1).get("DeviceID"));
        assertEquals("app1", server.devices.get(1).get("AppID"));
        assertEquals("000000", server.devices.get(1).get("Channel"));
    }

    @Test
    public void channelIsReadFromTheApk() throws Exception {
        File apk = new File(game.get().getCacheDir(), "game.apk");
        // A zip with one entry and the comment "123456" serves as the APK. sourceDir is pointed at
        // it before init, so the channel comes from that comment.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.setComment("123456");
        }
        game.get().getApplicationInfo().sourceDir = apk.getPath();
        manager.init(game.get(), "app1");
        assertEquals("123456", manager.getChannel());
    }

    @Test
    public void queriesGiveAppIdAndBuiltInPrefixesBeforeSignIn() throws Exception {
        assertEquals("app1", manager.getUserId());
        // Fourteen built-in prefixes remain before sign-in and after a sign-in where the server
        // sends an empty prefixes value.
        assertEquals(14, manager.getPrefixes().length);
        signIn();
        assertEquals("101", manager.getUserId());
        assertEquals(14, manager.getPrefixes().length);
        server.prefixes = "testpay://|wallet://";
        signIn();
        assertArrayEquals(new String[]{"testpay://", "wallet://"}, manager.getPrefixes());
        server.prefixes = null;
        // With prefixes null the server omits the field. The count returns to 14, so the list from
        // the previous sign-in is not kept.
        signIn();
        assertEquals(14, manager.getPrefixes().length);
    }
}
