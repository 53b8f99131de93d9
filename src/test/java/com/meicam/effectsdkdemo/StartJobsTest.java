/*
 * Checks the start-up calls through UniHost: initSdk's licence handling and forced
 * reinitialisation, createTimeline's size normalisation, destroyTimeline, and the touch events
 * fired by the component's host view. The module keeps the current timeline, and the component
 * keeps one shared live window, in static state. The tests read these through
 * VeltatixEffectModule.getTimeline and VeltatixEffectComponent.getSharedLiveWindow, and ask the
 * streaming context which timeline a window shows. The touch tests read the last event the
 * component emitted, which UniHost logs as "event <name> <json>".
 */
package com.meicam.effectsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start's jobs: initSdk, createTimeline / destroyTimeline and the component's live window and touches. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    private static JSONObject options(String json) {
        return JSON.parseObject(json);
    }

    /**
     * Asks the current streaming context which timeline the window shows; null means nothing is
     * connected to it.
     */
    private static NvsTimeline shownIn(NvsLiveWindow liveWindow) {
        return NvsStreamingContext.getInstance().getTimelineConnectedTo(liveWindow);
    }

    /**
     * Asserts that the newest log line is an event of this name, then parses the JSON after the
     * first " {" boundary and returns its detail object.
     */
    private static JSONObject lastEvent(UniHost host, String name) {
        String line = host.log.get(host.log.size() - 1);
        assertEquals("event " + name, line.substring(0, line.indexOf(" {")));
        return JSON.parseObject(line.substring(line.indexOf(" {") + 1)).getJSONObject("detail");
    }

    @Test
    public void initSdkAnswersWithoutLicenceThenAlreadyInitializedUntilForced() throws Exception {
        UniHost host = new UniHost(null);
        JSONObject first = host.call("initSdk", new JSONObject());
        assertEquals(0, first.getIntValue("code"));
        // Licence verification fails in this runtime, yet the call answers code 0, reports
        // licenseVerified false and gives the default path it tried.
        assertEquals("License verify failed, continue without license", first.getString("msg"));
        assertFalse(first.getBooleanValue("licenseVerified"));
        assertEquals("assets:/meishesdk.lic", first.getString("licensePath"));

        // A repeat call with the same licence path does nothing more and says so.
        assertEquals("Already initialized", host.call("initSdk", new JSONObject()).getString("msg"));
        // An empty path keeps the default, so nothing changed.
        assertEquals("Already initialized", host.call("initSdk", options("{\"licensePath\": \"\"}")).getString("msg"));

        // A timeline is made before the forced reinit so the test can see that it gets dropped.
        host.call("createTimeline", new JSONObject());
        NvsStreamingContext before = NvsStreamingContext.getInstance();
        JSONObject forced = host.call("initSdk", options("{\"forceReinit\": true}"));
        assertEquals("License verify failed, continue without license", forced.getString("msg"));
        assertFalse(forced.getBooleanValue("licenseVerified"));
        // forceReinit replaces the streaming context and clears the module's timeline, so nothing
        // keeps pointing into the closed context.
        assertNotSame(before, NvsStreamingContext.getInstance());
        assertNull(VeltatixEffectModule.getTimeline());
    }

    @Test
    public void initSdkResolvesTheLicencePathAndInitialisesAgainForAnother() throws Exception {
        UniHost host = new UniHost(null);
        String documents = new File(host.activity.getFilesDir(), "documents").getAbsolutePath();
        String[][] cases = {
                {"_doc/a%20b.lic", documents + "/a b.lic"},
                {"_www/lic/c.lic", "assets:/apps/__UNI__VELTATIX/www/lic/c.lic"},
                {"file:///sdcard/d.lic", "/sdcard/d.lic"},
                {"assets:/e.lic", "assets:/e.lic"},
        };
        // Every case names a different path, so each call initialises again rather than answering
        // Already initialized.
        for (String[] pathAndResolved : cases) {
            JSONObject options = new JSONObject();
            options.put("licensePath", pathAndResolved[0]);
            JSONObject reply = host.call("initSdk", options);
            assertEquals("License verify failed, continue without license", reply.getString("msg"));
            assertEquals(pathAndResolved[1], reply.getString("licensePath"));
        }
    }

    @Test
    public void createTimelineNormalisesItsSizeAndShowsInTheHostViewUntilDestroyed() throws Exception {
        UniHost host = new UniHost(null);
        // Without initSdk there is no streaming context to build a timeline in, so the call
        // answers -1.
        JSONObject refused = host.call("createTimeline", new JSONObject());
        assertEquals(-1, refused.getIntValue("code"));
        assertEquals("Context not initialized", refused.getString("msg"));

        host.call("initSdk", new JSONObject());
        // fps 0 would be refused by the engine: the default 25 takes its place.
        assertEquals(0, host.call("createTimeline", options("{\"width\": 1279, \"height\": 721, \"fps\": 0}")).getIntValue("code"));
        NvsTimeline timeline = VeltatixEffectModule.getTimeline();
        // Both sides are rounded down: 1279 becomes 1276 and 721 becomes 720.
        assertEquals(1276, timeline.getVideoRes().imageWidth);
        assertEquals(720, timeline.getVideoRes().imageHeight);
        // The host's component made this window and put it as its host view's first child; the new
        // timeline is connected to it straight away.
        NvsLiveWindow liveWindow = VeltatixEffectComponent.getSharedLiveWindow();
        assertSame(liveWindow, ((FrameLayout) host.component.getHostView()).getChildAt(0));
        assertSame(timeline, shownIn(liveWindow));

        // A negative width falls back to the default 1080x1920 size, and the replacing timeline
        // takes over the same window.
        host.call("createTimeline", options("{\"width\": -5}"));
        assertEquals(1080, VeltatixEffectModule.getTimeline().getVideoRes().imageWidth);
        assertEquals(1920, VeltatixEffectModule.getTimeline().getVideoRes().imageHeight);
        assertSame(VeltatixEffectModule.getTimeline(), shownIn(liveWindow));

        // Destroying the timeline clears both the module's reference and the window's connection.
        assertEquals("Timeline destroyed", host.call("destroyTimeline", new JSONObject()).getString("msg"));
        assertNull(VeltatixEffectModule.getTimeline());
        assertNull(shownIn(liveWindow));
    }

    @Test
    public void aTimelineCreatedWithoutAViewIsConnectedWhenTheNextViewIsMade() throws Exception {
        UniHost host = new UniHost(null);
        host.call("initSdk", new JSONObject());
        // This window belongs to the host's own component; once that component is destroyed, the
        // timeline made next has no window to connect to.
        NvsLiveWindow closedWindow = VeltatixEffectComponent.getSharedLiveWindow();
        host.component.destroy();
        host.call("createTimeline", new JSONObject());
        assertNull(shownIn(closedWindow));

        // A component built afterwards makes a fresh window and connects the timeline that is
        // already waiting.
        VeltatixEffectComponent reopened = new VeltatixEffectComponent(
                new UniSDKInstance(host.activity, UniHost.BUNDLE_URL), new AbsVContainer(), new AbsComponentData());
        NvsLiveWindow liveWindow = (NvsLiveWindow) reopened.getHostView().getChildAt(0);
        assertSame(VeltatixEffectModule.getTimeline(), shownIn(liveWindow));
    }

    @Test
    public void destroyingAnOlderComponentLeavesTheNewerOnesWindowShown() throws Exception {
        UniHost host = new UniHost(null);
        host.call("initSdk", new JSONObject());
        // A second component makes its own window, which becomes the shared one.
        VeltatixEffectComponent newer = new VeltatixEffectComponent(
                new UniSDKInstance(host.activity, UniHost.BUNDLE_URL), new AbsVContainer(), new AbsComponentData());
        NvsLiveWindow liveWindow = (NvsLiveWindow) newer.getHostView().getChildAt(0);
        // Destroying the older component must not clear the newer component's shared window or
        // stop it receiving the next timeline.
        host.component.destroy();
        assertSame(liveWindow, VeltatixEffectComponent.getSharedLiveWindow());
        host.call("createTimeline", new JSONObject());
        assertSame(VeltatixEffectModule.getTimeline(), shownIn(liveWindow));
    }

    @Test
    public void touchesOnTheHostViewFireStartMoveAndEndWithTheirDetail() throws Exception {
        UniHost host = new UniHost(null);
        // UniHost.touch dispatches a single-pointer event at (10, 20) and runs the looper so the
        // event is in the log before it is read.
        host.touch(MotionEvent.ACTION_DOWN, 10, 20);
        JSONObject start = lastEvent(host, "onPreviewTouchStart");
        // The detail carries the raw MotionEvent action plus two pointer lists: touches for every
        // pointer that is down, and changedTouches for the pointers this event concerns.
        assertEquals(MotionEvent.ACTION_DOWN, start.getIntValue("action"));
        assertEquals(20f, start.getJSONArray("touches").getJSONObject(0).getFloatValue("y"), 0f);
        assertEquals(10f, start.getJSONArray("changedTouches").getJSONObject(0).getFloatValue("x"), 0f);

        host.touch(MotionEvent.ACTION_MOVE, 15, 25);
        assertEquals(15f, lastEvent(host, "onPreviewTouchMove").getJSONArray("changedTouches").getJSONObject(0).getFloatValue("x"), 0f);
        host.touch(MotionEvent.ACTION_UP, 15, 25);
        assertEquals(MotionEvent.ACTION_UP, lastEvent(host, "onPreviewTouchEnd").getIntValue("action"));
    }

    @Test
    public void aSecondFingerStartsWithOnlyItselfChanged() throws Exception {
        UniHost host = new UniHost(null);
        host.touch(MotionEvent.ACTION_DOWN, 10, 20);
        // A two-pointer event built by hand: pointer 0 stays at (10, 20) and pointer 1 lands at
        // (40, 20).
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = 10 + 30 * i;
            coords[i].y = 20;
        }
        // ACTION_POINTER_DOWN with index 1 shifted into the action marks pointer 1 as the finger
        // going down.
        MotionEvent secondDown = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        host.component.getHostView().dispatchTouchEvent(secondDown);
        JSONObject detail = lastEvent(host, "onPreviewTouchStart");
        // touches lists both fingers, while changedTouches holds only the new one, identified by
        // its pointer id 1 at x 40.
        assertEquals(2, detail.getJSONArray("touches").size());
        assertEquals(1, detail.getJSONArray("changedTouches").size());
        assertEquals(1, detail.getJSONArray("changedTouches").getJSONObject(0).getIntValue("identifier"));
        assertEquals(40f, detail.getJSONArray("changedTouches").getJSONObject(0).getFloatValue("x"), 0f);
    }
}
