/*
 * Drives the push agent with a push service object from the test host and a local backend that
 * records each token's channels. Init registers with the push service. The answer is handled by
 * the app's own service, which Host.runStartedServices runs, and the token is then sent to the
 * backend. Init, subscribe and unsubscribe outcomes become strings in a shared event list. Tests
 * cover failure without a push service, moving channels to a refreshed token, and turning a pushed
 * message into a notification that opens the game again.
 */
package com.beltabex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beltabex.SdkMain;
import com.beltabex.common.AsyncTaskListener;
import com.quavotia.papermatesfull.stubs.BackendServer;
import com.quavotia.papermatesfull.stubs.BillingStore;
import com.quavotia.papermatesfull.stubs.GameActivity;
import com.quavotia.papermatesfull.stubs.Host;
import com.quavotia.papermatesfull.stubs.PushService;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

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
public class PushAgentTest {
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
    private final Application mApp = RuntimeEnvironment.getApplication();
    private BackendServer mBackend;
    private ActivityController<GameActivity> mGame;

    private final AsyncTaskListener mInitListener = new AsyncTaskListener() {
        public void onTaskSucceeded() { mEvents.add("inited"); }
        // The failure message is kept in the event so that tests can check the reason.
        public void onTaskFailed(String message) { mEvents.add("init failed " + message); }
    };

    private final SubscribeUnsubscribeListener mChannelListener = new SubscribeUnsubscribeListener() {
        public void onOperationSucceeded(String channel) { mEvents.add("done " + channel); }
        public void onOperationFailed(String channel, String errorMessage) { mEvents.add("failed " + channel + ": " + errorMessage); }
    };

    @Before
    public void setUp() throws Exception {
        mBackend = new BackendServer(Files.createTempDirectory("content").toFile(), new BillingStore(mApp).getPublicKey());
        GameActivity.setBackendUrl(mBackend.start());
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * The cast fails the test if the SDK started some other agent class.
     */
    private PushAgentImpl agent() {
        return (PushAgentImpl) SdkMain.getPushAgent();
    }

    private void await(final String event) throws Exception {
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return mEvents.contains(event); }
        });
    }

    // The push service answers the app's registration, the app's service handles the answer
    private String answerRegistration(PushService push) throws Exception {
        // register returns the token that the push service hands out, and running the started
        // services lets the app handle the answer.
        String token = push.register();
        Host.runStartedServices();
        return token;
    }

    @Test
    public void initRegistersAndSendsTheTokenOnce() throws Exception {
        // The push service object is created before init. Without it, init fails at once, as the
        // next test shows.
        PushService push = new PushService(mApp);
        agent().init("sender", mInitListener);
        String token = answerRegistration(push);
        await("inited");

        assertEquals(token, agent().getPushToken());
        // The backend knows the token, with no channels yet.
        assertEquals(Collections.emptySet(), mBackend.getChannels(token));

        // On the second start the token is already kept. Init succeeds at once, starts no
        // registration service and keeps the same token.
        mGame.pause().stop().destroy();
        mGame = Robolectric.buildActivity(GameActivity.class).setup();
        mEvents.clear();
        agent().init("sender", mInitListener);
        assertEquals(Collections.singletonList("inited"), mEvents);
        assertNull(shadowOf(mApp).getNextStartedService());
        assertEquals(token, agent().getPushToken());
    }

    @Test
    public void initFailsWithoutThePushServiceOrWhenTheBackendRefusesTheToken() throws Exception {
        // There is no push service yet, so init fails at once with the missing-package message.
        agent().init("sender", mInitListener);
        assertEquals("init failed Device does not have package com.google.android.gsf", mEvents.get(0));

        PushService push = new PushService(mApp);
        agent().init("sender", mInitListener);
        // The backend is stopped after init but before the answer is handled, so sending the token
        // fails. The token is then empty both in the agent and in GcmRegistrar.
        mBackend.stop();
        answerRegistration(push);
        assertTrue(mEvents.get(1), mEvents.get(1).startsWith("init failed"));
        assertEquals("", agent().getPushToken());
        assertEquals("", GcmRegistrar.getRegistrationId(mApp));
        mBackend.start();
    }

    @Test
    public void subscribeAndUnsubscribeChannels() throws Exception {
        PushService push = new PushService(mApp);
        // There is no token before init, nor after init until the registration answer is handled.
        // All three calls therefore fail at once with 'Token not found'.
        agent().subscribe("news", mChannelListener);
        agent().unsubscribe("news", mChannelListener);
        agent().init("sender", mInitListener);
        agent().subscribe("news", mChannelListener);
        assertEquals(Collections.nCopies(3, "failed news: Token not found"), mEvents);

        String token = answerRegistration(push);
        agent().subscribe("news", mChannelListener);
        agent().subscribe("sales", mChannelListener);
        // The two subscriptions may finish in either order, so the test waits for each.
        await("done news");
        await("done sales");
        assertEquals(new HashSet<String>(Arrays.asList("news", "sales")), mBackend.getChannels(token));

        agent().unsubscribe("news", mChannelListener);
        // Waits for a 'done news' that comes after 'done sales', which can only be the
        // unsubscribe's answer.
        Host.await(new Callable<Boolean>() {
            public Boolean call() { return mEvents.lastIndexOf("done news") > mEvents.indexOf("done sales"); }
        });
        // Both the backend and the agent's own channel set drop news.
        assertEquals(Collections.singleton("sales"), mBackend.getChannels(token));
        assertEquals(Collections.singleton("sales"), agent().getChannels());
    }

    @Test
    public void newTokenTakesOverTheKeptChannels() throws Exception {
        PushService push = new PushService(mApp);
        agent().init("sender", mInitListener);
        String firstToken = answerRegistration(push);
        // The token returned here becomes the current one. Once it is handled, the backend no
        // longer knows the first token and holds an empty channel set for this one.
        String oldToken = push.refreshToken();
        Host.runStartedServices();
        assertNull(mBackend.getChannels(firstToken));
        assertEquals(Collections.emptySet(), mBackend.getChannels(oldToken));

        agent().subscribe("news", mChannelListener);
        agent().subscribe("sales", mChannelListener);
        await("done sales");
        await("done news");

        // Refreshing again must move the kept channels to the new token and leave the previous
        // token with none.
        String newToken = push.refreshToken();
        Host.runStartedServices();

        assertEquals(newToken, agent().getPushToken());
        assertEquals(Collections.emptySet(), mBackend.getChannels(oldToken));
        assertEquals(new HashSet<String>(Arrays.asList("news", "sales")), mBackend.getChannels(newToken));
    }

    @Test
    public void pushedMessageIsShownAndOpensTheGame() throws Exception {
        // The extras give a title, a text, an icon name and a sound file. The icon name must
        // resolve to a drawable, and the sound to a resource URI in the app's package.
        Bundle extras = new Bundle();
        extras.putString("title", "Paper Mates");
        extras.putString("message", "A new level is out");
        extras.putString("icon", "ic_android");
        extras.putString("sound", "ding.mp3");
        // Sent to this app's package. The app's service posts the notification under
        // GcmIntentService.NOTIFICATION_ID.
        new PushService(mApp).sendMessage(mApp.getPackageName(), extras);
        Host.runStartedServices();

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Paper Mates", shadowOf(notification).getContentTitle());
        assertEquals("A new level is out", shadowOf(notification).getContentText());
        assertEquals(com.beltabex.localnotifications.R.drawable.ic_android, notification.icon);
        assertTrue(notification.sound.toString().startsWith("android.resource://com.quavotia.papermatesfull/"));

        // The notification's intent carries the message as JSON under PUSH_NOTIFICATION_KEY. When
        // the game is built again with that intent and init is called without a listener, the
        // start must count as coming from a push and return the same JSON.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        String json = open.getStringExtra(PushAgentImpl.PUSH_NOTIFICATION_KEY);
        assertEquals("A new level is out", new JSONObject(json).getString("message"));
        mGame.pause().stop().destroy();
        mGame = Robolectric.buildActivity(GameActivity.class, open).setup();
        agent().init("sender");
        assertTrue(agent().wasStartedByPush());
        assertEquals(json, agent().getPushNotificationMessage());
    }
}
