package com.ralvavan.store.inapp.amazon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ralvavan.inapp.amazon.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class allow you to manipulate the products on the Amazon SDK Tester.
 */
public class AmazonSDKTester {

    public static final String AMAZON_SDK_CLIENT_PACKAGE_NAME = "com.amazon.sdktestclient";
    public static final String CONFIG_FILE_NAME = "amazon.sdktester.json";
    /**
     * Sits at the root of external storage, so setProduct requires the media to be mounted.
     */
    public static final String CONFIG_FILE_PATH = Environment.getExternalStorageDirectory() + File.separator + CONFIG_FILE_NAME;

    private Context _context;

    /**
     * The object used to write the database onto the file
     */
    private Gson _writer;
    /**
     * The object used to read the database from the file
     */
    private JsonParser _reader;

    private JsonObject _jsonProducts = null;
    private boolean _isSdkTesterAvailable = false;

    public AmazonSDKTester(Context context) {
        _context = context;

        // Pretty printing keeps the tester file readable by hand.
        _writer = new GsonBuilder().setPrettyPrinting().create();
        _reader = new JsonParser();

        // Checked once, so a tester app installed later is only seen by a new instance.
        _isSdkTesterAvailable = checkSdkTesterPresence();
    }

    /**
     * Used to ensure there is actually an SDK Tester App on the device
     *
     * @return
     */
    private boolean checkSdkTesterPresence() {
        PackageManager pm = _context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(AMAZON_SDK_CLIENT_PACKAGE_NAME, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // NameNotFoundException leaves info null, which reports the tester as absent.
        return info != null;
    }

    public boolean isSdkTesterAvailable() {
        return _isSdkTesterAvailable;
    }

    /**
     * Update the products in database on the Amazon SDK Tester device
     *
     * @param sku
     * @param payload       payload you're using (put in the database because it will be usefull later)
     * @return false if an error occurs
     */
    public boolean setProduct(String sku, String payload) {
        // True only when the file was saved. Any exception gives false, including a payload that
        // isn't a JSON object, which causes a ClassCastException.
        boolean success = false;

        try {
            // Check external storage
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new Exception("Media not mounted");

            // Ensure the tester app is present
            if (!_isSdkTesterAvailable)
                throw new Exception("Couldn't found the Amazon SDK Tester on this device");

            // Reloads from disk on every call, so products already in the file are kept.
            load();

            if (_jsonProducts != null) {
                // Parse payload
                JsonObject jsonPayload = (JsonObject) _reader.parse(payload);

                // Show the purchase payload in the product description
                StringBuilder sb = new StringBuilder();
                sb.append(_context.getString(R.string.afinappa_description));
                sb.append("<br/>");
                Set<Map.Entry<String, JsonElement>> set = jsonPayload.entrySet();
                Iterator<Map.Entry<String, JsonElement>> iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, JsonElement> entry = iterator.next();
                    sb.append(entry.getKey());
                    sb.append(": ");
                    sb.append(entry.getValue().toString());
                    sb.append("<br/>");
                }

                // Price is fixed at 5 and the title is built from the SKU. For example, sku "a1"
                // gives the title "Product a1".
                AmazonTesterItem product = new AmazonTesterItem(sku, 5f, "Product " + sku, sb.toString());

                // Rewrite product
                if (_jsonProducts.has(sku))
                    _jsonProducts.remove(sku);
                _jsonProducts.add(sku, product.toJsonObject());
            }

            // Rewrites the whole database into the file, replacing its previous content.
            save();

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Save the current database onto the external storage folder on the Amazon SDK Tester device
     *
     * @throws IOException
     */
    private void save() throws IOException {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(CONFIG_FILE_PATH))) {
            out.write(_writer.toJson(_jsonProducts));
        }
    }

    /**
     * Load the database stored
     *
     * @throws IOException
     * @throws JsonParseException
     */
    private void load() throws IOException, JsonParseException {
        // first create the file if it doesn't exist yet
        File file = new File(CONFIG_FILE_PATH);
        // A newly created file is empty and is read as {}.
        if (!file.exists())
            file.createNewFile();

        String jsonText = "{}";
        int numRead;
        StringBuffer fileBuffer = new StringBuffer(1024);
        try (BufferedReader fileReader = new BufferedReader(new FileReader(CONFIG_FILE_PATH))) {
            char buf[] = new char[1024];
            while ((numRead = fileReader.read(buf)) != -1)
                fileBuffer.append(buf, 0, numRead);
        }

        if (fileBuffer.length() > 0) {
            jsonText = fileBuffer.toString();
        }
        // Content that isn't a JSON object throws here, and setProduct catches it.
        _jsonProducts = (JsonObject) _reader.parse(jsonText);
    }
}
