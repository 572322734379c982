/*
 * Debounces autocomplete filtering. Each text change drops any pending filter message on a
 * main-thread Handler and posts a new one 750 ms later. Only when a message survives that long
 * does the superclass filter run, using the text and key code the message carries.
 */
package com.torrito.walkway;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Filters only once typing has paused, so the autocomplete service gets one request per pause
 * instead of one per key.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {
    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * Delay in milliseconds. For keys at 0, 300 and 600 ms, filtering runs once, at 1350 ms, with
     * the text typed at 600 ms.
     */
    private static final int AUTOCOMPLETE_DELAY = 750;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // This calls the superclass method, not the override; calling the override would only
            // reschedule the message.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Removing the pending message is what restarts the 750 ms wait on every change.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0, text),
                AUTOCOMPLETE_DELAY);
    }
}
