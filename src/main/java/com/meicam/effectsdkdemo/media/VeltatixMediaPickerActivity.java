/*
 * Full-screen Android activity that lets the user pick videos and/or images and returns them to
 * the caller as a JSON string under RESULT_JSON. onCreate reads the intent options and builds the
 * whole UI in code. It then scans media on a background thread, asking for read permission first
 * if needed; the scan fills allItems, which applyFilter narrows into visibleItems for the active
 * tab. Taps toggle items in selectedItems, whose selectedOrder values stay 1..n in tap order.
 * Confirming resolves each item to a readable path, fills its size and duration, optionally checks
 * videos with NvsStreamingContext, and finishes with code 0; cancel or back returns code 1.
 */
package com.meicam.effectsdkdemo.media;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsSize;
import com.meicam.sdk.NvsStreamingContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class VeltatixMediaPickerActivity extends Activity {

    /**
     * EXTRA_MEDIA_TYPES is a string list searched for "video" and "image", EXTRA_MAX_COUNT is an
     * int defaulting to 9, and EXTRA_VALIDATE_BY_VELTATIX is a boolean defaulting to true.
     */
    public static final String EXTRA_MEDIA_TYPES = "mediaTypes";
    public static final String EXTRA_MAX_COUNT = "maxCount";
    public static final String EXTRA_VALIDATE_BY_VELTATIX = "validateByVeltatix";
    public static final String RESULT_JSON = "resultJson";

    /**
     * Checked in onRequestPermissionsResult; results for any other request code are ignored.
     */
    private static final int REQUEST_READ_MEDIA = 7301;
    /**
     * activeTab holds one of these; applyFilter and updateTab compare against them.
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_VIDEO = 1;
    private static final int TAB_IMAGE = 2;

    /**
     * selectedItems keeps tap order, and each entry's selectedOrder equals its 1-based position in
     * this list.
     */
    private final ArrayList<MediaPickerItem> allItems = new ArrayList<>();
    private final ArrayList<MediaPickerItem> visibleItems = new ArrayList<>();
    private final ArrayList<MediaPickerItem> selectedItems = new ArrayList<>();

    /**
     * Defaults used when the intent has no media-types extra: both kinds, up to 9 picks,
     * validation on, All tab.
     */
    private boolean includeVideo = true;
    private boolean includeImage = true;
    private boolean validateByVeltatix = true;
    private int maxCount = 9;
    private int activeTab = TAB_ALL;
    /**
     * Taken from the scan result rather than counted from allItems, and used only for the tab
     * labels.
     */
    private int totalVideoCount;
    private int totalImageCount;
    /**
     * A non-empty value takes priority in the empty-state message.
     */
    private String scanErrorMessage;

    private FrameLayout rootView;
    private TextView titleText;
    private TextView selectedCountText;
    private TextView confirmButton;
    private TextView allTab;
    private TextView videoTab;
    private TextView imageTab;
    private TextView emptyText;
    private ProgressBar progressBar;
    private MediaPickerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readOptions must run first because buildContentView styles tabs from includeVideo,
        // includeImage and activeTab, and requiredPermissions depends on the included kinds.
        // buildContentView must run before loadMedia, which touches progressBar and emptyText.
        super.onCreate(savedInstanceState);
        readOptions();
        setupWindow();
        buildContentView();
        if (hasMediaPermission()) {
            loadMedia();
        } else {
            requestMediaPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // adapter is assigned in buildContentView, so it is null only if that never ran.
        if (adapter != null) {
            adapter.shutdown();
        }
        super.onDestroy();
    }

    /**
     * A null or empty list keeps both kinds. A non-empty list naming neither "video" nor "image"
     * also falls back to both. Example: ["video"] gives includeVideo true, includeImage false, and
     * activeTab TAB_VIDEO.
     */
    private void readOptions() {
        Intent intent = getIntent();
        ArrayList<String> mediaTypes = intent.getStringArrayListExtra(EXTRA_MEDIA_TYPES);
        if (mediaTypes != null && !mediaTypes.isEmpty()) {
            includeVideo = mediaTypes.contains("video");
            includeImage = mediaTypes.contains("image");
            if (!includeVideo && !includeImage) {
                includeVideo = true;
                includeImage = true;
            }
        }
        // Clamped to 1..99: 0 becomes 1, 150 becomes 99, and a missing extra gives 9.
        maxCount = Math.max(1, Math.min(intent.getIntExtra(EXTRA_MAX_COUNT, 9), 99));
        validateByVeltatix = intent.getBooleanExtra(EXTRA_VALIDATE_BY_VELTATIX, true);
        // With one kind included, start on that kind's tab; with both included, activeTab stays
        // TAB_ALL.
        if (includeVideo && !includeImage) {
            activeTab = TAB_VIDEO;
        }
        if (!includeVideo && includeImage) {
            activeTab = TAB_IMAGE;
        }
    }

    private void setupWindow() {
        Window window = getWindow();
        window.setStatusBarColor(Color.rgb(17, 17, 19));
        window.setNavigationBarColor(Color.rgb(17, 17, 19));
    }

    private void buildContentView() {
        // The grid column sits inside a FrameLayout so the spinner and empty text can overlay it,
        // centered.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(17, 17, 19));
        rootView = root;

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        body.addView(buildTopBar(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(60)));
        body.addView(buildTabs(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(48)));

        // Selection taps from grid cells route to toggleItem, which reports back through
        // notifySelectionChanged.
        adapter = new MediaPickerAdapter(this, new MediaPickerAdapter.OnItemClickListener() {
            @Override
            public void onSelectClick(MediaPickerItem item) {
                toggleItem(item);
            }
        });

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setBackgroundColor(Color.rgb(17, 17, 19));
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(adapter);
        // Height 0 with weight 1 gives the grid whatever is left after the 60dp top bar, 48dp tabs
        // and 72dp bottom bar.
        body.addView(recyclerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));

        body.addView(buildBottomBar(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(72)));

        // Left visible from creation, so the spinner shows while permission is being asked; it is
        // hidden when a scan finishes or permission is denied.
        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(dp(44), dp(44));
        progressParams.gravity = Gravity.CENTER;
        root.addView(progressBar, progressParams);

        emptyText = new TextView(this);
        emptyText.setTextColor(Color.rgb(190, 190, 196));
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setVisibility(View.GONE);
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyParams.gravity = Gravity.CENTER;
        emptyParams.leftMargin = dp(24);
        emptyParams.rightMargin = dp(24);
        root.addView(emptyText, emptyParams);

        setContentView(root);
        // Before any scan, the tabs show counts of 0 and the confirm button starts disabled
        // because nothing is selected.
        updateTabs();
        updateConfirmButton();
    }

    private View buildTopBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(14), 0, dp(14), 0);
        bar.setBackgroundColor(Color.rgb(17, 17, 19));

        // The close button cancels the picker. Its 72dp wrapper is matched by the empty 72dp view
        // on the right, so the weighted title stays centered.
        FrameLayout closeWrap = new FrameLayout(this);
        TextView close = new TextView(this);
        close.setText("×");
        close.setTextColor(Color.rgb(238, 238, 242));
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        close.setGravity(Gravity.CENTER);
        // Arguments are normal, pressed and disabled colors, then the corner radius in dp.
        close.setBackgroundDrawable(stateBackground(Color.rgb(32, 32, 38), Color.rgb(45, 45, 52), Color.rgb(32, 32, 38), 18));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCancel();
            }
        });
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(36), dp(36));
        closeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        closeWrap.addView(close, closeParams);
        bar.addView(closeWrap, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.MATCH_PARENT));

        titleText = new TextView(this);
        titleText.setText("选择素材");
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER);
        bar.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView action = new TextView(this);
        bar.addView(action, new LinearLayout.LayoutParams(dp(72), ViewGroup.LayoutParams.MATCH_PARENT));
        return bar;
    }

    private View buildTabs() {
        FrameLayout tabWrap = new FrameLayout(this);
        tabWrap.setPadding(dp(14), dp(4), dp(14), dp(8));
        tabWrap.setBackgroundColor(Color.rgb(17, 17, 19));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER);
        tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
        // Rounded track holding three equal-width tabs; the video and image tabs get a 2dp left
        // gap.
        tabs.setBackgroundDrawable(roundBackground(Color.rgb(29, 29, 35), 14));

        allTab = buildTab("全部", TAB_ALL);
        videoTab = buildTab("视频", TAB_VIDEO);
        imageTab = buildTab("图片", TAB_IMAGE);

        tabs.addView(allTab, tabLayoutParams(0));
        tabs.addView(videoTab, tabLayoutParams(2));
        tabs.addView(imageTab, tabLayoutParams(2));
        tabWrap.addView(tabs, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return tabWrap;
    }

    private TextView buildTab(String title, final int tab) {
        // Clicks on a tab for a kind that is not included are ignored; All is always clickable. A
        // switch reruns applyFilter, which also restyles the tabs.
        TextView tabView = new TextView(this);
        tabView.setText(title);
        tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tabView.setGravity(Gravity.CENTER);
        tabView.setSingleLine(true);
        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tab == TAB_VIDEO && !includeVideo) {
                    return;
                }
                if (tab == TAB_IMAGE && !includeImage) {
                    return;
                }
                activeTab = tab;
                applyFilter();
            }
        });
        return tabView;
    }

    private View buildBottomBar() {
        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(18), dp(10), dp(18), dp(10));
        // The count text takes the remaining width, and the confirm button is fixed at 136x48dp.
        bottom.setBackgroundDrawable(roundBackground(Color.rgb(21, 21, 26), 0));

        selectedCountText = new TextView(this);
        selectedCountText.setTextColor(Color.rgb(178, 178, 186));
        selectedCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        selectedCountText.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(selectedCountText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        confirmButton = new TextView(this);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        confirmButton.setTypeface(Typeface.DEFAULT_BOLD);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
        confirmButton.setElevation(dp(2));
        bottom.addView(confirmButton, new LinearLayout.LayoutParams(dp(136), dp(48)));
        return bottom;
    }

    private void loadMedia() {
        // The scan runs off the main thread. Its results are applied inside runOnUiThread, so
        // allItems, the counts and the views are only changed on the UI thread.
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaStoreMediaScanner.ScanResult scanResult = MediaStoreMediaScanner.load(
                        VeltatixMediaPickerActivity.this,
                        includeVideo,
                        includeImage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Must be hidden before applyFilter, because updateEmptyText does nothing
                        // while the spinner is visible.
                        progressBar.setVisibility(View.GONE);
                        // Cleared first so the new scan replaces the list instead of appending to
                        // it.
                        allItems.clear();
                        allItems.addAll(scanResult.items);
                        totalVideoCount = scanResult.videoCount;
                        totalImageCount = scanResult.imageCount;
                        scanErrorMessage = scanResult.errorMessage;
                        applyFilter();
                    }
                });
            }
        }).start();
    }

    /**
     * TAB_ALL keeps every item, and the allItems order is preserved. Example: items [video, image,
     * video] on TAB_VIDEO give two visible items.
     */
    private void applyFilter() {
        visibleItems.clear();
        for (MediaPickerItem item : allItems) {
            if (activeTab == TAB_VIDEO && !item.isVideo()) {
                continue;
            }
            if (activeTab == TAB_IMAGE && item.isVideo()) {
                continue;
            }
            visibleItems.add(item);
        }
        adapter.setItems(visibleItems);
        updateTabs();
        updateEmptyText();
    }

    private void updateTabs() {
        // Labels use the scan totals, so they do not change with the active tab. The All tab is
        // always enabled, and tabs for excluded kinds are shown disabled and greyed.
        int totalCount = totalVideoCount + totalImageCount;
        allTab.setText("全部 " + totalCount);
        videoTab.setText("视频 " + totalVideoCount);
        imageTab.setText("图片 " + totalImageCount);
        updateTab(allTab, TAB_ALL, true);
        updateTab(videoTab, TAB_VIDEO, includeVideo);
        updateTab(imageTab, TAB_IMAGE, includeImage);
    }

    private void updateTab(TextView tab, int value, boolean enabled) {
        if (tab == null) {
            return;
        }
        boolean selected = activeTab == value;
        tab.setEnabled(enabled);
        // Disabled tabs are dark grey, the selected tab is white on the pink pill, and other tabs
        // are light grey on transparent.
        tab.setTextColor(!enabled ? Color.rgb(93, 93, 100) : selected ? Color.WHITE : Color.rgb(184, 184, 192));
        tab.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tab.setBackgroundDrawable(selected
                ? stateBackground(Color.rgb(255, 75, 106), Color.rgb(232, 56, 86), Color.rgb(52, 52, 58), 11)
                : stateBackground(Color.TRANSPARENT, Color.rgb(38, 38, 45), Color.TRANSPARENT, 11));
    }

    private void updateEmptyText() {
        // While the spinner is visible, the message is left unchanged. Otherwise a scan error
        // comes first, then an empty scan, and last a tab that is empty while other tabs have
        // items.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (visibleItems.isEmpty()) {
            if (!TextUtils.isEmpty(scanErrorMessage)) {
                emptyText.setText(scanErrorMessage + "\n请在系统设置中允许访问照片和视频");
            } else if (allItems.isEmpty()) {
                emptyText.setText("未读取到相册素材\n请确认已允许照片和视频权限");
            } else {
                emptyText.setText("当前分类没有可选择的素材");
            }
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * A selectedOrder above 0 means the item is selected. Removing an item zeroes its order and
     * shifts later orders down. Adding is refused with a toast once maxCount is reached. Only
     * changedItems are passed to the adapter, so only those cells redraw.
     */
    private void toggleItem(MediaPickerItem item) {
        ArrayList<MediaPickerItem> changedItems = new ArrayList<>();
        if (item.selectedOrder > 0) {
            int removedOrder = item.selectedOrder;
            selectedItems.remove(item);
            item.selectedOrder = 0;
            changedItems.add(item);
            reorderSelectionAfterRemove(removedOrder, changedItems);
        } else {
            if (selectedItems.size() >= maxCount) {
                Toast.makeText(this, "最多选择 " + maxCount + " 个", Toast.LENGTH_SHORT).show();
                return;
            }
            selectedItems.add(item);
            // Using the size after the add gives the 1-based tap position; with two already
            // picked, the new item gets 3.
            item.selectedOrder = selectedItems.size();
            changedItems.add(item);
        }
        adapter.notifySelectionChanged(changedItems);
        updateConfirmButton();
    }

    /**
     * Only orders after the removed one drop by one, so orders stay 1..n. Example: A1, B2, C3;
     * removing B leaves C as 2, and changedItems becomes [B, C].
     */
    private void reorderSelectionAfterRemove(int removedOrder, List<MediaPickerItem> changedItems) {
        for (MediaPickerItem selected : selectedItems) {
            if (selected.selectedOrder > removedOrder) {
                selected.selectedOrder--;
                changedItems.add(selected);
            }
        }
    }

    private void updateConfirmButton() {
        int count = selectedItems.size();
        // The label is reset on each call, which also undoes "处理中..." after a failed confirm.
        confirmButton.setText("下一步");
        // A disabled button makes stateBackground use the grey disabled color.
        confirmButton.setEnabled(count > 0);
        confirmButton.setTextColor(count > 0 ? Color.WHITE : Color.rgb(132, 132, 140));
        confirmButton.setBackgroundDrawable(stateBackground(
                Color.rgb(255, 75, 106),
                Color.rgb(232, 56, 86),
                Color.rgb(54, 54, 62),
                24));
        if (selectedCountText != null) {
            selectedCountText.setText(String.format(Locale.CHINA, "已选 %d / %d", count, maxCount));
        }
    }

    private void confirmSelection() {
        // Disabling the button stops a second tap while the result is built. The build runs on a
        // worker thread because it may copy files and probe media.
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "请选择素材", Toast.LENGTH_SHORT).show();
            return;
        }
        confirmButton.setEnabled(false);
        confirmButton.setText("处理中...");
        // The selection is copied here, so taps on the grid during the build don't change it.
        final List<MediaPickerItem> picked = new ArrayList<>(selectedItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject result = buildResult(picked);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code 0 finishes with RESULT_OK and the JSON. Any other code re-enables
                        // the button, restores its label and count, and shows the message in a
                        // toast.
                        if (result.getIntValue("code") == 0) {
                            Intent data = new Intent();
                            data.putExtra(RESULT_JSON, result.toJSONString());
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        } else {
                            confirmButton.setEnabled(true);
                            updateConfirmButton();
                            Toast.makeText(VeltatixMediaPickerActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Items are sorted by selectedOrder, so the files array follows tap order. The build stops at
     * the first failure: code -1 when no readable path is found, code -2 when the video check
     * rejects a file. A failed result carries no files.
     */
    private JSONObject buildResult(List<MediaPickerItem> picked) {
        JSONObject result = new JSONObject();
        JSONArray files = new JSONArray();
        List<MediaPickerItem> orderedItems = new ArrayList<>(picked);
        Collections.sort(orderedItems, new Comparator<MediaPickerItem>() {
            @Override
            public int compare(MediaPickerItem left, MediaPickerItem right) {
                return Integer.compare(left.selectedOrder, right.selectedOrder);
            }
        });

        for (MediaPickerItem item : orderedItems) {
            String path = preparePathForReturn(item);
            if (TextUtils.isEmpty(path)) {
                result.put("code", -1);
                result.put("msg", "素材路径不可读取");
                return result;
            }
            fillMediaInfo(item, path);
            if (!isSupportedByVeltatix(item, path)) {
                result.put("code", -2);
                result.put("msg", "所选视频暂不支持");
                return result;
            }
            files.add(item.toJson(path));
        }
        result.put("code", 0);
        result.put("msg", "Success");
        result.put("files", files);
        return result;
    }

    /**
     * An empty return marks failure in buildResult. Items without a readable path are copied from
     * contentUri into the cache.
     */
    private String preparePathForReturn(MediaPickerItem item) {
        if (item.hasReadablePath()) {
            return item.path;
        }
        if (TextUtils.isEmpty(item.contentUri)) {
            return "";
        }
        return copyContentToCache(item);
    }

    /**
     * Copies the content URI in 256 KB chunks into a veltatix_picker folder under the external
     * cache, or under the internal cache when there is no external one. A null stream, a failed
     * mkdirs or any exception returns "". Both streams are closed in finally.
     */
    private String copyContentToCache(MediaPickerItem item) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            Uri uri = Uri.parse(item.contentUri);
            inputStream = getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return "";
            }
            File baseDir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            File cacheDir = new File(baseDir, "veltatix_picker");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                return "";
            }
            // The name depends only on the item, so picking the same item again overwrites the
            // earlier copy; FileOutputStream truncates an existing file.
            File outputFile = new File(cacheDir, buildCacheFileName(item));
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[256 * 1024];
            int count;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
            outputStream.flush();
            return outputFile.getAbsolutePath();
        } catch (Exception ignored) {
            return "";
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Falls back to a generated name when displayName is empty. Example: video id 42 with
     * "video/quicktime" gives "video_42.mov", then "42_video_42.mov". The characters \ / : * ? " <
     * > | become underscores, and the id prefix keeps items with the same display name apart.
     */
    private String buildCacheFileName(MediaPickerItem item) {
        String name = item.displayName;
        if (TextUtils.isEmpty(name)) {
            name = (item.isVideo() ? "video_" : "image_") + item.id + extensionFromMime(item.mimeType, item.isVideo());
        }
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return item.id + "_" + name;
    }

    /**
     * Matches substrings of the lowercased mime type: "image/png" gives ".png" and "video/3gpp"
     * gives ".3gp". Unmatched types, such as "image/gif", fall back to ".mp4" for videos or ".jpg"
     * for images.
     */
    private String extensionFromMime(String mimeType, boolean video) {
        if (TextUtils.isEmpty(mimeType)) {
            return video ? ".mp4" : ".jpg";
        }
        String mime = mimeType.toLowerCase(Locale.US);
        if (mime.contains("png")) {
            return ".png";
        }
        if (mime.contains("webp")) {
            return ".webp";
        }
        if (mime.contains("heic")) {
            return ".heic";
        }
        if (mime.contains("quicktime")) {
            return ".mov";
        }
        if (mime.contains("3gpp")) {
            return ".3gp";
        }
        return video ? ".mp4" : ".jpg";
    }

    /**
     * For videos, the retriever runs first. When validation is on and an SDK instance exists, the
     * SDK's dimensions then replace the retriever's. The SDK duration is used only when none is
     * known yet, divided by 1000 to match the retriever's millisecond value.
     */
    private void fillMediaInfo(MediaPickerItem item, String path) {
        if (item.isVideo()) {
            fillVideoInfoByRetriever(item, path);
            if (!validateByVeltatix || NvsStreamingContext.getInstance() == null) {
                return;
            }
            NvsAVFileInfo fileInfo = NvsStreamingContext.getAVInfoFromFile(path, 0);
            if (fileInfo == null) {
                return;
            }
            if (item.duration <= 0) {
                item.duration = fileInfo.getDuration() / 1000;
            }
            if (fileInfo.getVideoStreamCount() <= 0) {
                return;
            }
            // Swapping gives display orientation: 1920x1080 with rotation 90 becomes 1080x1920.
            NvsSize dimension = fileInfo.getVideoStreamDimension(0);
            if (dimension != null && dimension.width > 0 && dimension.height > 0) {
                item.width = dimension.width;
                item.height = dimension.height;
                int rotation = fileInfo.getVideoStreamRotation(0);
                // Rotation may come as degrees or as the SDK's quarter-turn index (1 = 90, 3 = 270)
                if (rotation == 90 || rotation == 270 || rotation == 1 || rotation == 3) {
                    int swap = item.width;
                    item.width = item.height;
                    item.height = swap;
                }
            }
        } else {
            // Bounds-only decode reads the size without loading pixels. On failure outWidth and
            // outHeight are -1, and Math.max keeps the earlier value.
            if (item.width <= 0 || item.height <= 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                item.width = Math.max(item.width, options.outWidth);
                item.height = Math.max(item.height, options.outHeight);
            }
        }
    }

    /**
     * Metadata that is missing or unparseable becomes 0. Width and height are written only when
     * both are positive, and duration only when the item has none. A failing setDataSource leaves
     * the item untouched, and the retriever is released in finally.
     */
    private void fillVideoInfoByRetriever(MediaPickerItem item, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parseMetaInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int height = parseMetaInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int rotation = parseMetaInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            long duration = parseMetaLong(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (rotation == 90 || rotation == 270) {
                int swap = width;
                width = height;
                height = swap;
            }
            if (width > 0 && height > 0) {
                item.width = width;
                item.height = height;
            }
            if (item.duration <= 0 && duration > 0) {
                item.duration = duration;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * extractMetadata can return null, and parseInt then throws; this is caught and returns 0.
     */
    private int parseMetaInt(MediaMetadataRetriever retriever, int key) {
        try {
            return Integer.parseInt(retriever.extractMetadata(key));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private long parseMetaLong(MediaMetadataRetriever retriever, int key) {
        try {
            return Long.parseLong(retriever.extractMetadata(key));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Images, disabled validation and a missing SDK instance all pass. Otherwise a video passes
     * only when the SDK returns file info for the path.
     */
    private boolean isSupportedByVeltatix(MediaPickerItem item, String path) {
        if (!validateByVeltatix || !item.isVideo()) {
            return true;
        }
        if (NvsStreamingContext.getInstance() == null) {
            return true;
        }
        return NvsStreamingContext.getAVInfoFromFile(path, 0) != null;
    }

    private boolean hasMediaPermission() {
        // readOptions always leaves at least one kind included, so this array is never empty and
        // the loop does not pass vacuously.
        for (String permission : requiredPermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestMediaPermission() {
        requestPermissions(requiredPermissions(), REQUEST_READ_MEDIA);
    }

    /**
     * On API 33+ with targetSdkVersion 33+, only the included kinds are requested; a video-only
     * picker asks just for READ_MEDIA_VIDEO. Otherwise the legacy READ_EXTERNAL_STORAGE permission
     * is used.
     */
    private String[] requiredPermissions() {
        if (shouldUseGranularMediaPermissions()) {
            ArrayList<String> permissions = new ArrayList<>();
            if (includeImage) {
                permissions.add("android.permission.READ_MEDIA_IMAGES");
            }
            if (includeVideo) {
                permissions.add("android.permission.READ_MEDIA_VIDEO");
            }
            return permissions.toArray(new String[0]);
        }
        return new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
    }

    private boolean shouldUseGranularMediaPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getApplicationInfo() != null
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are checked again rather than read from grantResults. On a grant the scan
        // starts; on a denial the spinner is hidden and a message explains why.
        if (requestCode != REQUEST_READ_MEDIA) {
            return;
        }
        if (hasMediaPermission()) {
            loadMedia();
        } else {
            progressBar.setVisibility(View.GONE);
            emptyText.setText("需要相册权限才能选择素材");
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the cancel JSON instead of Activity's default finish, which sets no result data.
        finishWithCancel();
    }

    /**
     * Code 1 under the same RESULT_JSON key, so the caller can parse success and cancel the same
     * way.
     */
    private void finishWithCancel() {
        JSONObject result = new JSONObject();
        result.put("code", 1);
        result.put("msg", "Canceled");
        Intent data = new Intent();
        data.putExtra(RESULT_JSON, result.toJSONString());
        setResult(Activity.RESULT_CANCELED, data);
        finish();
    }

    private LinearLayout.LayoutParams tabLayoutParams(int leftDp) {
        // Weight 1 with width 0 makes the tabs equal width; a left margin is added only for a
        // positive dp value.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (leftDp > 0) {
            params.leftMargin = dp(leftDp);
        }
        return params;
    }

    /**
     * The radius is given in dp and converted to pixels.
     */
    private GradientDrawable roundBackground(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private GradientDrawable roundStrokeBackground(int color, int strokeColor, float radiusDp) {
        GradientDrawable drawable = roundBackground(color, radiusDp);
        drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * StateListDrawable uses the first matching entry, so disabled comes before pressed and the
     * empty state set comes last as the fallback. A disabled view therefore never shows the
     * pressed color.
     */
    private StateListDrawable stateBackground(int normal, int pressed, int disabled, float radiusDp) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_enabled}, roundBackground(disabled, radiusDp));
        drawable.addState(new int[]{android.R.attr.state_pressed}, roundBackground(pressed, radiusDp));
        drawable.addState(new int[0], roundBackground(normal, radiusDp));
        return drawable;
    }

    /**
     * The cast truncates toward zero: at density 1.5, 14dp gives 21px, and at density 0.75, 1dp
     * gives 0.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics());
    }
}
