/*
 * Runs the app's activities under Robolectric as a stack. launch starts the function screen, and
 * sync, which every action calls, turns started intents into new or resumed activities and pops
 * the ones that finished. tap and openEntry fail the test on a disabled view before clicking it.
 * connect and connectVerified walk the connect flow. close destroys every activity and resets the
 * static fields the app keeps, which would otherwise carry into the next test.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordatia.blemodel.activity.FunctionSettingsActivity;
import com.lordatia.blemodel.activity.RealActivity;
import com.lordatia.blemodel.activity.WorkActivity;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.sp.SPSettingsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

/**
 * Test helper: runs the app's screens as Android's activity stack would, opening what a screen
 * starts, closing what finishes and resuming the screen below.
 */
public class Screens {
    /**
     * The top of the stack is the head of the deque: push adds there and peek reads it.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    public static void idleFor(long millis) {
        // Moves the main looper's clock ahead and runs every task that falls due, such as timeouts
        // and repeated reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public Activity launch() {
        mStack.push(Robolectric.buildActivity(FunctionSettingsActivity.class).setup());
        sync();
        return top();
    }

    public Activity top() {
        return mStack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T find(int id) {
        return (T) top().findViewById(id);
    }

    public void tap(int id) {
        View view = find(id);
        // performClick would still run the click listener on a disabled view, so this check stops
        // a test from pressing what a user could not.
        assertTrue("enabled: " + view, view.isEnabled());
        view.performClick();
        sync();
    }

    /** Puts the device in range, starts the app with the device's password saved, and connects. */
    public void connectVerified(DeviceStandIn device) {
        device.putInRange();
        // Saved zero-padded to four digits before launch, so 12 becomes "0012" and the handshake
        // finds it.
        SPSettingsUtils.savePsw(String.format("%04d", device.password));
        launch();
        connect();
    }

    /** Taps an entry of the function screen: 0 settings, 1 data, 2 firmware, 3 Bluetooth. */
    public void openEntry(int position) {
        RecyclerView list = find(R.id.recyclerview);
        // getChildAt counts only laid-out children, so position is counted among the entries on
        // screen.
        View entry = list.getChildAt(position);
        assertTrue("enabled: " + entry, entry.isEnabled());
        entry.performClick();
        sync();
    }

    /** Lets background threads work until the condition holds, for at most ten seconds. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeping lets background threads progress in real time, and each sync delivers what they
        // posted to the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            sync();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** From the function screen: Connect, pick the first device found, then the handshake. */
    public void connect() {
        tap(R.id.disconnectBtn);
        ListView list = find(R.id.lvDevice);
        // Picks row 0, the first device found.
        list.performItemClick(null, 0, 0);
        sync();
        // Gives the handshake 1.5 seconds of main-looper time to finish.
        idleFor(1500);
        sync();
    }

    /** Opens what the screens started and closes what finished. */
    public void sync() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without an explicit component are skipped.
            if (intent.getComponent() == null) {
                continue;
            }
            ActivityController<? extends Activity> open = null;
            for (ActivityController<? extends Activity> c : mStack) {
                // The deque iterates from top to bottom, so when a class is open more than once,
                // the lowest instance is chosen.
                if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    open = c;
                }
            }
            if (open != null) {
                // Behaves like a clear-top start: every activity above the match is destroyed, and
                // the match receives the intent and resumes.
                while (mStack.peek() != open) {
                    mStack.pop().pause().stop().destroy();
                }
                open.newIntent(intent).restart().resume();
            } else {
                // The order follows Android: the old top pauses, the new activity is created and
                // resumed, then the old top stops.
                ActivityController<? extends Activity> below = mStack.peek().pause();
                mStack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
                below.stop();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Finished activities are popped from the top down, and each one uncovered is restarted
        // and resumed.
        while (!mStack.isEmpty() && top().isFinishing()) {
            mStack.pop().pause().stop().destroy();
            if (!mStack.isEmpty()) {
                mStack.peek().restart().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component naming no loadable class aborts the test.
            throw new IllegalStateException(e);
        }
    }

    /** Closes every screen and clears what the app keeps across screens. */
    public void close() {
        while (!mStack.isEmpty()) {
            mStack.pop().pause().stop().destroy();
        }
        // Static fields survive from one test to the next, so each is put back to its state at a
        // fresh start.
        BluetoothLeManager.deInit();
        BluetoothLeManager.sPswVerifySucces = false;
        BluetoothLeManager.sDevicePsw = "";
        JNIMediaManager.sDeviceVersion = "";
        BaseApplication.sModifyPswDone = false;
        WorkActivity.mCategoryLoadComplete = false;
        WorkActivity.mParamLoadComplete = false;
        RealActivity.mGetRealDataComplete = false;
    }
}
