package com.renrania.app

import android.view.View

class AttachmentStateListener(
    private val observer: LayoutInsetsObserver,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = observer.scheduleUpdate()

    override fun onViewDetachedFromWindow(view: View) {
        // A removed runnable never clears scheduled itself, so it is reset here.
        observer.webView.removeCallbacks(observer.frameCallback)
        observer.scheduled = false
        if (!observer.disposed) observer.publishInvalid()
    }
}
