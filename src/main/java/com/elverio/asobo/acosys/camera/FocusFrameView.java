/*
 * Wraps the camera view with an optional square frame: four black containers mask the area above,
 * below, left and right of a centered square, and each holds a thin frame image on its inner edge.
 * The visibility of topContainer is the one frame-mode flag, and it steers three paths. cropBitmap
 * crops a centered square before rotating. onImageReady and the size button choose between this
 * class's square layoutPreview and the superclass layout. isTouchAllowed rejects taps outside the
 * square. A tap places a focus view on viewPanel, clamped inside the active area, and
 * onCaptureComplete removes it.
 */
package com.elverio.asobo.acosys.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.Utils;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

public class FocusFrameView extends CameraView{

    /**
     * Black masks around the square, each holding a frame image on the edge that faces the
     * preview; topContainer's visibility is read as the frame-mode flag.
     */
    protected RelativeLayout topContainer;
    protected ImageView topFrame;
    protected RelativeLayout bottomContainer;
    protected ImageView bottomFrame;
    protected RelativeLayout leftContainer;
    protected ImageView leftFrame;
    protected RelativeLayout rightContainer;
    protected ImageView rightFrame;

    /**
     * Placed inside topContainer; it only receives a bitmap in mode 2, and applyState keeps its
     * visibility equal to shutterText's.
     */
    protected ImageView textImage;

    public FocusFrameView(Context context, int mode) {
        this(context,null,mode);
    }

    public FocusFrameView(Context context, AttributeSet attrs, int mode) {
        super(context, null, mode);

        // 10 dp in pixels, e.g. 20 at density 2.
        padding= (int) (10 * context.getResources().getDisplayMetrics().density);

        RelativeLayout.LayoutParams params;

        // These sizes (100 px bands, 20 px side strips, 316 by 8 frames) only hold until
        // layoutPreview, which sets new layout params on every container and frame.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,100);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topContainer = new RelativeLayout(context);
        topContainer.setBackgroundColor(Color.BLACK);
        basePanel.addView(topContainer,params);

        RelativeLayout.LayoutParams frameViewParams;
        topFrame =new ImageView(context);
        topFrame.setImageResource(R.drawable.acosys_frame_h);
        topFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        // Frames start invisible; layoutPreview is what shows them.
        topFrame.setVisibility(View.INVISIBLE);
        frameViewParams=new RelativeLayout.LayoutParams(316,8);
        frameViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        frameViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        topContainer.addView(topFrame,frameViewParams);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,100);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomContainer = new RelativeLayout(context);
        bottomContainer.setBackgroundColor(Color.BLACK);
        basePanel.addView(bottomContainer,params);

        bottomFrame =new ImageView(context);
        bottomFrame.setImageResource(R.drawable.acosys_frame_h);
        bottomFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        bottomFrame.setVisibility(View.INVISIBLE);
        frameViewParams=new RelativeLayout.LayoutParams(316,8);
        frameViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        frameViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomContainer.addView(bottomFrame,frameViewParams);

        params = new RelativeLayout.LayoutParams(20,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftContainer = new RelativeLayout(context);
        leftContainer.setBackgroundColor(Color.BLACK);
        basePanel.addView(leftContainer,params);

        leftFrame =new ImageView(context);
        leftFrame.setImageResource(R.drawable.acosys_frame_v);
        leftFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        leftFrame.setVisibility(View.INVISIBLE);
        frameViewParams = new RelativeLayout.LayoutParams(8,316);
        frameViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frameViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftContainer.addView(leftFrame,frameViewParams);

        params = new RelativeLayout.LayoutParams(20,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightContainer = new RelativeLayout(context);
        rightContainer.setBackgroundColor(Color.BLACK);
        basePanel.addView(rightContainer,params);

        rightFrame =new ImageView(context);
        rightFrame.setImageResource(R.drawable.acosys_frame_v);
        rightFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        rightFrame.setVisibility(View.INVISIBLE);
        frameViewParams = new RelativeLayout.LayoutParams(8,316);
        frameViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        frameViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightContainer.addView(rightFrame,frameViewParams);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The text image fills topContainer, centered, with 20 px kept clear above and below.
        layoutParams.setMargins(0, 20, 0, 20);

        textImage = new ImageView(context);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        if(mode == 2){
            Bitmap bitmap = BitmapFactory
                    .decodeResource(getResources(), R.drawable.acosys_frame_text, options);
            textImage.setImageBitmap(bitmap);
        }
        textImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topContainer.addView(textImage, layoutParams);

        rotateButton.setVisibility(View.VISIBLE);

        // Must run after the containers and textImage exist, since applyState invalidates the
        // containers and copies shutterText's visibility to textImage.
        applyState(0);

        // The size button, which toggles frame mode, is kept only in mode 1.
        if(mode!=1){
            sizeButton.setVisibility(View.GONE);
        }

        // Modes 1 and 4 start in full-screen mode: INVISIBLE is not VISIBLE, so isFrameVisible
        // returns false.
        if (mode == 4 || mode == 1) {
            setFrameVisibility(View.INVISIBLE);
        }

        // The shutter button is hidden in every mode.
        shutterButton.setVisibility(View.GONE);

    }

    /**
     * basePanel and all four masks change together, so the masks and their parent panel switch as
     * one.
     */
    private void setFrameVisibility(final int visibility) {
        basePanel.setVisibility(visibility);
        topContainer.setVisibility(visibility);
        bottomContainer.setVisibility(visibility);
        leftContainer.setVisibility(visibility);
        rightContainer.setVisibility(visibility);
    }

    /**
     * Only VISIBLE counts as frame mode; INVISIBLE and GONE both mean full screen.
     */
    private boolean isFrameVisible() {
        return topContainer.getVisibility() == View.VISIBLE;
    }


    /** フレームモードでは画像を正方形に切り取ってから回転、そうでない場合は回転のみ適用して返します。 */
    @Override
    protected Bitmap cropBitmap(Bitmap source, Matrix matrix, int width, int height) {
        Bitmap bitmap;

        // Full screen: the whole width by height source goes through the matrix in one call.
        if(!isFrameVisible()){
            bitmap=Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
        }else{
            //画像の中央を正方形に切り取り
            final int w = Math.min(width, height);
            final int h = Math.max(width, height);

            final int diff = Math.abs(width - height);
            // x is half the size difference, which centers the crop; a 1920 by 1080 source gives w
            // 1080, diff 840 and x 420, keeping columns 420 to 1499.
            final int x = diff >> 1;
            Bitmap src;

            // Landscape or square sources are cropped along x, portrait ones along y; a square
            // source gets x 0 and is copied whole.
            if (width >= height) {
                src = Bitmap.createBitmap(source, x, 0, w, w, null, true);
            } else {
                src = Bitmap.createBitmap(source, 0, x, w, w, null, true);
            }

            // The matrix is applied to the already cropped square rather than to the full source.
            bitmap = Bitmap.createBitmap(src, 0, 0, w, w, matrix, true);
            // createBitmap may return its input unchanged; recycling src only when a new bitmap
            // came back keeps the returned one usable.
            if (bitmap != src) {
                src.recycle();
            }
        }
        return bitmap;
    }

    /** フレームモード以外ではフレームを非表示にしてからプレビュー画面を更新します。 */
    @Override
    public void onImageReady() {

        // Full screen switches the masks to GONE so they take no room, then calls the superclass
        // layout directly, because this class's layoutPreview would show basePanel and the frames
        // again and shrink captureImage to a square.
        if(!isFrameVisible()){

            setFrameVisibility(View.GONE);
            super.layoutPreview();

        }else{

            // Frame mode shows the masks again before the square layout sizes them.
            setFrameVisibility(View.VISIBLE);
            layoutPreview();
        }



    }

    /** 文字枠画像の表示状態をシャッター文字に合わせ、ボタン類を前面に表示させます。 */
    @Override
    protected void applyState(final int state) {

        // Runs first so shutterText already has its new visibility when textImage copies it.
        super.applyState(state);

        if (textImage != null) {
            textImage.setVisibility(shutterText.getVisibility());
        }

        // Each bringToFront lifts a view above the others, so the tutorial ends up topmost, then
        // the shutter button, then the shutter text.
        shutterText.bringToFront();
        shutterButton.bringToFront();

        // The masks are redrawn after the reordering above.
        topContainer.invalidate();
        bottomContainer.invalidate();
        leftContainer.invalidate();
        rightContainer.invalidate();

        if (tutorialContainer != null) {
            tutorialContainer.bringToFront();
        }

    }

    /** クリックでフレームモードを切り替え、ボタン画像とプレビュー画面を更新します。 */
    @Override
    public void onSizeButtonClicked(View view)  {

        // The superclass handling runs before the mode is flipped.
        super.onSizeButtonClicked(view);

        final ImageView button = (ImageView)view;

        // The current flag decides the new mode: a shown frame becomes full screen and the
        // reverse. The button image is swapped to match, and the layout choice is the same as in
        // onImageReady.
        if(isFrameVisible()){

            setFrameVisibility(View.GONE);
            button.setImageResource(R.drawable.btn_cam_rec);
            super.layoutPreview();

        }else{

            setFrameVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.btn_cam_all);
            layoutPreview();

        }
    }

    /** タップ位置にフォーカス枠を表示してフォーカスを合わせます。フレームモードで枠外をタップした場合は true を返します。 */
    @Override
    protected boolean isTouchAllowed(final float tapX, final float tapY) {

        int left,top,width,height;

        // xDiff and yDiff are the margins around a preview centered in viewPanel; a 1080 by 1920
        // panel with a 1080 by 1440 preview gives 0 and 240.
        final int previewBaseWidth = viewPanel.getWidth();
        final int previewBaseHeight = viewPanel.getHeight();
        final int previewWidth = cameraController.getViewSize()[0];
        final int previewHeight = cameraController.getViewSize()[1];
        final int xDiff=(previewBaseWidth-previewWidth)/2;
        final int yDiff=(previewBaseHeight-previewHeight)/2;


        // The focus square is 80 dp, e.g. 160 px at density 2.
        final int focusFrameSize = (int)( 80 * density );

        //レイアウトの大きさ指定並びに位置調整
        int focusLeft = (int)(tapX-focusFrameSize/2)+xDiff;
        // The focus square is centered on the tap and shifted by the margins: tap (500, 600), size
        // 160 and yDiff 240 give left 420 and top 760.
        int focusTop = (int)(tapY-focusFrameSize/2)+yDiff;
        AppLog.debug("previewBase"+previewBaseWidth+"w"+previewBaseHeight+"h"+tapX+"tapX"+tapY+"tapY"+previewWidth+"surW"+previewHeight+"surH");
        AppLog.debug("ベースとSurfaceのサイズ差"+xDiff+"l"+yDiff+"t"+focusLeft+"left"+focusTop+"top");


        if (isFrameVisible()) {
            //フレームモード時
            AppLog.debug("正方形");
            // The square's bounds come from the inner edges of the left, top and right masks; its
            // height is taken equal to its width.
            left=leftContainer.getRight();
            top=topContainer.getBottom();
            width=rightContainer.getLeft()-left;

            //タップがフレーム外の場合は状態を戻して終了
            if(tapX<left||tapX>left+width||yDiff+tapY<top||yDiff+tapY>top+width){

                // A tap outside the square resets the controller to state 1 and returns true
                // without moving the focus.
                AppLog.debug("枠外タップ");
                cameraController.setState(1);
                return true;
            }
            height=width;
        }else{
            AppLog.debug("フル画面");
            // Full screen: the allowed area is the preview rectangle inside viewPanel.
            left=xDiff;
            top=yDiff;
            width=previewWidth;
            height=previewHeight;
        }

        AppLog.debug(left+"l"+top+"t"+width+"w"+height+"h");


        //フォーカス枠が範囲内に収まるように位置を補正

        if(focusLeft<left){
            // Clamping checks the left edge, then the right: left 0, width 1080 and size 160 turn
            // a focusLeft of 1000 into 920. If the area is narrower than the square, the right
            // clamp wins.
            focusLeft=left;
        }

        if(focusLeft+focusFrameSize>left+width){
            focusLeft=width+left-focusFrameSize;
        }

        // Top and bottom are clamped the same way, with the bottom checked last.
        if(focusTop<top){
            focusTop=top;
        }

        if(focusTop+focusFrameSize>top+height){
            focusTop=top+height-focusFrameSize;
        }


        // The margins place the square absolutely from viewPanel's top-left corner.
        final RelativeLayout.LayoutParams focusFrameParams = new RelativeLayout.LayoutParams(focusFrameSize, focusFrameSize);
        focusFrameParams.setMargins(focusLeft,focusTop,0,0);
        ((RelativeLayout)focusView.findViewById(R.id.focus_frame)).setVisibility(View.VISIBLE);
        // focusView is added here and removed in onCaptureComplete; a failed capture leaves it
        // attached, so it is taken off first.
        viewPanel.removeView(focusView);
        viewPanel.addView(focusView, focusFrameParams);

        //タップ位置にフォーカスを設定
        cameraController.focusAt(tapX, tapY);

        // Focus is requested at the raw tap point, not at the clamped square; this path returns
        // false.
        return false;
    }

    /** フレーム画像と文字枠画像を解放します。 */
    @Override
    protected void release() {

        // The superclass is released before this class drops its frame drawables and the text
        // image.
        super.release();

        topFrame.setImageDrawable(null);
        bottomFrame.setImageDrawable(null);
        leftFrame.setImageDrawable(null);
        rightFrame.setImageDrawable(null);

        Utils.recycleImage(textImage);

    }

    /** フレームに合わせた縦横比、サイズでプレビュー画面とフレームを表示及び撮影ボタン等を反映させます。 */
    @Override
    protected void layoutPreview() {

        // Controls are laid out before the square sizes are computed.
        layoutControls();

        // previewSize is the square's side, space the left and right margin, spacePortrait the top
        // and bottom; a 1080 by 1920 view with previewSize 1080 gives space 0 and spacePortrait
        // 420.
        final int previewSize = cameraController.getFitSize(false);
        final int space = (viewWidth - previewSize) >> 1;
        final int spacePortrait = (viewHeight - previewSize) >> 1;

        // Frame thickness scales with width at 8 px per 640; a width of 1080 gives 13 after
        // integer division, so the top and bottom frames span 1080 plus 26.
        final int frameThickness = viewWidth * 8 / 640 ;
        final int totalThickness = frameThickness + frameThickness;

        RelativeLayout.LayoutParams params;

        // Each mask is resized to its margin and brought to front so it covers the preview outside
        // the square, with its frame on the inner edge.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,spacePortrait);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topContainer.setLayoutParams(params);
        topContainer.bringToFront();
        params = new RelativeLayout.LayoutParams(previewSize+totalThickness,frameThickness);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        topFrame.setLayoutParams(params);
        topFrame.setVisibility(View.VISIBLE);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,spacePortrait);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomContainer.setLayoutParams(params);
        bottomContainer.bringToFront();
        params = new RelativeLayout.LayoutParams(previewSize+totalThickness,frameThickness);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomFrame.setLayoutParams(params);
        bottomFrame.setVisibility(View.VISIBLE);

        params = new RelativeLayout.LayoutParams(space,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        leftContainer.setLayoutParams(params);
        leftContainer.bringToFront();
        params = new RelativeLayout.LayoutParams(frameThickness,previewSize+totalThickness);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Side frames start one thickness above the square and run previewSize plus two
        // thicknesses, so they meet the top and bottom frames at the corners.
        params.setMargins(0,spacePortrait-frameThickness, 0, 0);
        leftFrame.setLayoutParams(params);
        leftFrame.setVisibility(View.VISIBLE);

        params = new RelativeLayout.LayoutParams(space,RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightContainer.setLayoutParams(params);
        rightContainer.bringToFront();
        params = new RelativeLayout.LayoutParams(frameThickness,totalThickness+previewSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0,spacePortrait-frameThickness, 0, 0);
        rightFrame.setLayoutParams(params);
        rightFrame.setVisibility(View.VISIBLE);

        params = new RelativeLayout.LayoutParams(previewSize, previewSize);
        params.setMargins(space, spacePortrait, space, spacePortrait);
        // captureImage is sized to the square, with margins matching the masks.
        captureImage.setLayoutParams(params);

        // basePanel is shown explicitly because setFrameVisibility may have hidden it.
        basePanel.setVisibility(View.VISIBLE);

    }

    /** 非表示のフォーカス枠を中央に配置してフォーカスを要求します。 */
    @Override
    protected void onCaptureUnavailable() {

        // The focus view is centered with its frame hidden, so focus is requested without a
        // visible marker.
        final int focusFrameSize = (int)( 80 * density );

        //レイアウトの大きさ指定並びに位置調整
        final RelativeLayout.LayoutParams focusFrameParams = new RelativeLayout.LayoutParams(focusFrameSize, focusFrameSize);

        focusFrameParams.addRule( RelativeLayout.CENTER_IN_PARENT );
        ((RelativeLayout)focusView.findViewById(R.id.focus_frame)).setVisibility(View.INVISIBLE);
        // Removing first avoids adding a view that still has a parent, which addView rejects with
        // IllegalStateException.
        viewPanel.removeView(focusView);
        viewPanel.addView(focusView, focusFrameParams);
        cameraController.requestFocus();

    }

    //フォーカス枠を取り除く
    @Override
    protected void onCaptureComplete() {
        super.onCaptureComplete();
        viewPanel.removeView(focusView);
    }

}
