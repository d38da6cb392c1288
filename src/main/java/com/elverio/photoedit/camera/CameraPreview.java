/*
 * Runs the legacy android.hardware.Camera for a live preview, pinch zoom, flash selection and
 * still capture, working with the helper callback classes that read and write its fields directly.
 * Start-up goes through startPreview, which adds a surface whose SurfaceCallbackImpl opens the
 * camera; surfaceChanged then calls applyPreviewSize, and the preview starts once both openCamera
 * and applyPreviewSize have set their bit in zoomLevel. Capture runs autoFocus, AutoFocusListener,
 * FocusRetryTask, takePicture and then PictureCallbackImpl, gated by the numeric state field,
 * where 5 means stopped. A cameraId of -1 means the camera opened by Camera.open() with no ID.
 */
package com.elverio.photoedit.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.acosys.view.GestureSurfaceView;
import com.elverio.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Camera APIを使ったプレビュー表示と静止画撮影。
 */
public class CameraPreview extends BaseRecorder
{
    /**
     * Null until SurfaceCallbackImpl.surfaceCreated opens it, and again after surfaceDestroyed
     * releases it; switchCamera replaces it with a newly opened camera.
     */
    protected Camera camera = null;
    /**
     * Fetched fresh from the camera in applyPreviewSize; applyZoom, applyFlashMode and
     * isFlashOnSupported read and edit this copy, so they rely on applyPreviewSize having run for
     * the current camera.
     */
    protected Camera.Parameters cameraParams;
    protected SurfaceHolder surfaceHolder;
    /**
     * -1 selects Camera.open() with no ID, any other value is passed to Camera.open(int);
     * switchCamera turns ID 0 back into -1.
     */
    protected int cameraId;
    protected GestureSurfaceView previewSurface;
    /**
     * Each callback holds this instance and works on its fields directly.
     */
    protected Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
    protected Camera.ShutterCallback shutterCallback = new ShutterListener(this);
    protected Camera.PictureCallback pictureCallback = new PictureCallbackImpl(this);
    protected SurfaceHolder.Callback surfaceCallback = new SurfaceCallbackImpl(this);

    public CameraPreview(Context context, ResultCallback listener)
    {
        super(context, listener);
    }

    /*
     * 端末のカメラのプレビュー・撮影の組み合わせによる「共通するアスペクト比」を返す。
     * （そういう組み合わせがない場合は0.0を返す）
     */
    private float findCommonAspectRatio(float aspectOfScreen)
    {
        // Both lists are ordered closest to the screen ratio first, so the first preview ratio
        // also found among picture ratios is the closest shared one; matching is exact Float
        // equality, which holds for 1280x720 and 1920x1080 because both divide to the same float
        // 1.7777778.
        ArrayList<Float> listOfPreview = listAspectRatios(cameraParams.getSupportedPreviewSizes(), aspectOfScreen);
        ArrayList<Float> listOfPicture = listAspectRatios(cameraParams.getSupportedPictureSizes(), aspectOfScreen);
        AppLog.debug("プレビューアスペクト比一覧" + listOfPreview);
        AppLog.debug("撮影アスペクト比一覧" + listOfPicture);
        for (int i = 0; i < listOfPreview.size(); i++)    //リスト内の優先順に調べていく
        {
            if (listOfPicture.contains(listOfPreview.get(i)))
                return listOfPreview.get(i);
        }

        // A ratio of 0.0 matches no size with a nonzero width in pickBestSize, so both chosen
        // dimensions then become 0.
        return 0.0f;
    }

    /*
     * 指定サイズ一覧のアスペクト比を、理想のアスペクト比に近い順にリスト化して返却する。
     * 理想との差が同じものは除外される。
     */
    private ArrayList<Float> listAspectRatios(List<Camera.Size> sizes, float ideal)
    {
        // Maps each distance from the ideal to the first ratio seen at that distance; since
        // duplicates are judged by distance, two different ratios equally far away, such as 1.25
        // and 1.75 around an ideal of 1.5, keep only the one listed first.
        HashMap<Float, Float> mapOfAspects = new HashMap<Float, Float>();
        ArrayList<Float> listOfRating = new ArrayList<Float>();
        ArrayList<Float> listOfAspects = new ArrayList<Float>();

        for (Camera.Size size : sizes)
        {
            float asp = (float) size.width / size.height;

            //理想との差を算出
            float rating = Math.abs(ideal - asp);
            if (!listOfRating.contains(rating))//差が同じアスペクト比は重複排除
            {
                mapOfAspects.put(rating, asp);
                listOfRating.add(rating);
            }
        }
        // Ascending distance: with ideal 1.7777778, sizes 1280x720, 640x480 and 1920x1080 give
        // distances 0, about 0.444 and 0, and the result [1.7777778, 1.3333334].
        Collections.sort(listOfRating);

        for (Float rating : listOfRating)
        {
            listOfAspects.add(mapOfAspects.get(rating));//差をアスペクト比に戻す
        }

        return listOfAspects;
    }

    /*
     * 指定のアスペクト比と一致するサイズから選ぶ。
     * 1. 現在のプレビューサイズと一致するものがあればそれを選ぶ
     * 2. ディスプレイサイズ以上のものがあればその中から選ぶ
     * 3. なければディスプレイより小さいものから選ぶ
     * 4. 全部なければ0サイズを返す
     */
    private int[] pickBestSize(List<Camera.Size> sizes, float ideal)
    {
        // best collects a matching size that compares at or above the screen, smallest one that
        // falls below it; a size matching the current preview size ends the loop at once.
        Camera.Size best = null;
        Camera.Size smallest = null;

        ScreenInfo screen = new ScreenInfo(context);
        int h = screen.getScreenHeight();
        int w = screen.getScreenWidth();

        // Stays {0, 0} when no size has exactly the ideal ratio.
        int[] res = new int[2];
        for (Camera.Size size : sizes)
        {
            int width = size.width;
            int height = size.height;

            // とにかく指定のアスペクト比と等しいものを選ぶ
            float asp = (float) width / height;
            if (ideal == asp)
            {
                // プレビューサイズと一致すればそれを採用する
                if (ideal != 0.0f && compareAspect(previewWidth, previewHeight, width, height) == 0)
                {
                    best = size;
                    break;
                }

                if (compareAspect(width, height, w, h) >= 0)            //ディスプレイ以上のもの
                {
                    if (best == null || compareAspect(best.width, best.height, width, height) > 0)
                        best = size;
                } else                                                            //ディスプレイ未満のもの
                {
                    if (smallest == null || compareAspect(smallest.width, smallest.height, width, height) < 0)
                        smallest = size;
                }

            }
        }

        // best takes precedence; smallest is used only when no matching size reached the screen
        // comparison.
        if (best != null)
            res[0] = best.width;
        else if (smallest != null) res[0] = smallest.width;

        if (best != null)
            res[1] = best.height;
        else if (smallest != null) res[1] = smallest.height;

        return res;
    }

    /**
     * フラグに応じてフラッシュモードを設定する。
     * 対応するフラッシュモードの一覧がない端末では何もしない。
     */
    protected void applyFlashMode()
    {
        // Flashモード変更
        List<String> flahModeList = cameraParams.getSupportedFlashModes();
        if (flahModeList != null)
        {
            String mode;

            // The recording flag, which onDestroy toggles, chooses on or off; the mode is set only
            // if it appears in the supported list, otherwise the current setting is kept.
            if (recording)
                mode = Camera.Parameters.FLASH_MODE_ON;
            else
                mode = Camera.Parameters.FLASH_MODE_OFF;

            // Only cameraParams is edited here; the mode reaches the camera when applyPreviewSize
            // calls setParameters afterwards.
            for (int i1 = 0; i1 < flahModeList.size(); i1++)
            {
                AppLog.debug(i1 + "@@@@フラッシュモード" + flahModeList.get(i1));
                String s = flahModeList.get(i1);
                if (s.equals(mode))
                    cameraParams.setFlashMode(s);
            }
        }
    }

    /*
     * フラッシュONに対応しているか判定する。
     */
    protected boolean isFlashOnSupported()
    {
        List<String> flahModeList = cameraParams.getSupportedFlashModes();
        // The result becomes the first coordinate of the Point that applyPreviewSize reports with
        // code 11.
        if (flahModeList == null)
        {
            AppLog.debug("@@@@フラッシュNG！！");
            return false;
        } else
            return flahModeList.contains(Camera.Parameters.FLASH_MODE_ON);
    }

    /*
     * ピンチ操作の移動量でズームを変更する
     */
    @Override
    protected void applyZoom(float z, int mode)
    {
        // Mode 1 starts a pinch and only stores the starting value; mode 2 applies the change
        // since the last stored value; any other mode does nothing.
        if (mode == 1)
            lastZoom = z;                                                    //ズーム開始時の指の乗っかり位置を記録
        //ズーム最大最小はCameraParamあり(getMaxZoom)

        if (mode == 2)
        {
            // The pinch change is scaled by 50 and truncated toward zero: going from 1.0 to 1.2
            // gives 10 zoom steps, while a change under 0.02 gives 0.
            int status = (int) (50 * (z - lastZoom));

            //0以下はズームアウト。0以上は最大まで
            frameIndex += status;

            // Clamped to 0..getMaxZoom so setZoom always receives an index inside the reported
            // range.
            if (frameIndex > cameraParams.getMaxZoom())
                frameIndex = cameraParams.getMaxZoom();
            else if (frameIndex < 0)
                frameIndex = 0;

            AppLog.debug(frameIndex + "status" + status);
            cameraParams.setZoom(frameIndex);

            //いったんライブビューで試す
            try
            {
                camera.setParameters(cameraParams);
            } catch (Exception e)
            {
                // lastZoom is not updated on failure, so the next move is measured from the
                // earlier finger position.
                return;                //エラーは無視
            }

            // Rebasing makes each mode-2 event add only its own increment.
            lastZoom = z;
        }
    }

    /**
     * カメラを開き直して切り替え、プレビューを再設定する。
     *
     * @param goFront 切り替え方向
     */
    protected void switchCamera(boolean goFront)
    {
        // front and back hold facing constants, whose values are then used directly as camera IDs.
        int front, back;
        if (goFront)
        {
            front = Camera.CameraInfo.CAMERA_FACING_FRONT;
            back = Camera.CameraInfo.CAMERA_FACING_BACK;
        } else
        {
            front = Camera.CameraInfo.CAMERA_FACING_BACK;
            back = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        //フロントバックプロパティをここで交換
        camera.stopPreview();
        // The current camera is released before reopening so the device is free for Camera.open.
        camera.release();
        // With goFront true: from -1 cameraId becomes 1 and mirrored true; from 1 it becomes 0,
        // mirrored false, then -1 below, so closeCamera alternates. With goFront false the same
        // camera is reopened: -1 gives 0 then -1 again, and 1 stays 1 with mirrored true.
        if (cameraId == 1)
        {
            cameraId = back;
            mirrored = !goFront;
        } else
        {
            cameraId = front;
            mirrored = goFront;
        }
        camera = Camera.open(cameraId);
        if (cameraId == 0)
        {
            cameraId = -1;//ID 0 は既定のカメラ(-1)として扱う
            mirrored = false;
        }

        try
        {
            // On failure the listener gets code 9 and the new camera is left without orientation
            // or parameters.
            camera.setPreviewDisplay(previewSurface.getHolder());        //プレビュアーにつなぐ
        } catch (Exception e)
        {
            AppLog.errorWithThrowable("例外発生: プレビュー", e);
            notifyListener(9, "カメラの切り替えができません");
            return;
        }

        computeDisplayOrientation();        //向きを変数取得
        // When mirrored the display orientation is fixed at 90 instead of the computed
        // sensorOrientation, which still drives the capture rotation in PictureCallbackImpl.
        if (mirrored)
        {
            AppLog.debug("次のカメラフロント" + sensorOrientation + "を90に補正");
            camera.setDisplayOrientation(90);
        } else
        {
            AppLog.debug("次のカメラに切り替え" + sensorOrientation);
            camera.setDisplayOrientation(sensorOrientation);
        }
        // Re-reads parameters from the new camera; with zoomLevel still holding both bits, this
        // also schedules the delayed preview start.
        applyPreviewSize();//カメラオブジェクトに必要項目を反映
    }

    /**
     * 使用するカメラIDを決め、プレビューの向きを設定する。
     * 背面カメラがあれば既定のカメラ(-1)を使い、
     * 背面より先に見つかった前面カメラがあればそのIDを使う。
     */
    @Override
    protected void initCamera()
    {
        int countOfCam = Camera.getNumberOfCameras();
        AppLog.debug("カメラ数" + countOfCam);
        int countOfBackCam = 0;
        int countOfFrontCam = 0;
        int flag;
        cameraId = -1;

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back-facing camera with -1; until then the first front-facing ID is
        // kept, so a front ID survives only when no back-facing camera exists.
        for (flag = 0; flag < countOfCam; flag++)
        {
            Camera.getCameraInfo(flag, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                cameraId = -1;    //背面カメラは既定のカメラを使う
                break;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT //フロントカメラ
                    && cameraId < 0) //ID保存はマイナスの時のみ
            {
                cameraId = flag;                                            //カメラID保持
            }
        }

        // Counts only front and back cameras; two or more of them set paused.
        for (flag = 0; flag < countOfCam; flag++)
        {
            Camera.getCameraInfo(flag, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                countOfFrontCam++;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) //リアカメラ
                countOfBackCam++;
        }

        //カメラが2台以上の場合
        if (countOfBackCam + countOfFrontCam >= 2)
        {
            paused = true;
        }

        // With camera cleared here, the branch below computes sensorOrientation, which
        // surfaceCreated later applies to the camera it opens.
        camera = null;

        boolean sideChanged = updateRotation();
        if (sideChanged || camera == null)
        {
            computeDisplayOrientation();                    //向きを変数取得

            if (camera != null)
            {
                camera.stopPreview();
                AppLog.debug("カメラ使用準備" + sensorOrientation);
                camera.setDisplayOrientation(sensorOrientation);
                camera.startPreview();
            }

        }
    }

    /*
     * プレビュー用のSurfaceViewを作成して配置する。
     */
    @Override
    protected void startPreview()
    {
        // Only builds and places the view; the camera is opened later in
        // SurfaceCallbackImpl.surfaceCreated once the surface exists.
        previewSurface = new GestureSurfaceView(context);
        previewSurface.setOnZoomListener(new ZoomListenerImpl(this));        //ズームリスナー
        previewSurface.setOnTapListener(new TapFocusListener(this));//Tapリスナー

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewLayout.addView(previewSurface, params);
        surfaceHolder = previewSurface.getHolder();

        //プレビュー用
        surfaceHolder.addCallback(surfaceCallback);

        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //SurfaceCallbackがトリガされる。
    }

    @Override
    protected void openCamera()
    {
        // zoomLevel works as a two-bit readiness mask: bit 1 from here, bit 2 from
        // applyPreviewSize, reset to 0 by surfaceDestroyed; whichever call completes the value 3
        // starts the preview.
        zoomLevel |= 1;
        if (zoomLevel == 3 && camera != null)
        {
            camera.startPreview();
            setState(1);
        }
    }

    /**
     * カメラが動作していたら止め、停止状態にする。
     */
    @Override
    protected void stopPreview()
    {
        if (camera != null)
        {
            // State 1 is a running preview and state 2 a pending autofocus; nothing happens
            // without a camera.
            if (state == 1)
                camera.stopPreview();
            else if (state == 2)
                camera.cancelAutoFocus();

            // State 5 makes AutoFocusListener skip scheduling the shot and PictureCallbackImpl
            // discard the image.
            setState(5);
        }
    }

    /**
     * カメラを切り替える。
     */
    @Override
    protected void closeCamera()
    {
        // Passing true alternates between the front and back IDs; see the trace in switchCamera.
        switchCamera(true);
    }

    /**
     * オートフォーカスを開始する。完了後に撮影される。
     */
    @Override
    protected void startCapture()
    {
        //オートフォーカス
        camera.autoFocus(autoFocusCallback);
    }

    @Override
    protected void releaseCamera()
    {
        // Removes the preview view and drops the surface references; the camera itself is released
        // in SurfaceCallbackImpl.surfaceDestroyed.
        if (previewSurface != null)
        {
            previewLayout.removeView(previewSurface);
            previewSurface = null;
        }
        if (surfaceHolder != null)
        {
            surfaceHolder.addCallback(null);
            surfaceHolder = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        //フラッシュフラグを反転してカメラを再設定する
        recording = !recording;
        // switchCamera(false) reopens the camera already in use, and its applyPreviewSize applies
        // the toggled flash mode and reports it with code 11.
        AppLog.debug("@@@@Flashフラグ" + recording);
        switchCamera(false);
    }

    /**
     * カメラの取り付け角度と端末の回転から、プレビューの表示角度を求める。
     */
    protected int computeDisplayOrientation()
    {
        // The default camera (-1) reads the info of ID 0.
        int caminfo = cameraId >= 0 ? cameraId : 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(caminfo, info);

        int defs = info.orientation;

        if (mirrored)        //前面カメラは鏡像なので逆回しにする
        {
            // Mirrored example: mounting 270 with rotation 0 gives 270, reversed to 90; with
            // rotation 90 it gives 0, which stays 0. Unmirrored example: mounting 90 with rotation
            // 90 gives (90 - 90 + 360) % 360 = 0.
            sensorOrientation = (defs + displayRotation) % 360;
            sensorOrientation = (360 - sensorOrientation) % 360;
        } else
            sensorOrientation = (defs - displayRotation + 360) % 360;

        AppLog.debug("端末角度" + String.valueOf(displayRotation) + " カメラ角度（補正後）" + String.valueOf(sensorOrientation));
        return sensorOrientation;
    }

    /**
     * プレビュー・撮影サイズなどのカメラ設定を行い、
     * プレビューのレイアウトを画面に合わせる。
     */
    protected void applyPreviewSize()
    {
        ScreenInfo screen = new ScreenInfo(context);
        int h = screen.getScreenHeight();
        int w = screen.getScreenWidth();

        // Height over width, compared against camera width over height: a 1080x1920 portrait
        // screen gives 1.7777778, matching 16:9 camera sizes.
        float aspectOfScreen = (1.0f * h) / w;                                                //希望サイズ = プレビューアスペクト比

        cameraParams = camera.getParameters();
        float asp = findCommonAspectRatio(aspectOfScreen);        //プレビュー・画面希望アスペクト比を実装リストから選出

        //初期化
        previewWidth = 0;
        previewHeight = 0;

        // previewWidth and previewHeight are 0 during this pick, so only the screen comparison
        // applies; for the picture pick below they hold the chosen preview size.
        int[] res = pickBestSize(cameraParams.getSupportedPreviewSizes(), asp);
        previewWidth = res[0];
        previewHeight = res[1];

        cameraParams.setPreviewSize(previewWidth, previewHeight);

        res = pickBestSize(cameraParams.getSupportedPictureSizes(), asp);
        pictureWidth = res[0];
        pictureHeight = res[1];
        cameraParams.setPictureSize(pictureWidth, pictureHeight);

        AppLog.debug("画面アスペクト比" + aspectOfScreen + "プレビュー（撮影）アスペクト比" + asp);
        AppLog.debug("プレビューサイズ" + previewWidth + "w" + previewHeight + "h");
        AppLog.debug("ピクチャーサイズ" + pictureWidth + "w" + pictureHeight + "h");

        // Point with 1 for yes and 2 for no: x says whether flash-on is supported, y whether the
        // recording flag asks for flash.
        int f1 = isFlashOnSupported() ? 1 : 2;
        int f2 = recording ? 1 : 2;
        Point flag = new Point(f1, f2);
        notifyListener(11, flag);

        applyFlashMode();

        notifyListener(11, flag);

        AppLog.debug("@@@@セットカメラパラム");

        cameraParams.getMaxZoom();

        //プレビューサイズに応じてJPEG品質を決める
        if (previewWidth >= 1280)
        {
            // Quality steps by preview width: 1280 or more gives 85, 640 or less gives 95,
            // anything in between 90.
            cameraParams.setJpegQuality(85);
        } else if (previewWidth <= 640)
        {
            cameraParams.setJpegQuality(95);
        } else
        {
            cameraParams.setJpegQuality(90);
        }

        // A failure reports code 9 and returns before the layout and before bit 2 of zoomLevel is
        // set, so the preview is not started.
        try
        {
            camera.setParameters(cameraParams);
        } catch (Exception e)
        {
            AppLog.errorWithThrowable("例外発生: Camera設定", e);
            notifyListener(9, "カメラの設定ができません");
            return;
        }

        computeSizes();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        int videoWidth = scaledWidth;
        int videoHeight = scaledHeight;
        // ar and surfaceAR are both height over width, of the scaled preview and of the container
        // it is placed in.
        float ar = videoHeight * 1.0f / videoWidth;
        int surfaceWidth = previewLayout.getWidth();        //ここでGUI上で決められるキャンバスサイズが判る
        int surfaceHeight = previewLayout.getHeight();
        float surfaceAR = surfaceHeight * 1.0f / surfaceWidth;

        AppLog.debug("@@@@@カメラ:レイアウト変更" + videoWidth + "w" + videoHeight + "h" + ar + "asp");
        AppLog.debug("@@@@@カメラ:レイアウトベース変更" + surfaceWidth + "w" + surfaceHeight + "h" + surfaceAR + "asp");

        //プレビューの方が縦長なら上下を、横長なら左右をはみ出させる
        if (ar > surfaceAR)
        {
            // Container 1080x1920 (1.7777778) with ar 2.0: height 2160, diff 120, margins -120 top
            // and bottom, so the overflow is split evenly and the view stays centered.
            int correctedHeight = (int) (surfaceWidth * ar);
            AppLog.debug("@@@@@カメラ:縦長画像" + surfaceWidth + "w" + correctedHeight + "h");
            params = new RelativeLayout.LayoutParams(surfaceWidth, correctedHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            int diff = (correctedHeight - surfaceHeight) / 2;
            params.setMargins(0, -diff, 0, -diff);
        } else
        {
            // Container 1080x1920 with a 720x960 preview: width 720*1920/960 = 1440, diff 180,
            // margins -180 left and right; integer division truncates.
            int correctedWidth = videoWidth * surfaceHeight / videoHeight;
            AppLog.debug("@@@@@カメラ:横長画像" + correctedWidth + "w" + surfaceHeight + "h");
            params = new RelativeLayout.LayoutParams(correctedWidth, surfaceHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            int diff = (correctedWidth - surfaceWidth) / 2;
            params.setMargins(-diff, 0, -diff, 0);
        }

        previewSurface.setLayoutParams(params);

        //準備が揃ったら少し遅らせてプレビューを開始する
        zoomLevel |= 2;
        if (zoomLevel == 3)
            new Handler().postDelayed(new DelayedPreviewStart(this), 100);
    }
}
