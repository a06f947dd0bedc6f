/*
 * Drives the in-app purchase manager end to end, with a billing store bound to the test host and a
 * local backend that lists two products. Init and purchase outcomes are recorded as strings in a
 * shared event list by the two listeners, and tests wait on that list or compare it. In a test,
 * the manager is inited with a public key, payment is arranged in the store, and the buy flow is
 * launched from the game activity and answered by the store. The test then checks the events, what
 * the store still owns, and the non-consumables the manager keeps across rebuilds of the activity.
 */
package com.beltabex.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.beltabex.SdkMain;
import com.beltabex.common.AsyncTaskListener;
import com.quavotia.papermatesfull.stubs.BackendServer;
import com.quavotia.papermatesfull.stubs.BillingStore;
import com.quavotia.papermatesfull.stubs.GameActivity;
import com.quavotia.papermatesfull.stubs.Host;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {
    /**
     * Synchronized because the test thread polls this list while listener callbacks add to it.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private BillingStore mStore;
    private BackendServer mBackend;
    private ActivityController<GameActivity> mGame;

    /**
     * Each outcome becomes one string: the product id for success, refused validation and
     * cancellation, and the error text for a failure. Assertions can then check both the order and
     * the content of outcomes.
     */
    private final PurchaseListener mPurchaseListener = new PurchaseListener() {
        public void onPurchaseSucceeded(Product product, Purchase purchase) { mEvents.add("succeeded " + product.getProductId()); }
        public void onPurchaseValidationFailed(Product product) { mEvents.add("invalid " + product.getProductId()); }
        public void onPurchaseFailed(Product product, String errorMessage) { mEvents.add("failed " + errorMessage); }
        public void onPurchaseCancelled(Product product) { mEvents.add("cancelled " + product.getProductId()); }
    };

    /**
     * Init becomes either 'inited' or 'init failed', and the failure message is dropped.
     */
    private final AsyncTaskListener mInitListener = new AsyncTaskListener() {
        public void onTaskSucceeded() { mEvents.add("inited"); }
        public void onTaskFailed(String message) { mEvents.add("init failed"); }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mStore = new BillingStore(app);
        // Prices are given in micro-units: 990000 gives 0.99 USD and 3000000000 gives 3000 JPY.
        // The second value is above the int range and so needs a long literal.
        mStore.addSku("coins", "Coins", 990000, "USD");
        mStore.addSku("level_pack", "Level pack", 3000000000L, "JPY");
        // The store is bound before the activity is built in the last step of setUp.
        Host.bindStore(mStore);

        mBackend = new BackendServer(Files.createTempDirectory("content").toFile(), mStore.getPublicKey());
        // In the backend list, coins is consumable with content amount 100, and level_pack is not
        // consumable and has no content.
        mBackend.setProducts(new JSONArray()
                .put(new JSONObject().put("id", "coins").put("consumable", true).put("title", "Coins")
                        .put("content", new JSONObject().put("amount", 100)))
                .put(new JSONObject().put("id", "level_pack").put("consumable", false).put("title", "Level pack")));
        // The backend must be started and its URL set before the activity is built, because the
        // SDK takes the main URL at start.
        GameActivity.setBackendUrl(mBackend.start());
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private InAppManager manager() {
        return SdkMain.getInAppManager();
    }

    /**
     * Returns once the given event string is in the list.
     */
    private void await(final String event) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return mEvents.contains(event); }
        });
    }

    /**
     * Waits for either init outcome, so a failed init also returns instead of leaving the test
     * waiting.
     */
    private void init(String publicKey) throws Exception {
        manager().init(publicKey, mPurchaseListener, mInitListener);
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return mEvents.contains("inited") || mEvents.contains("init failed"); }
        });
    }

    /**
     * Finds a product by id among those the manager holds. A missing id fails the test with
     * AssertionError.
     */
    private Product product(String id) {
        for (Product product : manager().getProducts()) {
            if (product.getProductId().equals(id)) {
                return product;
            }
        }
        throw new AssertionError("No product " + id);
    }

    // The game buys, the buyer answers in the store's buy flow
    private void buy(String id) throws Exception {
        // The store then runs the buy flow, which must appear in the SDK's InAppActivity.
        manager().launchPurchaseFlow(product(id), "payload");
        assertTrue(Host.runBuyFlow(mGame.get(), mStore) instanceof InAppActivity);
    }

    /**
     * Sorted so that comparisons do not depend on the order in which the manager returns products.
     */
    private static List<String> ids(Product[] products) {
        List<String> ids = new ArrayList<String>();
        for (Product product : products) {
            ids.add(product.getProductId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void initListsTheBackendsProductsWithTheStoresPrices() throws Exception {
        // Init uses the key that matches the store's signatures.
        init(mStore.getPublicKey());

        // Exactly one event means init succeeded and no purchase callback fired.
        assertEquals(Collections.singletonList("inited"), mEvents);
        assertTrue(manager().isInited());
        Product coins = product("coins");
        // 0.99 is 990000 micro-units divided by one million.
        assertEquals(0.99f, coins.getPrice(), 0.001f);
        assertEquals("USD", coins.getCurrency());
        // Content values come back as strings, so the backend's number 100 reads as '100'.
        assertEquals("100", coins.getContent().get("amount"));
        assertTrue(coins.isConsumable());
        assertEquals(3000f, product("level_pack").getPrice(), 0.001f);
        // Both queries must call back before they return, because the list is checked right after
        // them without waiting. With nothing bought, each query gives both products, sorted.
        final List<String> queried = new ArrayList<String>();
        QueryProductsListener listener = new QueryProductsListener() {
            public void onRequestFailed(String message) { }
            public void onRequestSucceeded(Product[] products) { queried.addAll(ids(products)); }
        };
        manager().queryProducts(listener);
        manager().queryAvailableProducts(listener);
        assertEquals(java.util.Arrays.asList("coins", "level_pack", "coins", "level_pack"), queried);
    }

    @Test
    public void paidNonConsumableIsValidatedAndKeptWhenTheGameStartsAgain() throws Exception {
        init(mStore.getPublicKey());
        // Without this call the store does not pay, and the flow ends in cancellation, as the
        // unpaid test shows.
        mStore.payForNextPurchase();

        buy("level_pack");

        assertTrue(mEvents.contains("succeeded level_pack"));
        // A validated non-consumable is listed as purchased and stays owned in the store, because
        // it is not consumed.
        assertEquals(Collections.singletonList("level_pack"), ids(manager().getPurchasedNonConsumables()));
        assertTrue(mStore.owns("level_pack"));

        // The activity is destroyed and built again, as when the game restarts. The purchased list
        // must be there even before init runs again.
        mGame.pause().stop().destroy();
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
        mEvents.clear();
        assertEquals(Collections.singletonList("level_pack"), ids(manager().getPurchasedNonConsumables()));
        init(mStore.getPublicKey());
        // Available products leave out owned non-consumables, so only coins remains.
        final List<String> available = new ArrayList<String>();
        manager().queryAvailableProducts(new QueryProductsListener() {
            public void onRequestFailed(String message) { }
            public void onRequestSucceeded(Product[] products) { available.addAll(ids(products)); }
        });
        assertEquals(Collections.singletonList("coins"), available);
    }

    @Test
    public void paidConsumableIsConsumedInTheStore() throws Exception {
        init(mStore.getPublicKey());
        mStore.payForNextPurchase();

        buy("coins");

        // After 'inited', the only event is the success, and no purchase may still be in progress.
        assertEquals(Collections.singletonList("succeeded coins"), mEvents.subList(1, mEvents.size()));
        assertFalse(manager().isPurchaseInProgress());
        // Consuming is only awaited after the success callback, so the test polls until the store
        // no longer owns coins. A consumable never enters the purchased list.
        Host.await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return !mStore.owns("coins"); }
        });
        assertEquals(0, manager().getPurchasedNonConsumables().length);
    }

    @Test
    public void unpaidOrAbandonedPurchaseIsCancelled() throws Exception {
        init(mStore.getPublicKey());

        // The store is not paid, so the flow ends in cancellation and nothing becomes owned.
        buy("level_pack");
        assertEquals("cancelled level_pack", mEvents.get(1));
        assertFalse(mStore.owns("level_pack"));

        manager().launchPurchaseFlow(product("coins"), "payload");
        // Builds the InAppActivity the manager started and destroys it at once with no store
        // answer, as when the buyer leaves. This must also report a cancellation and end the
        // purchase in progress.
        Robolectric.buildActivity(InAppActivity.class, shadowOf(mGame.get()).getNextStartedActivity()).setup().destroy();
        assertEquals("cancelled coins", mEvents.get(2));
        assertFalse(manager().isPurchaseInProgress());
    }

    @Test
    public void purchaseThatTheBackendRefusesFailsValidation() throws Exception {
        init(mStore.getPublicKey());
        // After init, the backend's list drops level_pack, so validation of its purchase is
        // refused even though the store was paid.
        mBackend.setProducts(new JSONArray().put(new JSONObject().put("id", "coins").put("consumable", true)));
        mStore.payForNextPurchase();

        buy("level_pack");

        assertEquals("invalid level_pack", mEvents.get(1));
        assertEquals(0, manager().getPurchasedNonConsumables().length);
    }

    @Test
    public void purchaseThatTheKeyDoesNotVerifyIsRefused() throws Exception {
        // Init uses the public key of a newly made store instead of mStore's, and the purchase
        // must then fail with a signature verification message.
        init(new BillingStore(RuntimeEnvironment.getApplication()).getPublicKey());
        mStore.payForNextPurchase();

        buy("level_pack");

        assertTrue(mEvents.get(1), mEvents.get(1).startsWith("failed Signature verification failed"));
        assertEquals(0, manager().getPurchasedNonConsumables().length);
    }

    @Test
    public void purchaseBeforeInitOrInitWithoutBackendFails() throws Exception {
        // With the backend down, init must fail. A purchase launched before init reports 'IAP not
        // inited', even with a null product.
        mBackend.stop();
        manager().launchPurchaseFlow(null, "payload");
        manager().init(mStore.getPublicKey(), mPurchaseListener, mInitListener);
        // A purchase launched while init is still under way adds no event, because the expected
        // list below holds only two.
        manager().launchPurchaseFlow(null, "payload");
        await("init failed");

        assertEquals(java.util.Arrays.asList("failed IAP not inited", "init failed"), mEvents);
        assertFalse(manager().isInited());
        // The server is started again before tearDown stops it.
        mBackend.start();
    }
}
