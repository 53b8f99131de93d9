/*
 * Binds a list of image and video items to square-height tiles built in code. Each tile layers a
 * thumbnail, a dimming shade, a colored border, a circular selection-order badge and, for videos,
 * a duration label. Thumbnails are loaded on a three-thread pool and posted back to the ImageView.
 * They are kept in a size-bounded LRU cache keyed by type, content URI and path, and a tag check
 * drops results for views that were rebound meanwhile. Taps on the tile or badge go to the
 * listener. The owner reports selection changes through notifySelectionChanged, which triggers a
 * lightweight payload rebind of only the overlays. shutdown stops the loader threads once the
 * adapter is no longer used.
 */
package com.meicam.effectsdkdemo.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MediaPickerAdapter extends RecyclerView.Adapter<MediaPickerAdapter.MediaViewHolder> {

    /**
     * The listener decides what a tap means. The adapter only redraws selection state when
     * notifySelectionChanged is called.
     */
    interface OnItemClickListener {
        void onSelectClick(MediaPickerItem item);
    }

    /**
     * Payload marker that makes onBindViewHolder refresh only the selection overlays and skip the
     * thumbnail reload.
     */
    private static final String PAYLOAD_SELECTION = "selection";
    private final Context context;
    private final OnItemClickListener listener;
    /**
     * itemSize is a quarter of the screen width in pixels and sets tile height. thumbSize asks for
     * at least 160 px. Example: a 1080 px screen gives 270 and 270, while a 480 px screen gives
     * 120 and 160.
     */
    private final int itemSize;
    private final int thumbSize;
    /**
     * At most three thumbnails decode at once, and extra requests queue in submission order.
     */
    private final ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(3);
    /**
     * The limit of 16*1024 is counted in kilobytes because sizeOf returns KB, so the cache holds
     * about 16 MB. Example: a 270×270 bitmap at 4 bytes per pixel is 291600 bytes, or 284 KB, so
     * about 57 of them fit. The floor of 1 keeps tiny bitmaps from counting as zero.
     */
    private final LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(16 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }
    };
    /**
     * The list is kept by reference and never copied. Changes made to it from outside need a
     * notify call to show.
     */
    private List<MediaPickerItem> items = new ArrayList<>();

    MediaPickerAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.itemSize = context.getResources().getDisplayMetrics().widthPixels / 4;
        this.thumbSize = Math.max(160, itemSize);
        setHasStableIds(true);
    }

    void setItems(List<MediaPickerItem> items) {
        // A null list becomes an empty one, and the whole grid is redrawn.
        this.items = items == null ? new ArrayList<MediaPickerItem>() : items;
        notifyDataSetChanged();
    }

    void shutdown() {
        // shutdownNow interrupts running loads. Binding an uncached item afterwards would submit
        // to an executor that rejects new tasks, so call this only when the adapter is discarded.
        thumbnailExecutor.shutdownNow();
    }

    /**
     * indexOf relies on equals, which MediaPickerItem does not override. The affected items must
     * therefore be the same instances held in the list.
     */
    void notifySelectionChanged(List<MediaPickerItem> affectedItems) {
        if (affectedItems == null || affectedItems.isEmpty()) {
            return;
        }
        for (MediaPickerItem affectedItem : affectedItems) {
            int index = items.indexOf(affectedItem);
            if (index >= 0) {
                notifyItemChanged(index, PAYLOAD_SELECTION);
            }
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout root = new FrameLayout(context);
        // Every tile is itemSize pixels tall and as wide as its cell, with a 1 dp margin on each
        // side.
        RecyclerView.LayoutParams rootLp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize);
        int gap = dp(1);
        rootLp.setMargins(gap, gap, gap, gap);
        root.setLayoutParams(rootLp);
        // Children are added bottom to top, so the shade, border, badge and duration draw over the
        // thumbnail.
        root.setBackgroundColor(Color.rgb(34, 34, 38));

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View shade = new View(context);
        shade.setBackgroundColor(Color.argb(95, 0, 0, 0));
        shade.setVisibility(View.GONE);
        root.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View border = new View(context);
        border.setBackgroundDrawable(selectionBorder());
        border.setVisibility(View.GONE);
        root.addView(border, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView order = new TextView(context);
        order.setGravity(Gravity.CENTER);
        order.setTextColor(Color.WHITE);
        order.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        order.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams orderLp = new FrameLayout.LayoutParams(dp(30), dp(30));
        orderLp.gravity = Gravity.TOP | Gravity.RIGHT;
        orderLp.topMargin = dp(5);
        orderLp.rightMargin = dp(5);
        root.addView(order, orderLp);

        TextView duration = new TextView(context);
        duration.setTextColor(Color.WHITE);
        duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        duration.setGravity(Gravity.CENTER);
        duration.setPadding(dp(5), dp(2), dp(5), dp(2));
        duration.setBackgroundColor(Color.argb(130, 0, 0, 0));
        FrameLayout.LayoutParams durationLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        durationLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        durationLp.rightMargin = dp(5);
        durationLp.bottomMargin = dp(5);
        root.addView(duration, durationLp);

        return new MediaViewHolder(root, image, shade, border, order, duration);
    }

    @Override
    public void onBindViewHolder(final MediaViewHolder holder, int position) {
        final MediaPickerItem item = items.get(position);
        // A null field becomes the text "null" in the key. The key is set as the ImageView tag so
        // a late thumbnail can tell whether this holder still shows the same item.
        final String key = item.type + ":" + item.contentUri + ":" + item.path;
        holder.thumb.setTag(key);
        updateSelectionState(holder, item);
        holder.duration.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        // The text is set even for images, but the label is hidden for them.
        holder.duration.setText(formatDuration(item.duration));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectClick(item);
                }
            }
        });
        holder.order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectClick(item);
                }
            }
        });

        // A cache hit returns early, so no background task is queued.
        Bitmap cached = thumbnailCache.get(key);
        if (cached != null) {
            holder.thumb.setImageBitmap(cached);
            return;
        }

        // The placeholder replaces any bitmap left from a recycled item before the asynchronous
        // load starts.
        holder.thumb.setImageDrawable(placeholder());
        thumbnailExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadThumbnail(item);
                // The result is handed back through the view's message queue so the tag check and
                // setImageBitmap run on the UI thread.
                holder.thumb.post(new Runnable() {
                    @Override
                    public void run() {
                        Object currentTag = holder.thumb.getTag();
                        // A null bitmap or a holder rebound to another key discards the result,
                        // and a discarded bitmap is not cached either.
                        if (bitmap == null || !key.equals(currentTag)) {
                            return;
                        }
                        thumbnailCache.put(key, bitmap);
                        holder.thumb.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position, List<Object> payloads) {
        // A selection payload updates only the overlays. Any other payload goes to super, which
        // performs the full two-argument bind.
        if (payloads != null && payloads.contains(PAYLOAD_SELECTION)) {
            updateSelectionState(holder, items.get(position));
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        MediaPickerItem item = items.get(position);
        // Doubling the id and adding 1 for videos keeps an image and a video that share an id from
        // colliding as stable ids. Example: id 7 gives 14 for an image and 15 for a video.
        return item.id * 2L + (item.isVideo() ? 1L : 0L);
    }

    private void updateSelectionState(MediaViewHolder holder, MediaPickerItem item) {
        // An order above 0 means selected and is shown as the badge number. A value of 0 or less
        // clears all overlays.
        boolean selected = item.selectedOrder > 0;
        holder.shade.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.border.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.order.setBackgroundDrawable(orderBackground(selected));
        holder.order.setText(selected ? String.valueOf(item.selectedOrder) : "");
    }

    /**
     * Runs on a worker thread. It first tries ContentResolver.loadThumbnail with the content URI,
     * and on an empty URI or any exception falls back to the MediaStore thumbnail by id. Videos
     * then try frame extraction from the file path. Every failure ends in null.
     */
    private Bitmap loadThumbnail(MediaPickerItem item) {
        try {
            if (!TextUtils.isEmpty(item.contentUri)) {
                return context.getContentResolver().loadThumbnail(Uri.parse(item.contentUri), new Size(thumbSize, thumbSize), null);
            }
        } catch (Exception ignored) {}

        try {
            if (!item.isVideo()) {
                return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), item.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (bitmap != null) {
                return bitmap;
            }
            if (!TextUtils.isEmpty(item.path)) {
                return ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
        } catch (Exception ignored) {}
        return null;
    }

    private GradientDrawable placeholder() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(42, 42, 48));
        return drawable;
    }

    private GradientDrawable orderBackground(boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(selected ? Color.rgb(255, 75, 106) : Color.TRANSPARENT);
        drawable.setStroke(dp(1), Color.WHITE);
        return drawable;
    }

    private GradientDrawable selectionBorder() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(dp(2), Color.rgb(255, 75, 106));
        return drawable;
    }

    /**
     * Example: 3725000 ms is 3725 s, giving 1:02:05, and 65000 ms gives 01:05. Negative input is
     * clamped to 00:00.
     */
    private String formatDuration(long durationMs) {
        long totalSeconds = Math.max(0, durationMs / 1000);
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private int dp(float value) {
        // The cast truncates, so fractional pixel values round down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final View shade;
        final View border;
        final TextView order;
        final TextView duration;

        MediaViewHolder(View itemView, ImageView thumb, View shade, View border, TextView order, TextView duration) {
            super(itemView);
            this.thumb = thumb;
            this.shade = shade;
            this.border = border;
            this.order = order;
            this.duration = duration;
        }
    }
}
