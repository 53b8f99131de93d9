// Stand-in for the uni-app host's plug-in API (the host can't be had here).
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    /**
     * Receives the events a component fires, as the host's event dispatch would.
     */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> params);
    }

    private final UniSDKInstance mInstance;
    private T mHost;
    private EventListener mEventListener;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        mInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (mHost == null) {
            mHost = initComponentHostView(mInstance.getContext());
        }
        return mHost;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Events reach only the listener set here, while uni-app's UniComponent sends them on to the
     * page's script.
     */
    protected void fireEvent(String type, Map<String, Object> params) {
        if (mEventListener != null) {
            mEventListener.onEvent(type, params);
        }
    }

    public void destroy() {
    }
}
