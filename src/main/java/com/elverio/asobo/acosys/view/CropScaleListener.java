/*
 * Turns pinch gestures into resizing of the owner's active view, which is either the picture
 * (status 1) or a rectangular or circular crop frame (status 2 or 3). onScaleBegin records the
 * zoom pivot or the frame centre. Each onScale computes a new size from the size at gesture start,
 * clamps it and lays the view out. onScaleEnd stores the final size as the new base, pins the
 * views into LayoutParams and briefly blocks drags. All of this state lives in package-private
 * fields of ImageCropView, which are shared with its drag handling, so field meanings must stay in
 * step between the two classes.
 */
package com.elverio.asobo.acosys.view;

import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.elverio.util.AppLog;

/**
 * ピンチ(ズーム)操作用リスナー
 */
class CropScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    /**
     * Zoom focus as a fraction of the picture's width and height, set in onScaleBegin and applied
     * on every onScale of the same gesture.
     */
    float pivotX;
    float pivotY;
    final ImageCropView owner;

    CropScaleListener(ImageCropView view) {
        owner = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Status -1 means no gesture target has been set yet, so the event is passed to the
        // default handler and nothing moves.
        if (owner.status == -1) {

            return super.onScale(detector);
        } else {
            // The default onScale returns false, so the detector keeps accumulating and this
            // factor is relative to the gesture start; multiplying the base size from the last
            // onScaleEnd therefore gives the absolute new size.
            float scaleFactor = detector.getScaleFactor();
            owner.scaling = true;
            owner.scaledWidth = owner.baseWidth * scaleFactor;
            owner.scaledHeight = owner.baseHeight * scaleFactor;
            int left = 0;
            int top = 0;

            switch (owner.status) {
                // Picture zoom: shifts the picture so the point under the fingers stays put, keeps
                // it covering the display area, and limits the zoom to between 1x and 5x of the
                // fitted size.
                case 1:
                    left = owner.activeView.getLeft();
                    top = owner.activeView.getTop();
                    // prevHeight is 0 before any scale has been recorded, so the first event skips
                    // the shift. Example: prevWidth 1000, scaledWidth 1100, pivotX 0.5 gives
                    // widthDiff -50, moving the left edge 50 px left so the focus stays under the
                    // fingers.
                    if (owner.prevHeight != 0) {
                        int widthDiff = (int) ((owner.prevWidth - owner.scaledWidth) * pivotX);
                        int heightDiff = (int) ((owner.prevHeight - owner.scaledHeight) * pivotY);
                        left = left + widthDiff;
                        top = top + heightDiff;
                    }
                    // These checks read the view's current bounds, not the new left and top, and
                    // pull the picture back so no gap shows at any edge of the display area.
                    if (owner.activeView.getLeft() > 0)
                        left = 0;
                    if (owner.activeView.getTop() > 0)
                        top = 0;
                    if (owner.activeView.getRight() < owner.displayWidth)
                        left = -owner.activeView.getWidth() + owner.displayWidth;
                    if (owner.activeView.getBottom() < owner.displayHeight)
                        top = -owner.activeView.getHeight() + owner.displayHeight;

                    // Zooming out below the fitted size snaps back to the display size at the
                    // origin. Example: displayWidth 1000 and a factor of 0.8 on a base of 1000
                    // gives 800, which becomes 1000.
                    if (owner.displayWidth > owner.scaledWidth || owner.displayHeight > owner.scaledHeight) {
                        owner.scaledWidth = owner.displayWidth;
                        owner.scaledHeight = owner.displayHeight;
                        left = 0;
                        top = 0;
                    }
                    // Growing past five times the display size discards this event and keeps the
                    // previous size and position.
                    if (owner.scaledWidth > owner.displayWidth * 5 || owner.scaledHeight > owner.displayHeight * 5) {
                        owner.scaledWidth = owner.prevWidth;
                        owner.scaledHeight = owner.prevHeight;
                        left = owner.prevLeft;
                        top = owner.prevTop;
                    }
                    owner.activeView.layout(left, top, left + (int) owner.scaledWidth, top + (int) owner.scaledHeight);
                    break;
                case 2:
                    // Scale type 3 keeps the base width, so only the height follows the pinch;
                    // type 2 keeps the base height, so only the width changes. Type 1 scales both.
                    switch (owner.scaleType) {
                        case 3:
                            owner.scaledWidth = owner.baseWidth;
                            break;
                        case 2:
                            owner.scaledHeight = owner.baseHeight;
                            break;
                        default:
                            break;
                    }
                    //以下は3と共通
                case 3:
                    // The frame grows or shrinks around the centre saved in onScaleBegin.
                    left = (int) (owner.centerX - owner.scaledWidth / 2);
                    top = (int) (owner.centerY - owner.scaledHeight / 2);
                    // A frame wider than the display is cut to the display width. Type 1 restores
                    // the saved height/width ratio, and the circle (status 3) stays square;
                    // layoutDone then skips the extra layout call after the switch.
                    if (owner.scaledWidth > owner.displayWidth) {
                        owner.scaledWidth = owner.displayWidth;
                        if (owner.scaleType == 1)
                            owner.scaledHeight = owner.scaledWidth * owner.aspectRatio;
                        if (owner.status == 3)
                            owner.scaledHeight = owner.scaledWidth;
                        top = (int) (owner.centerY - owner.scaledHeight / 2);
                        left = 0;
                        AppLog.debug("横マックスtop" + top + "left"
                                + left + "w" + owner.scaledWidth + "h" + owner.scaledHeight);
                        owner.layoutDone = true;
                    }
                    // The same clamp applies vertically. Width is derived back from height through
                    // aspectRatio, or kept equal for the circle.
                    if (owner.scaledHeight > owner.displayHeight) {
                        owner.scaledHeight = owner.displayHeight;
                        if (owner.scaleType == 1)
                            owner.scaledWidth = owner.scaledHeight / owner.aspectRatio;
                        if (owner.status == 3)
                            owner.scaledWidth = owner.scaledHeight;
                        left = (int) (owner.centerX - owner.scaledWidth / 2);
                        top = 0;
                        AppLog.debug("縦マックスtop" + top + "left"
                                + left + "w" + owner.scaledWidth + "h" + owner.scaledHeight);
                        owner.layoutDone = true;
                    }
                    //縦横の小さい方で最小サイズを判定
                    float cropWidth = Math.min(owner.scaledWidth, owner.scaledHeight);
                    //位置調整
                    if (left < 0) {
                        left = 0;
                        owner.centerX = (int) (owner.scaledWidth / 2);
                    }

                    // Each of these edge corrections also moves the stored centre, so later events
                    // in the same pinch grow from the corrected position.
                    if (left + owner.scaledWidth > owner.displayWidth) {
                        left = (int) (owner.displayWidth - owner.scaledWidth);
                        owner.centerX = (int) (left + owner.scaledWidth / 2);
                    }

                    if (top < 0) {
                        top = 0;
                        owner.centerY = (int) (owner.scaledHeight / 2);
                    }

                    if (top + owner.scaledHeight > owner.displayHeight) {
                        top = (int) (owner.displayHeight - owner.scaledHeight);
                        owner.centerY = (int) (top + owner.scaledHeight / 2);
                    }
                    // The smaller side may not drop below 80 dp. At density 2 that is 160 px; a
                    // smaller result returns to the previous size around the current centre.
                    if (cropWidth < 80 * owner.density) {
                        owner.scaledWidth = owner.prevWidth;
                        owner.scaledHeight = owner.prevHeight;
                        left = (int) (owner.centerX - owner.scaledWidth / 2);
                        top = (int) (owner.centerY - owner.scaledHeight / 2);
                    }
                    owner.placeActiveView(left, top, owner.scaledWidth, owner.scaledHeight);
                    break;
                default:
                    break;
            }
            // For the picture this is the only layout of the event. For frames placeActiveView has
            // already laid out the view, and this call repeats it only when no display clamp
            // fired.
            if (!owner.layoutDone)
                owner.activeView.layout(left, top,
                        left + (int) owner.scaledWidth, top + (int) owner.scaledHeight);
            // Saved for the next event's pivot shift and as the fallback when a size is rejected.
            owner.prevWidth = owner.scaledWidth;
            owner.prevHeight = owner.scaledHeight;
            owner.prevLeft = left;
            owner.prevTop = top;
            owner.layoutDone = false;
            return super.onScale(detector);
        }
    }

    /**
     * For status -1 it returns the default onScale result, false, which declines the gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (owner.status == -1) {
            return super.onScale(detector);
        }
        switch (owner.status) {
            case 1:
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // In status 1 the picture's left and top never exceed 0, so their absolute values
                // are the scrolled-off part. Example: left -200, focusX 300 and width 1000 give
                // pivotX 0.5.
                float contentFocusX = focusX + Math.abs(owner.activeView.getLeft());
                float contentFocusY = focusY + Math.abs(owner.activeView.getTop());
                pivotX = (float) contentFocusX / (float) owner.activeView.getWidth();
                pivotY = (float) contentFocusY / (float) owner.activeView.getHeight();
                break;
            case 2:
            case 3:
                owner.layoutDone = false;
                // Frame pinches scale around the frame's current centre.
                owner.centerX = owner.activeView.getLeft() + (int) (owner.activeView.getWidth() / 2);
                owner.centerY = owner.activeView.getTop() + (int) (owner.activeView.getHeight() / 2);
                break;
            default:
                break;
        }
        return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        if (owner.status == -1)
            return;
        // Clearing scaling lets onTouchEvent resume drags, and the new base sizes make the next
        // pinch start from the size the view has now.
        owner.scaling = false;
        owner.baseWidth = owner.activeView.getWidth();
        owner.baseHeight = owner.activeView.getHeight();
        // Blocks drag moves for 100 ms so a finger lifting last after the pinch does not jolt the
        // view.
        owner.resetTouchDelay();

        switch (owner.status) {
            case 1:
                // Only the picture mode notifies the listener here, with state 1.
                owner.tapListener.onTap(owner.status, 1, null);
                break;
            case 2:
            case 3:
                // Positions set with layout() are not kept in LayoutParams, so the frame and both
                // buttons are pinned at their current spots to survive the next layout pass.
                RelativeLayout.LayoutParams pictureScaled = owner.newLayoutParams(owner.baseWidth, owner.baseHeight);
                pictureScaled.setMargins(owner.activeView.getLeft(), owner.activeView.getTop(), 0, 0);
                owner.activeView.setLayoutParams(pictureScaled);
                RelativeLayout.LayoutParams confirmScaled = owner.newLayoutParams(owner.confirmButton.getWidth(), owner.confirmButton.getHeight());
                confirmScaled.setMargins(owner.confirmButton.getLeft(), owner.confirmButton.getTop(), 0, 0);
                owner.confirmButton.setLayoutParams(confirmScaled);
                RelativeLayout.LayoutParams scaleTypeScaled = owner.newLayoutParams(owner.toggleButton.getWidth(), owner.toggleButton.getHeight());
                scaleTypeScaled.setMargins(owner.toggleButton.getLeft(), owner.toggleButton.getTop(), 0, 0);
                owner.toggleButton.setLayoutParams(scaleTypeScaled);
                break;
            default:
                break;
        }
    }
}
