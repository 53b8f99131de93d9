/*
 * Drives pickMedia end to end under Robolectric. FakeMediaStore is registered under the "media"
 * authority and serves rows that setUp writes fresh for each test, backed by real files and shadow
 * retriever metadata. Each test calls pickMedia through UniHost, builds the picker activity from
 * the intent the host recorded, and taps views found by walking the view tree. It then hands the
 * finished activity back with host.returnResult and parses the JSON after " -> " on the last log
 * line. settle pumps the main looper while the screen's background loading and validation
 * complete.
 */
package com.meicam.effectsdkdemo.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meicam.effectsdkdemo.UniHost;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** pickMedia, the picker screen over MediaStore rows, and the result handed back to the callback. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {
    /**
     * The first entry alone is what an image-only request asks for; tests that need the grid to
     * load grant both.
     */
    private static final String[] READ_MEDIA = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
    private UniHost host;
    private File clip;
    private File broken;

    /** MediaStore as the device's provider serves it: only the asked columns, rows newest last. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static and shared by every test, so setUp clears it; each row is {type path segment,
         * _ID, DISPLAY_NAME, DATA, DATE_MODIFIED, WIDTH, HEIGHT}.
         */
        static final List<Object[]> ROWS = new ArrayList<>();
        /**
         * Whatever content Uri is opened, this one file is served read-only.
         */
        static File contentFile;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String type = uri.getPathSegments().get(1);
            // Selection and sortOrder are ignored: rows come back in list order, filtered only by
            // type.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if (!type.equals(row[0])) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: values[i] = row[1]; break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: values[i] = row[2]; break;
                        case MediaStore.MediaColumns.DATA: values[i] = row[3]; break;
                        case MediaStore.MediaColumns.DATE_MODIFIED: values[i] = row[4]; break;
                        case MediaStore.MediaColumns.WIDTH: values[i] = row[5]; break;
                        case MediaStore.MediaColumns.HEIGHT: values[i] = row[6]; break;
                        // Any column the picker asks for beyond these six gets 0.
                        default: values[i] = 0;
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(contentFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // No print stream is given; the tests read results from host.log instead.
        host = new UniHost(null);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        clip = write(new File(dir, "clip.mp4"), "clip");
        broken = write(new File(dir, "broken.mp4"), "not a video");
        // The image row has a null DATA path, so the picker has to copy it through its content
        // Uri; the "png bytes" content is checked in the copied file.
        FakeMediaStore.contentFile = write(new File(dir, "served.png"), "png bytes");
        // Only clip gets metadata; broken.mp4 has none, which is what makes validation refuse it.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        FakeMediaStore.ROWS.clear();
        // DATE_MODIFIED 200, 300 and 400 fix the newest-first order; video rows give 0x0 so their
        // size must come from the retriever.
        FakeMediaStore.ROWS.add(new Object[]{"video", 2L, "clip.mp4", clip.getPath(), 200L, 0, 0});
        FakeMediaStore.ROWS.add(new Object[]{"images", 1L, "a.png", null, 300L, 64, 48});
        FakeMediaStore.ROWS.add(new Object[]{"video", 4L, "broken.mp4", broken.getPath(), 400L, 0, 0});
        // The SDK is started before every pickMedia call the tests make.
        host.call("initSdk", new JSONObject());
    }

    @Test
    public void picksInPickOrderAndHandsTheResultToTheCallbackOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA);
        Activity screen = open("{\"maxCount\": 2}");
        // The tab labels carry counts: all 3, videos 2, images 1.
        assertEquals(3, texts(screen, "全部 3", "视频 2", "图片 1").size());
        // Newest first: broken (400), a.png (300), clip (200). Picks clip, then a.png; a third is refused.
        tapCell(screen, 2);
        tapCell(screen, 1);
        // Position 0 would be a third pick against maxCount 2, so it is refused with a toast and
        // not added.
        tapCell(screen, 0);
        assertEquals("最多选择 2 个", ShadowToast.getTextOfLatestToast());
        tap(screen, "下一步");
        settle(screen::isFinishing);
        // A second returnResult for the same screen must not fire the callback again, which the
        // count of "pickMedia -> " lines checks.
        host.returnResult(screen);
        host.returnResult(screen);

        assertEquals(1, host.log.stream().filter(line -> line.startsWith("pickMedia -> ")).count());
        JSONObject result = payload();
        assertEquals(0, result.getIntValue("code"));
        JSONArray files = result.getJSONArray("files");
        assertEquals(2, files.size());
        JSONObject video = files.getJSONObject(0);
        assertEquals(clip.getPath(), video.getString("path"));
        // Rotation 90 swaps the stored 1920x1080 into width 1080, height 1920; duration is the
        // metadata's 5000, and pickOrder 0 is the first tap.
        assertArrayEquals(new long[]{1080, 1920, 5000, 0}, new long[]{video.getLongValue("width"),
                video.getLongValue("height"), video.getLongValue("duration"), video.getLongValue("pickOrder")});
        JSONObject image = files.getJSONObject(1);
        assertEquals("content://media/external/images/media/1", image.getString("contentUri"));
        // The copy is named from _ID and DISPLAY_NAME, 1 and a.png, inside a veltatix_picker
        // folder.
        assertTrue(image.getString("path").endsWith("veltatix_picker/1_a.png"));
        assertEquals("png bytes", new String(Files.readAllBytes(new File(image.getString("path")).toPath()), StandardCharsets.UTF_8));
        assertEquals(1, image.getIntValue("pickOrder"));
    }

    @Test
    public void videosTheSdkCannotOpenAreRefusedOnlyWhenValidationIsAsked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA);
        // With videos only, the image tab shows 0 and is disabled, so clicking it leaves the grid
        // at the two videos.
        Activity screen = open("{\"mediaTypes\": [\"video\"]}");
        TextView imageTab = texts(screen, "图片 0").get(0);
        assertFalse(imageTab.isEnabled());
        imageTab.performClick();
        assertEquals(2, recycler(screen).getAdapter().getItemCount());
        // Position 0 is broken.mp4, the newest video (400).
        tapCell(screen, 0);
        tap(screen, "下一步");
        // Validation finishes off the main thread, so the test waits for its refusal toast; the
        // screen stays open.
        settle(() -> "所选视频暂不支持".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // Closing with × ends the pick with code 1 and "Canceled".
        tap(screen, "×");
        host.returnResult(screen);
        assertEquals("{\"msg\":\"Canceled\",\"code\":1}", JSON.toJSONString(payload()));

        // mediaTypes given as a plain string works like the array, and validateByVeltatix false
        // lets broken.mp4 through unchecked.
        screen = open("{\"mediaTypes\": \"video\", \"validateByVeltatix\": false}");
        tapCell(screen, 0);
        tap(screen, "下一步");
        settle(screen::isFinishing);
        host.returnResult(screen);
        assertEquals(broken.getPath(), payload().getJSONArray("files").getJSONObject(0).getString("path"));
    }

    @Test
    public void asksForTheMissingReadPermissionAndSaysSoWhenDenied() throws Exception {
        // Nothing is granted in this test, so opening the image picker requests only
        // READ_MEDIA_IMAGES.
        Activity screen = open("{\"mediaType\": \"image\"}");
        assertArrayEquals(new String[]{READ_MEDIA[0]}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        // -1 is PERMISSION_DENIED; the screen answers with its "needs album permission" text.
        screen.onRequestPermissionsResult(requestCode, new String[]{READ_MEDIA[0]}, new int[]{-1});
        assertEquals(1, texts(screen, "需要相册权限才能选择素材").size());

        // The grant is made before reporting 0 (PERMISSION_GRANTED); the grid then loads the
        // single image row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA[0]);
        screen.onRequestPermissionsResult(requestCode, new String[]{READ_MEDIA[0]}, new int[]{0});
        settle(() -> find(screen, ProgressBar.class).get(0).getVisibility() == View.GONE);
        assertEquals(1, recycler(screen).getAdapter().getItemCount());
    }

    @Test
    public void pickMediaAnswersMinusOneWithoutAnActivityAndMinusTwoWhileAPickerIsOpen() throws Exception {
        Activity screen = open("{}");
        // A second pickMedia while the picker is open is answered at once with -2.
        assertEquals(-2, host.call("pickMedia", new JSONObject()).getIntValue("code"));
        // Back press cancels, so the first call's callback gets code 1.
        screen.onBackPressed();
        host.returnResult(screen);
        assertEquals(1, payload().getIntValue("code"));

        // The module's private SDK instance is swapped for one built on the Application rather
        // than an Activity, so pickMedia answers -1.
        Field instance = UniModule.class.getDeclaredField("mUniSDKInstance");
        instance.setAccessible(true);
        instance.set(host.module, new UniSDKInstance(RuntimeEnvironment.getApplication(), UniHost.BUNDLE_URL));
        assertEquals(-1, host.call("pickMedia", new JSONObject()).getIntValue("code"));
    }

    /**
     * setup() runs the activity through create, start and resume. The wait ends once the progress
     * bar hides (rows loaded) or a permission request is made.
     */
    private Activity open(String options) throws Exception {
        host.call("pickMedia", JSON.parseObject(options));
        Activity screen = Robolectric.buildActivity(VeltatixMediaPickerActivity.class, host.opened.intent).setup().get();
        settle(() -> find(screen, ProgressBar.class).get(0).getVisibility() == View.GONE
                || shadowOf(screen).getLastRequestedPermission() != null);
        return screen;
    }

    private JSONObject payload() {
        // Every result is read from the newest log line, so each check must follow the
        // returnResult it concerns.
        String line = host.log.get(host.log.size() - 1);
        return JSON.parseObject(line.substring(line.indexOf(" -> ") + 4));
    }

    private static File write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper (frames included) until the screen's background work shows. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 5 ms sleep, for background threads, plus 20 ms of main-looper
        // time, for posted work and frames, about 12.5 s in all; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tapCell(Activity screen, int position) throws InterruptedException {
        // The holder exists only once the RecyclerView has laid out that position, which may need
        // frames after the data arrives.
        settle(() -> recycler(screen).findViewHolderForAdapterPosition(position) != null);
        recycler(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void tap(Activity screen, String text) {
        texts(screen, text).get(0).performClick();
    }

    private static RecyclerView recycler(Activity screen) {
        return find(screen, RecyclerView.class).get(0);
    }

    /** The screen's TextViews whose text starts with each given text, in that order. */
    private static List<TextView> texts(Activity screen, String... starts) {
        List<TextView> found = new ArrayList<>();
        for (String start : starts) {
            for (TextView view : find(screen, TextView.class)) {
                if (view.getText().toString().startsWith(start)) {
                    found.add(view);
                }
            }
        }
        return found;
    }

    /**
     * Breadth-first from the decor view; children of a RecyclerView are not walked, so cells are
     * reached only through view holders and their TextViews are not matched by texts.
     */
    private static <T extends View> List<T> find(Activity screen, Class<T> type) {
        List<T> found = new ArrayList<>();
        List<View> pending = new ArrayList<>();
        pending.add(screen.getWindow().getDecorView());
        while (!pending.isEmpty()) {
            View view = pending.remove(0);
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    pending.add(((ViewGroup) view).getChildAt(i));
                }
            }
        }
        return found;
    }
}
