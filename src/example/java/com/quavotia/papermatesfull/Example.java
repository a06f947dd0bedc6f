package com.quavotia.papermatesfull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.beltabex.SdkMain;
import com.beltabex.common.AsyncTaskListener;
import com.beltabex.inapp.Product;
import com.beltabex.inapp.Purchase;
import com.beltabex.inapp.PurchaseListener;
import com.beltabex.localnotifications.LocalNotificationService;
import com.beltabex.push.SubscribeUnsubscribeListener;
import com.beltabex.rcontent.Content;
import com.beltabex.rcontent.FileDownloadFinishedListener;
import com.beltabex.rcontent.ListDownloadFinishedListener;
import com.quavotia.papermatesfull.stubs.BackendServer;
import com.quavotia.papermatesfull.stubs.BillingStore;
import com.quavotia.papermatesfull.stubs.GameActivity;
import com.quavotia.papermatesfull.stubs.Host;
import com.quavotia.papermatesfull.stubs.PrintSystem;
import com.quavotia.papermatesfull.stubs.PushService;
import com.quavotia.print_image.PrintActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The game's part, run under Robolectric: starts the stand-ins, starts the game, and calls each job
 * once, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Callbacks can arrive on threads other than the test's, so the list is synchronized. Its size
     * is the only thing await looks at.
     */
    private final List<String> mDone = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Every line counts toward await, including the "backend at" line and the lines printed in
     * loops.
     */
    private void print(String line) {
        System.out.println("example: " + line);
        mDone.add(line);
    }

    /**
     * Hands Host.await a condition that turns true once at least count lines have been printed.
     * Later counts are relative to mDone.size() at the moment of the call.
     */
    private void await(final int count) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return mDone.size() >= count; }
        });
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BillingStore store = new BillingStore(app);
        store.addSku("coins", "Coins", 990000, "USD");
        store.addSku("level_pack", "Level pack", 1990000, "USD");
        Host.bindStore(store);
        PushService push = new PushService(app);
        // The temporary folder becomes the backend's content. level1.json is the file that
        // downloadFileByTitle fetches later.
        File content = Files.createTempDirectory("content").toFile();
        Files.write(new File(content, "level1.json").toPath(), "{\"level\": 1}".getBytes("UTF-8"));
        Files.write(new File(content, "background.png").toPath(), new byte[2048]);
        // The backend gets the same public key that the in-app manager is initialised with below.
        BackendServer backend = new BackendServer(content, store.getPublicKey());
        // The ids match the skus added to the store. BackendHelper.createProducts drops any
        // product info the store has no details for, so an id missing from the store would never
        // become a product.
        backend.setProducts(new JSONArray()
                .put(new JSONObject().put("id", "coins").put("consumable", true).put("title", "Coins"))
                .put(new JSONObject().put("id", "level_pack").put("consumable", false).put("title", "Level pack")));
        print("backend at " + backend.start());

        // Must be set before the activity is built, because the activity is what the SDK is
        // started from.
        GameActivity.setBackendUrl(backend.getUrl());
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // In-app purchases: the buyer does not pay
        SdkMain.getInAppManager().init(store.getPublicKey(), new PurchaseListener() {
            // Exactly one of these four lines is printed for the purchase that launchPurchaseFlow
            // starts.
            public void onPurchaseSucceeded(Product product, Purchase purchase) { print("purchased " + product.getProductId()); }
            public void onPurchaseValidationFailed(Product product) { print("invalid purchase " + product.getProductId()); }
            public void onPurchaseFailed(Product product, String errorMessage) { print("purchase failed: " + errorMessage); }
            public void onPurchaseCancelled(Product product) { print("purchase cancelled " + product.getProductId()); }
        }, new AsyncTaskListener() {
            public void onTaskSucceeded() { print("in-app purchases ready"); }
            public void onTaskFailed(String message) { print("in-app purchases failed: " + message); }
        });
        // Two lines: "backend at" plus the ready-or-failed line from the init listener.
        await(2);
        for (Product product : SdkMain.getInAppManager().getProducts()) {
            print("product " + product.getProductId() + " at " + product.getLocalPrice());
        }
        // Index 1 takes the second product, so at least two products must have been built from the
        // backend list and the store skus.
        SdkMain.getInAppManager().launchPurchaseFlow(SdkMain.getInAppManager().getProducts()[1], "example");
        Host.runBuyFlow(game, store);

        // Remote content
        SdkMain.getContentManager().refreshContentList(new ListDownloadFinishedListener() {
            public void onDownloadSucceeded(Content[] list) { print("content list of " + list.length); }
            public void onDownloadFailed(String errorMessage) { print("content list failed: " + errorMessage); }
        });
        // mDone.size() is read when the call is made, so this waits for exactly one more line, the
        // content list result. For example, at a size of 6 it waits for 7.
        await(mDone.size() + 1);
        SdkMain.getContentManager().downloadFileByTitle("level1.json", new FileDownloadFinishedListener() {
            // Progress prints nothing, so only success or failure advances the count.
            public void onDownloadProgress(String title, float percent) { }
            public void onDownloadSucceeded(String title, File file) { print("downloaded " + title + " to " + file); }
            public void onDownloadFailed(String title, String errorMessage) { print("download failed: " + errorMessage); }
        });
        await(mDone.size() + 1);

        // Push notifications
        SdkMain.getPushAgent().init("example-sender", new AsyncTaskListener() {
            public void onTaskSucceeded() { print("push token " + SdkMain.getPushAgent().getPushToken()); }
            public void onTaskFailed(String message) { print("push failed: " + message); }
        });
        push.register();
        Host.runStartedServices();
        SdkMain.getPushAgent().subscribe("news", new SubscribeUnsubscribeListener() {
            public void onOperationSucceeded(String channel) { print("subscribed to " + channel); }
            public void onOperationFailed(String channel, String errorMessage) { print("subscribe failed: " + errorMessage); }
        });
        await(mDone.size() + 1);
        Bundle message = new Bundle();
        message.putString("title", "Paper Mates");
        message.putString("message", "A new level is out");
        // Sent to the app's own package. The services are run again so the message is handled and
        // a notification is posted before it is read back.
        push.sendMessage(app.getPackageName(), message);
        Host.runStartedServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted through the manager; each one adds a line.
        for (Notification shown : Shadows.shadowOf(notifications).getAllNotifications()) {
            print("notification: " + Shadows.shadowOf(shown).getContentText());
        }

        // Local notifications
        LocalNotificationService local = new LocalNotificationService(game);
        local.setTitle("Paper Mates");
        local.setMessage("Your paper is ready");
        print("local notification " + local.create());
        local.setMessage("Come back tomorrow");
        // 86400000 ms is 24 × 60 × 60 × 1000, so this one is set one day ahead. The first create
        // had no time set.
        local.setTime(System.currentTimeMillis() + 86400000L);
        print("scheduled notification " + local.create());

        // Printing
        File image = File.createTempFile("drawing", ".png");
        // An empty image file is enough for the print path.
        Files.write(image.toPath(), new byte[0]);
        PrintActivity.print(game, "My drawing", image.getPath());
        // Robolectric records started activities instead of launching them. The recorded intent is
        // taken and PrintActivity is built and set up from it by hand.
        Robolectric.buildActivity(PrintActivity.class, Shadows.shadowOf(game).getNextStartedActivity()).setup();
        // Reads the last print job. The second part reports whether the image file no longer
        // exists after printing.
        print("printed " + PrintSystem.getJobs().get(PrintSystem.getJobs().size() - 1).getName()
                + ", image deleted: " + !image.exists());

        backend.stop();
    }
}
