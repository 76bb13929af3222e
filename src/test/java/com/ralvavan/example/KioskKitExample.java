/*
 * Runs the library's demo under Robolectric and prints one labelled line for each answer, in call
 * order. A local KioskServer is started on the port of the kioskkit_ws_url string resource and
 * serves the contents of stubs/kiosk.json while the category and title services are called; it is
 * stopped in a finally block. Then an AmazonInAppManager is asked about billing, item data, a
 * purchase and a restore, and the main looper is idled so that answers posted to it are delivered.
 * Last, an SDK Tester package and mounted storage are set up so a product can be written and its
 * config file printed. Every callback adds one line to a shared queue, and print takes the next
 * line from it.
 */
package com.ralvavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.ralvavan.dp.kioskkit.R;
import com.ralvavan.dp.kioskkit.service.KioskKitServiceFactoryImpl;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.listener.CategoryServiceListener;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.amazon.AmazonInAppManager;
import com.ralvavan.store.inapp.amazon.AmazonSDKTester;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kioskserver.KioskServer;

/**
 * The library's example, run by `mvn -q test -Dtest=KioskKitExample` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitExample {

    /**
     * Each answer adds one line here and print takes lines in the order they arrive, so each
     * request must give exactly one line before the next print; an extra or missing line would
     * appear under the wrong label.
     */
    private final LinkedBlockingQueue<String> _lines = new LinkedBlockingQueue<>();

    /**
     * Turns a category answer into one line of names, flags and error; the error is concatenated,
     * so a null error prints as "null".
     */
    private final CategoryServiceListener _categories = (categories, flags, error) -> {
        List<String> names = new ArrayList<>();
        categories.forEach(category -> names.add(category.getName()));
        _lines.add(names + " (flags " + flags + ", " + error + ")");
    };

    /**
     * Same line format as the category listener, with " [free]" after each title whose isFree() is
     * true.
     */
    private final TitleServiceListener _titles = (titles, flags, error) -> {
        List<String> names = new ArrayList<>();
        titles.forEach(title -> names.add(title.getName() + (title.isFree() ? " [free]" : "")));
        _lines.add(names + " (flags " + flags + ", " + error + ")");
    };

    /**
     * Waits at most 10 seconds; if no line arrives, poll returns null and "null" is printed
     * instead of the test failing.
     */
    private void print(String what) throws InterruptedException {
        System.out.println(what + ": " + _lines.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the port is taken from the URL; Uri.getPort gives -1 when the URL names no port.
        int port = Uri.parse(context.getString(R.string.kioskkit_ws_url)).getPort();
        // The path is relative to the working directory and the bytes are decoded as UTF-8; a
        // missing file throws before the try, so the server is not started.
        KioskServer server = KioskServer.start(port, new String(Files.readAllBytes(Paths.get("stubs/kiosk.json")), "UTF-8"));
        // The finally block stops the server even when a service call or print throws.
        try {
            KioskKitServiceFactoryImpl factory = new KioskKitServiceFactoryImpl(context);
            CategoryServiceInterface categoryService = factory.getCategoryService();
            TitleServiceInterface titleService = factory.getTitleService();

            // Each call is followed by a print, so its answer is printed under its own label;
            // request and get take the same arguments so their two lines can be compared.
            categoryService.requestAllRootCategories(0, 10, _categories);
            print("request root categories");
            categoryService.getAllRootCategories(0, 10, _categories);
            print("get root categories");
            categoryService.requestSubcategoriesForCategory("news", 0, 10, _categories);
            print("request subcategories of news");
            titleService.requestTitlesForCategory("world", Collections.emptyMap(), 0, 10, true, _titles);
            print("request titles of world");
            titleService.getTitlesForCategory("world", Collections.emptyMap(), 0, 10, true, _titles);
            print("get titles of world");
            // setFavorite and isFavorite give no listener answer, so the result is printed
            // directly and nothing is added to the queue.
            titleService.setFavorite("daily", true);
            System.out.println("daily is a favourite: " + titleService.isFavorite("daily"));
            // This listener takes only titles and an error, so it is passed on to _titles with
            // flags 0 to keep the line format.
            titleService.retrieveTitlesWithPurchases(60, 0, 10, (titles, error) -> _titles.onTitlesReceived(titles, 0, error));
            print("retrieve purchased titles");
        } finally {
            server.stop();
        }

        AmazonInAppManager manager = new AmazonInAppManager(context);
        // No idle() is needed before this print: AmazonInAppManagerTest expects this answer during
        // the call itself, before the looper runs.
        manager.requestInAppBillingSupported((inAppManager, supported, isSandboxMode) ->
                _lines.add("supported " + supported + ", sandbox " + isSandboxMode));
        print("billing supported");

        // The host's part: the store's catalog.
        PurchasingService.addProduct(new Product("daily.issue", ProductType.CONSUMABLE, "1.99", "Daily issue", "Today's issue", null));
        PurchasingService.addProduct(new Product("globe.year", ProductType.ENTITLED, "29.99", "Globe, one year", "Every issue of the year", null));
        // The unknown-SKU rule does not apply here, since both SKUs were just added; the answer is
        // posted to the main looper.
        manager.requestItemData(new HashSet<>(Arrays.asList("daily.issue", "globe.year")), items -> {
            List<String> texts = new ArrayList<>();
            items.forEach(item -> texts.add(item.getSku() + " " + item.getTitle() + " " + item.getPrice()));
            _lines.add(texts.toString());
        });
        // PurchasingService posts its answers to the main looper, which runs them only when idled;
        // without this, print would wait 10 seconds and print null.
        idle();
        print("item data");

        // AmazonInAppManagerTest expects these payload entries to come back through
        // PurchaseData.getTitleId and getIssueId.
        HashMap<String, String> payload = new HashMap<>();
        payload.put("titleId", "daily");
        payload.put("issueId", "daily-1208");
        // One object is both the purchase and the restore listener, so both answers go to the same
        // queue.
        Purchases purchases = new Purchases();
        // Nothing here calls PurchasingService.setPaid(true), so the purchase fails;
        // AmazonInAppManagerTest expects error code 0 for an unpaid purchase, which prints as
        // "error 0".
        manager.requestPurchase("daily.issue", InAppManager.InAppItemType.CONSUMABLE, payload, purchases);
        idle();
        print("purchase of daily.issue");
        // While unpaid, PurchasingService answers a restore with FAILED, so this prints a "failed,
        // error" line.
        manager.requestRestoreTransactions(purchases);
        idle();
        print("restore");

        // The host's part: the SDK Tester app installed, external storage mounted.
        PackageInfo tester = new PackageInfo();
        // Only the package name is set; AmazonSDKTesterTest shows this is enough for the tester to
        // count as installed.
        tester.packageName = AmazonSDKTester.AMAZON_SDK_CLIENT_PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(tester);
        // AmazonSDKTesterTest expects setProduct to return false and write nothing unless storage
        // is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The written file is read back from CONFIG_FILE_PATH; if it was not written, readAllBytes
        // throws.
        boolean written = new AmazonSDKTester(context).setProduct("daily.issue", "{\"titleId\": \"daily\"}");
        System.out.println("SDK Tester product written: " + written + "\n"
                + new String(Files.readAllBytes(Paths.get(AmazonSDKTester.CONFIG_FILE_PATH)), "UTF-8"));
    }

    /**
     * Runs every runnable that has been posted to the main looper so far, which delivers the
     * in-app answers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An inner, non-static class so its callbacks can add lines to _lines; each callback adds
     * exactly one line.
     */
    private class Purchases implements InAppManager.InAppBillingPurchaseListener, InAppManager.InAppBillingRestoreListener {
        @Override
        public void onRequestShouldBeValidated(PurchaseData purchaseData) {
            _lines.add("to validate: " + purchaseData.getReceipJson());
        }

        @Override
        public void onInAppPurchaseError(int errorCode, String errorMessage, boolean showMessage) {
            _lines.add("error " + errorCode);
        }

        @Override
        public void onTransactionsRestored(List<TransactionData> transactionDatas) {
            _lines.add(transactionDatas.size() + " transactions restored");
        }

        @Override
        public void onTransactionsFailed(int errorCode, String errorMessage) {
            _lines.add("failed, error " + errorCode);
        }
    }
}
