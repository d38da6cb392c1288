/*
 * A full-screen camera overlay that slides up into a parent view, hosts the CameraRecorder preview
 * and hands the capture result back through a ResultCallback. The expected order is: construct,
 * then showIn adds and animates it; ShowAnimationListener and ShowLayoutRunnable then attach the
 * controller and call startSensors, which begins the preview. From then on, controller events
 * arrive through CameraEventListener and drive applyState, layoutPreview and showCapturedImage,
 * while button taps go through ButtonClickListener. close slides the overlay out, and
 * HideAnimationListener then closes the controller, reports -1 and calls release; detach does the
 * same teardown at once, without the animation or the callback.
 */
package com.elverio.asobo.acosys.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.asobo.acosys.components.CustomCheckBox;
import com.elverio.asobo.acosys.core.GuideButtonPrefs;
import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class CameraView extends RelativeLayout {
    protected RelativeLayout basePanel;
    protected RelativeLayout buttonPanel;
    protected RelativeLayout captionPanel;
    protected ImageView okButton;
    protected ImageView retryButton;
    protected RelativeLayout shutterButton;
    protected ImageView reverseButton;
    protected ImageView rotateButton;
    protected ImageView captureImage;
    protected ImageView changeButton;
    protected ImageView sizeButton;
    protected ProgressBar progressBar;
    /**
     * Set by showIn. When it is 1 the controller is attached for video, the mirror button is
     * hidden and OK returns videoPath instead of the bitmap.
     */
    protected int captureMode;
    protected ResultCallback callback;
    protected int viewWidth;
    protected int viewHeight;
    protected ViewGroup parentView;
    /**
     * Holds the transformed result of the latest capture. mirrorImage and rotateImage replace it,
     * and it goes to the callback on OK (when captureMode is not 1) and on close.
     */
    protected Bitmap capturedBitmap;
    protected float offsetY;
    protected Context context;
    protected float density;
    protected String videoPath;

    protected RelativeLayout viewPanel;
    /**
     * Always 0 here; ShowLayoutRunnable subtracts twice this value from the preview width.
     */
    protected int padding;
    protected RelativeLayout focusView;
    protected SensorManager sensorManager;
    protected CameraRecorder cameraController;
    protected RelativeLayout tutorialContainer;
    protected TextView shutterText;
    protected boolean switching;

    /**
     * Both flags record whether startSensors registered sensorListener, so release unregisters
     * only when something was registered.
     */
    protected boolean magneticRegistered;
    protected boolean accelRegistered;

    /**
     * Field initializers run before the constructor body, so these listeners already exist when
     * the constructor wires the buttons and creates the controller.
     */
    protected View.OnClickListener clickListener = new ButtonClickListener(this);
    protected SensorEventListener sensorListener = new SensorListener(this);
    protected ResultCallback cameraListener = new CameraEventListener(this);

    /**
     * Called from applyState state 7 only when the controller supports focus areas. Returning true
     * makes applyState return early and leave every view unchanged; this base version always does.
     */
    protected boolean isTouchAllowed(float arg1, float arg2) {
        return true;
    }

    /**
     * Called when a shutter tap is refused because captureMode is not 1, and when a touch arrives
     * but focus areas are not supported.
     */
    protected void onCaptureUnavailable() {
    }

    /**
     * Called right after showCapturedImage for event 3.
     */
    protected void onCaptureComplete() {
    }

    public void onSizeButtonClicked(View arg1) {
    }

    public CameraView(Context context, AttributeSet attrs, int level) {
        super(context, attrs);
        // mode must be set before the controller is created below, because setEnabled reads it.
        this.mode = level;
        this.context = context;
        this.padding = 0;
        // Layout inflation用の中間変数
        LayoutInflater inflant = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflant.inflate(R.layout.camera_pnl, this);
        viewPanel = (RelativeLayout) view.findViewById(R.id.view_pnl);
        basePanel = (RelativeLayout) view.findViewById(R.id.base_pnl);
        buttonPanel = (RelativeLayout) view.findViewById(R.id.btn_pnl);
        captionPanel = (RelativeLayout) view.findViewById(R.id.cap_pnl);
        okButton = (ImageView) view.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(clickListener);
        retryButton = (ImageView) view.findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(clickListener);
        shutterButton = (RelativeLayout) view.findViewById(R.id.shutter);
        shutterButton.setOnClickListener(clickListener);
        reverseButton = (ImageView) view.findViewById(R.id.reverse_btn);
        reverseButton.setOnClickListener(clickListener);
        rotateButton = (ImageView) view.findViewById(R.id.rote_btn);
        rotateButton.setOnClickListener(clickListener);
        captureImage = (ImageView) view.findViewById(R.id.cap_image);
        changeButton = (ImageView) view.findViewById(R.id.btn_change);
        changeButton.setOnClickListener(clickListener);
        sizeButton = (ImageView) view.findViewById(R.id.btn_size);
        sizeButton.setOnClickListener(clickListener);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        shutterText = (TextView) view.findViewById(R.id.shutter_text);

        // Every control starts disabled and hidden. applyState and showCapturedImage reveal them
        // later as the controller reports states.
        okButton.setEnabled(false);
        retryButton.setEnabled(false);
        shutterButton.setEnabled(false);
        reverseButton.setEnabled(false);
        rotateButton.setEnabled(false);
        okButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        shutterText.setVisibility(View.GONE);
        reverseButton.setVisibility(View.GONE);
        rotateButton.setVisibility(View.GONE);
        shutterButton.setVisibility(View.GONE);
        captureImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        changeButton.setVisibility(View.GONE);
        sizeButton.setVisibility(View.GONE);
        rotateButton.setVisibility(View.GONE);
        basePanel.setVisibility(View.GONE);

        sensorManager = (SensorManager) this.context
                .getSystemService(Context.SENSOR_SERVICE);

        // Passing cameraListener routes every controller event to CameraEventListener. The
        // controller is enabled only when mode is 2.
        cameraController = CameraRecorder.create(this.context, cameraListener);
        cameraController.setEnabled(mode == 2);
        LayoutInflater layoutBase = LayoutInflater.from(this.context);
        focusView = (RelativeLayout) layoutBase.inflate(R.layout.camera_focus,
                null);
        ScreenInfo screenInfo = new ScreenInfo(this.context);
        density = screenInfo.getDensity();
        // The tutorial is built only while its guide key is not marked shown. It stays INVISIBLE
        // until applyState state 1 shows it, and TutorialClickListener removes it on tap.
        if (!GuideButtonPrefs.isGuideShown(this.context, "message_tutorial")) {
            tutorialContainer = (RelativeLayout) findViewById(R.id.tutorial_con);
            tutorialContainer.setVisibility(View.INVISIBLE);
            RelativeLayout rl = (RelativeLayout) layoutBase.inflate(
                    R.layout.camera_tutorial, null);
            CustomCheckBox cb = (CustomCheckBox) rl
                    .findViewById(R.id.nomore_checkbox);
            cb.setIconResources(R.drawable.disable_check, R.drawable.nocheck,
                    R.drawable.checkbox);
            String labelText = getResources().getString(R.string.guide_nomore);
            cb.setText(labelText);
            cb.setTextColor(Color.BLACK);
            // The values are multiplied by density so they keep the same physical size; for
            // example, 5 becomes 10 px at density 2.
            cb.setLabelShadow(5 * density, 1 * density, 1 * density,
                    Color.WHITE);
            rl.setClickable(true);
            rl.setOnClickListener(new TutorialClickListener(this, rl, cb));
            tutorialContainer.addView(rl);
        }

    }

    /**
     * Set from the constructor's level. 2 enables the controller and shows the mirror and rotate
     * buttons after a capture; 1 lets applyState show the size button together with the shutter.
     */
    public int mode;

    /**
     * Runs for event 3. A non-null bitmap is transformed with the controller's matrix into
     * capturedBitmap. With a null bitmap, capturedBitmap keeps whatever it held before, which is
     * null after a retry.
     */
    protected void showCapturedImage(Bitmap bitmap) {
        //キャプチャした画面を表示する
        Bitmap cap = null;
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Matrix matrix = cameraController.getMatrix();
            //cropBitmapで画像を変換
            cap = cropBitmap(bitmap, matrix, w, h);
            capturedBitmap = cap;
            AppLog.debug("撮影した画像を表示するw" + w + "h" + h);
        }

        //キャプチャー成功時
        progressBar.setVisibility(View.GONE);
        //OKボタンの表示
        okButton.setVisibility(View.VISIBLE);

        if (mode == 2) {
            reverseButton.setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
        } else {
            reverseButton.setVisibility(View.GONE);
            rotateButton.setVisibility(View.GONE);
        }
        //Retryボタンの表示
        retryButton.setVisibility(View.VISIBLE);
        // This hook runs before the image is set on captureImage, so an override sees
        // capturedBitmap but not yet the updated view.
        onImageReady();

        //キャプチャーされた画像の表示
        captureImage.setImageBitmap(capturedBitmap);
        captureImage.setVisibility(View.VISIBLE);
    }
    
    /**
     * Copies the whole bitmap through the matrix with filtering. The output size follows the
     * matrix, so a 90° rotation of a 640x480 image gives 480x640. A subclass may override this to
     * crop.
     */
    protected Bitmap cropBitmap(Bitmap bitmap, Matrix matrix, int w, int h) {
    	return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    public void onImageReady(){
        
    }

    
    /**
     * Starts from defaults (transparent caption, shutter and result buttons hidden and disabled)
     * and changes only what the given state needs. States 0, 2, 3, 5 and any unknown value
     * therefore hide everything the block below controls.
     */
    protected void applyState(int state) {

        int captionColor = Color.TRANSPARENT;
        String captionText = null;
        boolean shutter = false;
        boolean enableButton = false;
        int captureVisibility = View.GONE; //カメラ切替ボタンの表示状態
        int buttonVisibility = View.GONE;  //OK,NG等のボタン群の表示状態
        switch (state) {
        case 0:
            break;
        // State 1 is ready to shoot: the shutter is shown and enabled, the change button appears
        // on dual-camera devices, and the tutorial is raised above the preview.
        case 1:
            //変更ボタンの表示/非表示
            if (cameraController.isDualCamera()) {
                captureVisibility = View.VISIBLE;
            }
            //キャプションの設定
            if (captureMode == 1) {
                captionText = "画面タップで録画開始";
            } else {
                captionText = "画面タップで撮影";
            }
            if (tutorialContainer != null) {
                tutorialContainer.setVisibility(View.VISIBLE);
                tutorialContainer.bringToFront();
            }
            
            //シャッター系の表示/非表示
            shutter = true;
            break;
        case 2:
            break;
        case 3:
            break;
        // The result buttons appear and are enabled. The caption background turns black only when
        // captureMode is 0.
        case 4:
            //OK,NG等のボタン群を表示
            if (captureMode == 0) {
                captionColor = Color.BLACK;
            }
            buttonVisibility = View.VISIBLE;
            enableButton = true;
            break;
        case 5:
            break;
        // The shutter stays visible so that a tap reaches stopCapture in ButtonClickListener. When
        // captureMode is not 1, captionText stays null, so the previous caption text remains.
        case 6:
            if (captureMode == 1) {
                captionText = "画面タップで録終了";
            }
            shutter = true;
            break;
        // When focus areas are supported and isTouchAllowed accepts the point, the method returns
        // without changing any view. In every other case, the defaults below hide the shutter and
        // the result buttons.
        case 7:
            PointF touch = cameraController.getTouchPoint();
            boolean accept = cameraController.supportsFocusArea();
            if (accept) {
                boolean focused = isTouchAllowed(touch.x, touch.y);
                if(focused) {
                    return;
                }
            }
            else {
                
                Toast toast = Toast.makeText(context, getResources().
                        getString(R.string.toast_touch_not_available), 
                                    Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                onCaptureUnavailable();
            }
            AppLog.debug("タッチ" + touch.x + "x" + touch.y + "y" + accept);
            break;
        }

        captionPanel.setBackgroundColor(captionColor);
        if (captionText != null) {
            shutterText.setText(captionText);
        }
        // The caption and the shutter are shown and hidden together.
        shutterText.setVisibility(shutter ? View.VISIBLE : View.GONE);
        shutterButton.setVisibility(shutter ? View.VISIBLE : View.GONE);
        // The size button appears only in mode 1, and then only together with the shutter.
        if (mode != 1) {
            sizeButton.setVisibility(View.GONE);
        }
        else {
            sizeButton.setVisibility(shutter ? View.VISIBLE : View.GONE);
        }
        
        buttonPanel.setVisibility(buttonVisibility);
        AppLog.debug(cameraController.isDualCamera() + "カメラ切替" + captureVisibility);
        // On single-camera devices the change button is never touched, so it keeps the GONE set in
        // the constructor.
        if (cameraController.isDualCamera()) {
            changeButton.setVisibility(captureVisibility);
        }
        shutterButton.setEnabled(shutter);
        okButton.setEnabled(enableButton);
        retryButton.setEnabled(enableButton);
        reverseButton.setEnabled(enableButton);
        rotateButton.setEnabled(enableButton);

        // The progress bar is left as it is in states 2 and 3 and hidden in every other state.
        if (state == 2 || state == 3) {
            AppLog.debug("カメラ状態変化に応じて、各Viewを制御する");
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The parent's size is read here and used later for the preview size, the margins and the
     * caption position, so the parent must already be laid out; otherwise both values are 0.
     */
    public void showIn(ViewGroup parent, int offset, int level,
            ResultCallback cb) {
        
        //動画の場合は、反転ボタンは出さない
        parentView = parent;
        offsetY = offset;
        captureMode = level;

        callback = cb;
        if (captureMode == 1) {
            reverseButton.setVisibility(View.GONE);
        }
        viewHeight = parent.getHeight();
        viewWidth = parent.getWidth();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        parentView.addView(this, params);

        //画面最下部から出す
        ScreenInfo screenInfo = new ScreenInfo(context);
        int screenHeight = screenInfo.getScreenHeight();
        // Slides from one screen height below its final place up to its final place, in 250 ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0,
                screenHeight, 0);
        animation.setDuration(250L);
        setAnimation(animation);
        startAnimation(animation);

        // ShowAnimationListener attaches the camera only after the slide ends, so the preview does
        // not start while the view is still moving.
        animation.setAnimationListener(new ShowAnimationListener(this));
    }

    /**
     * Shown for event 9 with an empty title. The dialog cannot be cancelled, and its OK button
     * only dismisses it.
     */
    protected void showAlert(String title, String hints) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(hints);
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Undoes what setup and showIn did: it clears the bitmap reference, unregisters the sensors,
     * clears keep-screen-on when the context is an Activity, and removes the click listeners so
     * later taps do nothing. It then deletes the entries directly inside the external storage
     * "temp" directory; listFiles returns null when that directory does not exist, and the check
     * covers that case.
     */
    protected void release() {

        if (capturedBitmap != null) {
            capturedBitmap = null;
        }

        if (magneticRegistered || accelRegistered) {
            sensorManager.unregisterListener(sensorListener);
            magneticRegistered = false;
            accelRegistered = false;
        }
        if (context instanceof Activity) {
            ((Activity) context).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        captureImage.setImageDrawable(null);

        okButton.setOnClickListener(null);
        retryButton.setOnClickListener(null);
        shutterButton.setOnClickListener(null);
        reverseButton.setOnClickListener(null);
        rotateButton.setOnClickListener(null);
        changeButton.setOnClickListener(null);
        sizeButton.setOnClickListener(null);

        //一時ファイルを削除
        String tempPath = Environment.getExternalStorageDirectory().getPath()
                + File.separator + "temp";

        File dir = new File(tempPath);
        File[] fileList = dir.listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File f : fileList) {
                f.delete();
            }
        }
    }

    /**
     * Runs for event 7. It positions the caption 1.5 times its own height above the view's bottom;
     * for example, a measured height of 40 gives a top margin of viewHeight - 60. captureImage
     * gets the controller's fitted size and is centred, so the captured image lies over the
     * preview.
     */
    protected void layoutPreview() {

        //レイアウトを更新する
        layoutControls();
        ViewGroup.LayoutParams param = shutterText.getLayoutParams();
        RelativeLayout.LayoutParams targetParam = (RelativeLayout.LayoutParams) param;
        shutterText.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        int height = shutterText.getMeasuredHeight();
        height += height >> 1;
        targetParam.setMargins(0, viewHeight - height, 0, 0);
        int w = cameraController.getFitSize(false);
        int h = cameraController.getFitSize(true);

        RelativeLayout.LayoutParams viewParam = new LayoutParams(w, h);
        //中央寄せにする
        viewParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        captureImage.setLayoutParams(viewParam);
    }

    public void slideOut() {

        //画面最下部へ隠す
        ScreenInfo screenInfo = new ScreenInfo(context);
        int m_iScreenH = screenInfo.getScreenHeight();
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                m_iScreenH);
        animation.setDuration(250L);
        setAnimation(animation);
        startAnimation(animation);

        // Fill-after keeps the view off-screen after the animation, until HideAnimationListener
        // removes it.
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setAnimationListener(new HideAnimationListener(this));

    }

    /** Back key: slides the overlay out, which closes the camera and reports -1. */
    public void close() {
        slideOut();
    }

    /**
     * Tears down at once, with no animation and no callback. The controller is closed before the
     * view is removed and released.
     */
    public void detach() {
        cameraController.close();
        parentView.removeView(this);
        release();
    }

    /**
     * Assumes the context is an Activity. It registers sensorListener once for every magnetic and
     * accelerometer sensor found and sets the matching flag, then starts the preview.
     * ShowLayoutRunnable calls it after the slide-in.
     */
    protected void startSensors() {
        ((Activity) context).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        List<Sensor> sensorList = sensorManager
                .getSensorList(Sensor.TYPE_ALL);

        Iterator<Sensor> i = sensorList.iterator();
        while (i.hasNext()) {
            Sensor sensor = i.next();
            int type = sensor.getType();
            if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                // 磁気センサーのリスナを登録
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_UI);
                magneticRegistered = true;
            } else if (type == Sensor.TYPE_ACCELEROMETER) {
                //加速度センサーのリスナを登録
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_UI);
                accelRegistered = true;
            }
        }
        cameraController.beginPreview();
    }

    /**
     * Flips capturedBitmap horizontally with a scale of -1 on x. It assumes a bitmap exists; its
     * button is enabled only in state 4.
     */
    protected void mirrorImage() {

        // 反転
        Matrix mx = new Matrix();
        //Matrixにscaleを設定
        mx.preScale(-1.0f, 1.0f);
        int w = capturedBitmap.getWidth();
        int h = capturedBitmap.getHeight();
        capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, w, h, mx,
                true);
        captureImage.setImageBitmap(capturedBitmap);
    }

    /**
     * Each tap rotates by 90° clockwise and swaps the width and height, so a 640x480 image becomes
     * 480x640.
     */
    protected void rotateImage() {
        // 回転
        Matrix mx = new Matrix();
        //Matrixに回転を設定
        mx.postRotate(90.0f);
        int w = capturedBitmap.getWidth();
        int h = capturedBitmap.getHeight();
        capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, w, h, mx,
                true);
        captureImage.setImageBitmap(capturedBitmap);
    }

    /**
     * Places the change button by its right margin and the size button by its left margin, each 10
     * dp inside the edges of the fitted preview. For example, with viewWidth 1080, a fitted width
     * of 810 and density 2, both side margins are 135 + 20 = 155 and the bottom margin is 20.
     */
    protected void layoutControls() {
        float density = context.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = changeButton.getLayoutParams();
        RelativeLayout.LayoutParams targetParam = (RelativeLayout.LayoutParams) params;

        int width = cameraController.getFitSize(false);
        int w = (int) (((viewWidth - width) >> 1) + (density * 10));
        int h = (int) (density * 10);
        targetParam.setMargins(0, 0, w, h);
        AppLog.debug("m_iViewW" + viewWidth + "iW" + width);

        params = sizeButton.getLayoutParams();
        targetParam = (RelativeLayout.LayoutParams) params;
        w = (int) (((viewWidth - width) / 2) + (density * 10));
        targetParam.setMargins(w, 0, 0, h);
    }

}
