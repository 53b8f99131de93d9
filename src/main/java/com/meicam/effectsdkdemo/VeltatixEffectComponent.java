/*
 * Hosts a streaming preview inside a uni-app component by placing an NvsLiveWindow that fills a
 * FrameLayout. Touches on either view are turned into onPreviewTouchStart, onPreviewTouchMove and
 * onPreviewTouchEnd events whose detail holds touch lists with local and on-screen coordinates.
 * The newest component's live window is stored in a static field, and the static connectTimeline
 * and setLiveWindowFillMode methods act on that window. A timeline already held by
 * VeltatixEffectModule is connected as soon as the host view is built. Otherwise connectTimeline
 * must be called after the host view exists, because it does nothing while the shared window is
 * null.
 */
package com.meicam.effectsdkdemo;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 美摄特效组件
 * 继承自 UniComponent<FrameLayout>
 */
public class VeltatixEffectComponent extends UniComponent<FrameLayout> {
    /**
     * Names of the events sent through fireEvent. Down actions map to start, MOVE maps to move,
     * and up or cancel actions map to end.
     */
    private static final String TAG = "VeltatixEffectComponent";
    private static final String EVENT_PREVIEW_TOUCH_START = "onPreviewTouchStart";
    private static final String EVENT_PREVIEW_TOUCH_MOVE = "onPreviewTouchMove";
    private static final String EVENT_PREVIEW_TOUCH_END = "onPreviewTouchEnd";
    
    /**
     * mLiveWindow belongs to this instance. sSharedLiveWindow is static and is overwritten by each
     * new host view, so the static methods always target the most recently created window.
     */
    private NvsLiveWindow mLiveWindow;
    private static NvsLiveWindow sSharedLiveWindow;

    public VeltatixEffectComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        super(instance, parent, componentData);
    }

    /**
     * 初始化组件宿主视图
     * 创建 NvsLiveWindow 用于预览播放
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout container = new FrameLayout(context);
        
        // 创建 NvsLiveWindow
        mLiveWindow = new NvsLiveWindow(context);
        // The same listener goes on the container and on the live window. A touch that the live
        // window consumes by returning true is not passed on to the container, so each touch is
        // reported once.
        View.OnTouchListener touchListener = buildPreviewTouchEmitter();
        container.setClickable(true);
        container.setOnTouchListener(touchListener);
        mLiveWindow.setClickable(true);
        mLiveWindow.setOnTouchListener(touchListener);

        // Mode 1 is only the starting value. setLiveWindowFillMode can change it later on the
        // shared window.
        mLiveWindow.setFillMode(1);

        // 添加到容器，铺满父布局
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        container.addView(mLiveWindow, params);
        
        // 设置静态引用
        sSharedLiveWindow = mLiveWindow;
        
        // 如果已有时间线，立即连接
        NvsTimeline timeline = VeltatixEffectModule.getTimeline();
        // If no timeline exists yet, nothing is connected here. The caller must invoke
        // connectTimeline once a timeline is created.
        if (timeline != null) {
            connectTimeline(timeline);
        }
        
        return container;
    }

    private View.OnTouchListener buildPreviewTouchEmitter() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null) {
                    return false;
                }

                // Actions with no mapped name return false, so the touch is left unconsumed and no
                // event fires.
                String eventName = eventNameForTouchAction(event.getActionMasked());
                if (eventName == null) {
                    return false;
                }

                // The touch data sits under the "detail" key of the payload.
                Map<String, Object> payload = new HashMap<>();
                payload.put("detail", buildTouchDetail(v, event));
                fireEvent(eventName, payload);
                return true;
            }
        };
    }

    private String eventNameForTouchAction(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                return EVENT_PREVIEW_TOUCH_START;
            case MotionEvent.ACTION_MOVE:
                return EVENT_PREVIEW_TOUCH_MOVE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                return EVENT_PREVIEW_TOUCH_END;
            default:
                return null;
        }
    }

    /**
     * "touches" holds every pointer. "changedTouches" holds all of them for MOVE, and otherwise
     * only the pointer at the action index, clamped to the range 0 to pointerCount-1. Example:
     * ACTION_POINTER_UP with two pointers and action index 1 gives two touches and one changed
     * touch for pointer 1. Math.max guarantees at least one entry.
     */
    private Map<String, Object> buildTouchDetail(View v, MotionEvent event) {
        Map<String, Object> detail = new HashMap<>();
        int pointerCount = Math.max(1, event.getPointerCount());
        List<Map<String, Object>> touches = new ArrayList<>(pointerCount);
        for (int i = 0; i < pointerCount; i++) {
            touches.add(buildTouchPoint(v, event, i));
        }
        detail.put("touches", touches);

        List<Map<String, Object>> changedTouches = new ArrayList<>();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            changedTouches.addAll(touches);
        } else {
            int index = Math.max(0, Math.min(event.getActionIndex(), pointerCount - 1));
            changedTouches.add(buildTouchPoint(v, event, index));
        }
        detail.put("changedTouches", changedTouches);
        detail.put("action", action);
        return detail;
    }

    /**
     * x and y are relative to the view. The screen values add the view's on-screen origin, and
     * pageX/pageY receive the same numbers as screenX/screenY. Example: a view at (0, 200) touched
     * at (50, 30) yields pageX 50 and pageY 230.
     */
    private Map<String, Object> buildTouchPoint(View v, MotionEvent event, int index) {
        Map<String, Object> touch = new HashMap<>();
        float localX = event.getX(index);
        float localY = event.getY(index);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        float screenX = location[0] + localX;
        float screenY = location[1] + localY;

        touch.put("identifier", event.getPointerId(index));
        touch.put("x", localX);
        touch.put("y", localY);
        touch.put("pageX", screenX);
        touch.put("pageY", screenY);
        touch.put("screenX", screenX);
        touch.put("screenY", screenY);
        return touch;
    }

    /**
     * 将 NvsTimeline 连接到 LiveWindow
     */
    public static void connectTimeline(NvsTimeline timeline) {
        // Nothing happens before a host view exists or after destroy has cleared the shared
        // window.
        if (sSharedLiveWindow == null || timeline == null) {
            return;
        }
        
        // The null check skips connecting when no streaming context instance is returned.
        NvsStreamingContext context = NvsStreamingContext.getInstance();
        if (context != null) {
            context.connectTimelineWithLiveWindow(timeline, sSharedLiveWindow);
            Log.d(TAG, "Connected timeline to LiveWindow");
        }
    }
    
    /**
     * 获取共享的 LiveWindow（供外部使用）
     */
    public static NvsLiveWindow getSharedLiveWindow() {
        // Returns null until a host view is created and again after its component is destroyed.
        return sSharedLiveWindow;
    }

    public static void setLiveWindowFillMode(int fillMode) {
        if (sSharedLiveWindow == null) {
            return;
        }
        // Any Throwable from the SDK is only logged as a warning, so callers never see the
        // failure.
        try {
            sSharedLiveWindow.setFillMode(fillMode);
        } catch (Throwable t) {
            Log.w(TAG, "setLiveWindowFillMode failed: " + t.getMessage());
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only this component's own window is released: a newer component keeps the shared one.
        // Later connectTimeline and fill-mode calls do nothing until a new host view is created.
        if (sSharedLiveWindow == mLiveWindow) {
            sSharedLiveWindow = null;
        }
    }
}
