/*
 * Checks that AmazonSDKTester writes products into its JSON config file only when the SDK Tester
 * package is installed and external storage is mounted. setUp deletes the file so each test starts
 * without it, and installTester registers the package with Robolectric's package manager. The
 * first test reads the file back with Gson and checks each product's title, price and description;
 * the second checks that each missing condition makes setProduct return false.
 */
package com.ralvavan.store.inapp.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AmazonSDKTesterTest {

    private final Context _context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // delete returns false when there is no file; that result is ignored.
        new File(AmazonSDKTester.CONFIG_FILE_PATH).delete();
    }

    /** The host's part: the SDK Tester app installed. */
    private void installTester() {
        PackageInfo tester = new PackageInfo();
        tester.packageName = AmazonSDKTester.AMAZON_SDK_CLIENT_PACKAGE_NAME;
        shadowOf(_context.getPackageManager()).installPackage(tester);
    }

    @Test
    public void setProductWritesEachProductIntoTheTesterFile() throws Exception {
        installTester();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AmazonSDKTester tester = new AmazonSDKTester(_context);
        assertTrue(tester.isSdkTesterAvailable());

        // The file builds up over calls: after two setProduct calls it holds two product keys.
        assertTrue(tester.setProduct("magazine.issue", "{\"issueId\":\"issue-7\"}"));
        assertTrue(tester.setProduct("magazine.archive", "{}"));

        JsonObject products = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(AmazonSDKTester.CONFIG_FILE_PATH)))).getAsJsonObject();
        assertEquals(2, products.size());
        JsonObject issue = products.getAsJsonObject("magazine.issue");
        // The expected title is "Product " followed by the SKU, and the expected price is a fixed
        // 5.
        assertEquals("Product magazine.issue", issue.get("title").getAsString());
        assertEquals(5f, issue.get("price").getAsFloat(), 0f);
        // The description is expected to start with the afinappa_description string and to hold
        // the JSON entries as key: "value" text.
        assertTrue(issue.get("description").getAsString().contains("issueId: \"issue-7\""));
        assertTrue(issue.get("description").getAsString().startsWith(_context.getString(com.ralvavan.inapp.amazon.R.string.afinappa_description)));
    }

    @Test
    public void setProductFailsWithoutTesterOrMountedStorage() {
        // Mounted storage but no tester package, so the tester is not available and setProduct
        // returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AmazonSDKTester withoutTester = new AmazonSDKTester(_context);
        assertFalse(withoutTester.isSdkTesterAvailable());
        assertFalse(withoutTester.setProduct("magazine.issue", "{}"));

        installTester();
        // Tester installed but storage unmounted, and setProduct still returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(new AmazonSDKTester(_context).setProduct("magazine.issue", "{}"));
        // setUp deleted the file, so its absence shows that neither call wrote anything.
        assertFalse(new File(AmazonSDKTester.CONFIG_FILE_PATH).exists());
    }
}
