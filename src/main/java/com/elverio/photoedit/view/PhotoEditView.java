/*
 * Builds and runs a full-screen photo editor as a RelativeLayout. The constructor calls
 * initialize, which copies the source bitmap, reads the screen metrics and creates the preview
 * layers, and then setupLayout, which stacks a top bar, the main tool menu and a middle area
 * holding the preview. Picking a main menu item removes that menu and starts one edit mode, which
 * appends a bottom layout with cancel and OK buttons to rootLayout. A committed image replaces
 * sourceBitmap, after which updateBitmapSize and applyImageLayout must run in that order. Several
 * helpers find views by fixed child indexes, so the order in which views are added is part of the
 * contract.
 */
package com.elverio.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.R;
import com.elverio.photoedit.loader.BitmapHelper;
import com.elverio.photoedit.loader.ImageCache;
import com.elverio.photoedit.loader.ImageFileCache;
import com.elverio.photoedit.loader.ScreenInfo;
import com.elverio.photoedit.loader.StampLoader;
import com.elverio.util.AppLog;

/**
 * Most state is package-private, and every listener is constructed with a reference to this view,
 * so listener classes in the same package can reach these fields directly.
 */
public class PhotoEditView  extends RelativeLayout{
    // カラー
    public static final int COLOR_DARK      = Color.rgb(0x2c, 0x2c, 0x2d);
    /**
     * Background colour of middleLayout, shown around the centred preview.
     */
    public static final int COLOR_PANEL     = Color.rgb(0x40, 0x40, 0x41);
    public static final int COLOR_ACCENT    = Color.rgb(0x3e, 0xb1, 0xff);

    Context context = null;               // コンテキスト
    /**
     * Set from ScreenInfo in initialize; every size in dp here is density times a dp value, e.g.
     * 44 dp at density 3.0 gives 132 px.
     */
    float density = 0.0f;                 // 密度
    private LayoutInflater inflater = null;             // レイアウトインフレータ

    /**
     * The working image, replaced on commit by grabGpuBitmap or reloadFromPreview;
     * updateBitmapSize and applyImageLayout read it.
     */
    Bitmap sourceBitmap = null;             // フォト画像
    /**
     * A separate mutable ARGB_8888 bitmap made by copy in initialize, so later replacement of
     * sourceBitmap leaves it as it was.
     */
    Bitmap originalBitmap = null;           // フォト画像（原本）
    Bitmap tempBitmap = null;               // 編集キャンセル用に保存した直前の画像
    /**
     * After setupLayout its children are, in order, topBar, the main menu and middleLayout; each
     * edit mode appends its bottom layout after these.
     */
    RelativeLayout rootLayout = null;                  // ルートレイアウト
    private RelativeLayout middleLayout = null;                    // 中央のレイアウト
    private RelativeLayout topBar = null;                          // トップバー
    /**
     * Set to this in initialize; close removes it from its parent.
     */
    PhotoEditView hostView = null;                     // 自分自身

    /**
     * Set to null in initialize when StampLoader reports it is not available; main menu items 4 to
     * 6 then do nothing.
     */
    StampLoader editData = null;          // 編集用定義データ

    // 以下の変数は画像やウィンドウサイズが変化した際に更新されます
    private int previewWidth = 0;                                                //プレビュー幅
    /**
     * Equal to the full screen height, not the measured height of this view.
     */
    private int viewHeight = 0;                                                //ウィンドウの高さ
    /**
     * previewWidth divided by viewHeight; applyImageLayout compares it with bitmapAspect to choose
     * its layout branch.
     */
    private float previewAspect = 0;                         //プレビューのアスペクト比
    private int bitmapHeight = 0;                         //設定中のビットマップの高さ
    int bitmapWidth = 0;                         //設定中のビットマップの幅
    /**
     * Height over width, the inverse of previewAspect's width over height, so a tall photo has a
     * large value.
     */
    private float bitmapAspect = 0;                         //設定中のビットマップのアスペクト比
    private int screenWidth = 0;                         //画面横幅
    private int screenHeight = 0;                         //画面高さ
    /**
     * Vertical gap above the photo inside the frame, set by applyImageLayout; it is 0 unless the
     * white background is shown.
     */
    int imageOffsetY = 0;                         //画像オフセット

    BitmapHelper imageHelper = null;                  // ビットマップヘルパ
    /**
     * hasFrameParts asks it whether each required frame part is in the cache.
     */
    ImageFileCache frameChecker = null;                        // ファイルの存在をチェックするためのクラス

    // プレビューのレイヤー構造
    // |_previewContainer
    //   |_photoContainer
    //     |_whiteBackground
    //     |_photoView
    //   |_overlayLayout
    //   |_gpuContainer
    //   |_modeView
    //   |_toolLayer
    //   |_touchOverlay
    RelativeLayout previewContainer = null;  //プレビュー全体のコンテナ（画像兼各モードレイヤーの共通親コンテナ）
    private RelativeLayout photoContainer = null;  //写真全体のコンテナ
    private ImageView photoView = null;  //写真表示
    private ImageView whiteBackground = null;  //白背景
    private RelativeLayout overlayLayout = null;  //ペンキャンバスを載せるレイヤー
    /**
     * Emptied by grabGpuBitmap, reloadFromPreview and clearEditMode; adjust mode puts the GPU view
     * here, and the optional and guide modes put guideView here.
     */
    RelativeLayout gpuContainer = null;  //色調補正など、即時に結果が変わるものはこのレイヤーに描く
    CropView modeView = null;  //切り抜き枠のレイヤー
    SketchView brushCanvas = null;  //ペン利用時のキャンバス
    StampView toolLayer = null;
    /**
     * Added last to previewContainer, so it is drawn above every other layer; it stays INVISIBLE
     * until a mode shows it.
     */
    RelativeLayout touchOverlay = null;  //タッチ検知用のレイヤー

    /**
     * Mutable copy of sourceBitmap taken by addEditItem and addEditItemWithScroll before the mode
     * changes anything.
     */
    Bitmap previewBitmap = null;
    Bitmap stampBitmap = null;  // 選択中のスタンプ画像（タップ位置に貼り付ける）

    public ImageCache session = null;   // システムセッション(システム全体で共有するパラメータ)

    // ブラシパラメータ
    int menuSize = EditToolMenuLayout.colorPalette[1];
    /**
     * menuSize holds a colorPalette entry and itemSize an opacityLevels entry, both index 1 here;
     * startBrushMode replaces them with colorPalette[0] and a density-scaled opacityLevels[2]
     * before handing them to setPen.
     */
    int itemSize = EditToolMenuLayout.opacityLevels[1];

    /**
     * setMainScroll restores this into the main menu's scroll view each time it rebuilds the menu.
     */
    int scrollPosition = 0;    // メインスクロールのポジション

    /**
     * Kept so that showErrorToast can cancel the previous toast before it shows a new one.
     */
    Toast toast = null;					// エラー表示のためのトースト

    // ユーザー操作を有効化するかどうか
    boolean interactive = true;
    // 処理を受け付けるかどうか
    boolean ready = true;

    /**
     * A value of -1 means no item is marked; markSelected reads it to remove the old check overlay
     * before marking the new item.
     */
    private int selectedIndex = 0;  //選択されているアイテムのインデックス

    PhotoDialogs worker = null; // ダイアログ管理クラス

    /**
     * Created again and added to gpuContainer each time addOptionalItem or addGuideItem succeeds.
     */
    ImageView guideView = null; //追加アイテムの表示用ビュー

    // 色調補正シークバーのリスナー
    private SeekBar.OnSeekBarChangeListener seekBarListener = new AdjustSeekBarListener(this);

    /**
     * Created by startGpuImage for adjust mode; grabGpuBitmap reads its image back with b().
     */
    jp.co.cyberagent.android.gpuimage.q gpuImageView = null; //GPU Image
    /**
     * Held as fields after setupAdjustFilters builds them; releaseFilters sets these and
     * filterGroup to null.
     */
    jp.co.cyberagent.android.gpuimage.g contrastFilter = null;
    jp.co.cyberagent.android.gpuimage.f brightnessFilter = null;
    jp.co.cyberagent.android.gpuimage.p saturationFilter = null;
    private jp.co.cyberagent.android.gpuimage.j filterGroup = null;  //フィルタグループ

    /**
     * initialize must run before setupLayout: it creates the preview layer views and sets the
     * screen metrics and bitmap sizes that applyImageLayout reads.
     */
    public PhotoEditView(Context context,Bitmap bitmap) {
        super(context);
        initialize(context,bitmap);
        setupLayout();

    }

    /*
     * GPU画像キャプチャ
     */
    final void grabGpuBitmap(){
        // If b() throws InterruptedException or returns null, sourceBitmap and the layout stay as
        // they were. gpuContainer is cleared in every case, so the GPU preview is gone either way.
        Bitmap gpuBitmap;

        try {
            // GPUImageViewから画像を取り出します
            gpuBitmap = gpuImageView.b();
        }
        catch (InterruptedException e) {
            AppLog.errorWithThrowable("GPUImage画像取得エラー", e);
            gpuBitmap = null;
        }

        // GPUImage画像を保存用ビットマップに格納
        if(gpuBitmap != null){
            // updateBitmapSize must come before applyImageLayout, which sizes the preview from the
            // new bitmap's width, height and aspect.
            sourceBitmap = gpuBitmap;

            // 座標関連の変数を更新
            updateBitmapSize();
            applyImageLayout();
        }

        // GPU画像を廃棄
        gpuContainer.removeAllViews();
    }

    RelativeLayout createIconLayout(int index){
        // Builds one centred stroked circle whose fourth argument is opacityLevels[index]; an
        // index outside that array throws ArrayIndexOutOfBoundsException.
        RelativeLayout.LayoutParams layout = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        Bitmap bitmap = imageHelper.createStrokedCircle(Color.CYAN, this.COLOR_DARK, 44, EditToolMenuLayout.opacityLevels[index], 2);
        ImageView photoImage = new ImageView(context);
        photoImage.setImageBitmap(bitmap);
        photoImage.setAdjustViewBounds(true);
        relativeLayout.addView(photoImage,layout);

        return relativeLayout;
    }

    /*
     * メニュー内の指定位置のアイテムを取得
     */
    RelativeLayout getMenuItem(RelativeLayout layout, int index){
        // Walks a fixed path: child 0 of layout is an EditToolMenuLayout, its child 0 holds the
        // UIImageScrollView, whose content holds the LinearLayout of items. If
        // EditToolMenuLayout's view tree changes, these casts fail with ClassCastException or
        // NullPointerException.
        EditToolMenuLayout menuLayout = (EditToolMenuLayout)layout.getChildAt(0);
        RelativeLayout menuBase = (RelativeLayout)menuLayout.getChildAt(0);
        UIImageScrollView scrollView = (UIImageScrollView)menuBase.getChildAt(0);
        RelativeLayout scrollContent = (RelativeLayout)scrollView.getChildAt(0);
        LinearLayout itemContainer = (LinearLayout)scrollContent.getChildAt(0);
        return (RelativeLayout)itemContainer.getChildAt(index);
    }

    /*
     * メインメニューで選択された編集モードを開始
     */
    void onMainMenuSelected(int index, RelativeLayout layout, EditToolMenuLayout menu){
        // Each mode branch removes the main menu before it starts the mode, so the new bottom
        // layout lands at rootLayout index 2. Indexes 4 to 6 keep the menu when editData is null,
        // index 8 only opens a dialog, and any other index does nothing.
        if(index == 0){
            layout.removeView(menu);
            startRotateMode();
        }
        if(index == 1){
            layout.removeView(menu);
            startCropMode();
        }
        if(index == 2){
            layout.removeView(menu);
            startPenMode();
        }
        else if(index == 3){
            layout.removeView(menu);
            startColorFilterMode();
        }
        else if(index == 4){
            if(editData != null){
                layout.removeView(menu);
                startSubItemMode();
            }
        }
        else if(index == 5){
            if(editData != null){
                layout.removeView(menu);
                startOptionalMode();
            }
        }
        else if(index == 6){
            if(editData != null){
                layout.removeView(menu);
                startGuideMode();
            }
        }
        else if(index == 7){
            layout.removeView(menu);
            startAdjustMode();
        }
        else if(index == 8){
            worker.showThirdOkCancelDialog(new UndoCancelListener(this));
        }
    }

    /*
     * ファイルブラシ用のアイコン
     */
    final RelativeLayout createBrushIcon(){
        // Stacks a circle from createCircle and the check icon in one layout; the check is drawn
        // on top because it is added second, and both share one centred LayoutParams.
        RelativeLayout.LayoutParams layout = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        Bitmap bitmap = imageHelper.createCircle(getResources().getColor(R.color.black_alpha), Color.argb(0, 0, 0, 0), 30, 30);
        Bitmap circleCheck = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_check);
        ImageView photoImage = new ImageView(context);
        photoImage.setImageBitmap(bitmap);
        relativeLayout.addView(photoImage, layout);
        photoImage = new ImageView(context);
        photoImage.setImageBitmap(circleCheck);
        photoImage.setAdjustViewBounds(true);
        relativeLayout.addView(photoImage,layout);

        return relativeLayout;
    }

    /*
     * ペン消しゴム用のアイコン
     */
    final RelativeLayout createEraserIcon(){
        // A single centred eraser icon, with no circle behind it as in createBrushIcon.
        RelativeLayout.LayoutParams layout = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        Bitmap eraserIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_w_eraser_b2);
        ImageView photoImage = new ImageView(context);
        photoImage.setImageBitmap(eraserIcon);
        relativeLayout.addView(photoImage,layout);

        return relativeLayout;
    }

    /**
     * ユーザー操作を一時的に無効化
     */
    final void disableInteraction() {
        // interactive is cleared at once, and ResumeTask is posted to run 200 ms later. The
        // no-argument Handler binds to the calling thread's Looper, so this needs a thread with a
        // Looper, such as the UI thread.
        interactive = false;
        new Handler().postDelayed(new ResumeTask(this), 200);
    }

    /**
     * 編集定義情報に基づく枠画像が存在するか（キャッシュに存在するか）を判定
     * @param key 枠のキー
     * @return 枠画像が存在すればtrue
     */
    boolean hasFrameParts(String key){
        // Reads frame.data.<key> from the stamp JSON, so editData must not be null. A missing
        // frame, data or key object leaves frameData null, and false is returned.
        String dirName = "frame_";

        JSONObject stampData = this.editData.getStampJson();
        JSONObject frameData = null;

        try {
            frameData = stampData.getJSONObject("frame");
            frameData = frameData.getJSONObject("data");
            frameData = frameData.getJSONObject(key);
        } catch (JSONException e) {
            //ignore exception
        }

        if(frameData == null){
            return false;

        }
        else{
            // A part is needed unless its value is the string "null", which getString gives for a
            // JSON null. For example, with top "a", bottom null and side "b", only top and side
            // must be cached. A missing top, bottom or side key makes getString throw, so result
            // stays false.
            boolean result = false;
            try {
                String topPath = frameData.getString("top");
                String bottomPath = frameData.getString("bottom");
                String sidePath = frameData.getString("side");

                boolean hasTop = (topPath == null || topPath.equals("null")) ? false : true;
                boolean hasBottom = (bottomPath == null || bottomPath.equals("null")) ? false : true;
                boolean hasSide = (sidePath == null || sidePath.equals("null") ) ? false : true;

                // 各パーツの存在を調べる
                result
                        = (hasTop == false || frameChecker.isCached(dirName, key, "top")) &&
                        (hasBottom == false || frameChecker.isCached(dirName, key, "bottom")) &&
                        (hasSide == false || frameChecker.isCached(dirName, key, "side"));
            }
            catch(JSONException e){
                //ignore exception
            }

            return result;
        }
    }

    /*
     * 指定された幅高さに応じたブラシキャンバスを生成し、メニューとアイテムを構築する
     */
    private void startBrushMode(int width, int height){
        // ペンキャンバスの作成
        brushCanvas = new SketchView(context,width,height);

        itemSize = (int)(this.density * EditToolMenuLayout.opacityLevels[0]);
        menuSize = EditToolMenuLayout.colorPalette[0];

        // ブラシアイコンの追加
        RelativeLayout bottomBar  = (RelativeLayout)this.rootLayout.getChildAt(2);
        // Child 2 of rootLayout is the pen mode's bottom layout once the main menu has been
        // removed. Its children were added by startPenMode as the button bar (0), the colour menu
        // bar (1) and the opacity menu bar (2), so scrollGamen is the colour bar and iconBar the
        // opacity bar.
        RelativeLayout scrollGamen  = (RelativeLayout)bottomBar.getChildAt(1);
        RelativeLayout iconBar  = (RelativeLayout)bottomBar.getChildAt(2);

        //scrollGamenの2番目のアイテムに選択アイコンをセット
        RelativeLayout.LayoutParams iconLP = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The check icon goes on item 1 of the colour menu right away, while AddViewRunnable is
        // posted to run 200 ms later for the opacity bar, using the same LayoutParams.
        getMenuItem(scrollGamen, 1).addView(createBrushIcon(), iconLP);
        new Handler().postDelayed(
                new AddViewRunnable(this, iconBar, iconLP),
                200
        );

        menuSize = EditToolMenuLayout.colorPalette[0];
        itemSize = (int)(this.density * EditToolMenuLayout.opacityLevels[2]);
        // itemSize is opacityLevels[2] times density; for example, a level of 10 at density 3.0
        // gives a pen value of 30.
        brushCanvas.setPen(menuSize, itemSize,  new PointF(0, 0));

        // キャンバスを画面へ追加
        overlayLayout.addView(brushCanvas,createLayoutParams(width,height));
        // The canvas is attached to overlayLayout at width by height; destroySubLayout treats this
        // parent link as the sign that pen mode is open.
        brushCanvas.setOnTouchDrawListener(new UndoRedoStateListener(this));
    }

    /**
     * ペン描画モードを終了
     * @param bottomLayout		編集モード時のボトムバー
     */
    private void closeBrushMode(View bottomLayout) {
        // The canvas is released and then detached. The brushCanvas field keeps the object, but
        // its parent is no longer overlayLayout, so destroySubLayout will not take the pen path
        // for it again.
        rootLayout.removeView(bottomLayout);
        overlayLayout.setVisibility(View.GONE);
        brushCanvas.release();
        overlayLayout.removeView(brushCanvas);
    }

    /**
     * 編集モードを終了する
     * @param bottomLayout		編集モード時のボトムバー
     */
    private void clearEditMode(View bottomLayout) {
        // Clears gpuContainer and toolLayer and hides toolLayer and touchOverlay; overlayLayout
        // and modeView are left as they are.
        gpuContainer.removeAllViews();

        toolLayer.removeAllViews();
        toolLayer.setVisibility(View.GONE);
        touchOverlay.setVisibility(View.INVISIBLE);

        // ボトムバーをリムーブ
        rootLayout.removeView(bottomLayout);
    }

    /**
     * 開いている編集モードを終了する
     * @param bottomLayout		編集モード時のボトムバー
     */
    void destroySubLayout(RelativeLayout bottomLayout) {
        // The pen mode is open while its canvas sits in the overlay layer. The other modes that
        // use this (stamps) are closed through the tool layers.
        if(brushCanvas != null && brushCanvas.getParent() == overlayLayout){
            closeBrushMode(bottomLayout);
        }
        else{
            clearEditMode(bottomLayout);
        }
    }

    /**
     * 色調補正バーを追加
     * @param bottomLayout		追加先のレイアウト
     */
    private void addAdjustBar(RelativeLayout bottomLayout){
        // The adjust bar is 132 dp high. startAdjustMode gives its bottom layout 176 dp, which
        // leaves 44 dp below for the button bar aligned to the bottom.
        RelativeLayout.LayoutParams divImgLayout = createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f)
        );
        RelativeLayout divImgArea = (RelativeLayout)this.inflater.inflate(R.layout.photo_edit_adjust_bar, null);
        bottomLayout.addView(divImgArea, divImgLayout);


        //シークバー更新イベントのリスナー登録
        SeekBar seekBar = (SeekBar)this.findViewById(R.id.sb_brightness);
        // findViewById searches this view's whole tree, so the inflated bar must already be
        // attached through bottomLayout to rootLayout, as startAdjustMode ensures. One shared
        // listener serves all three bars.
        seekBar.setOnSeekBarChangeListener(this.seekBarListener);
        seekBar = (SeekBar)this.findViewById(R.id.sb_contrast);
        seekBar.setOnSeekBarChangeListener(this.seekBarListener);
        seekBar = (SeekBar)this.findViewById(R.id.sb_Saturation);
        seekBar.setOnSeekBarChangeListener(this.seekBarListener);
    }


    /**
     * 調整バー用にビットマップを作成する
     * @return 横長の画像は白で埋めた正方形にしたビットマップ
     */
    private Bitmap getBitmapForAdjust(){
        // Portrait and square images are returned as sourceBitmap itself, with no copy made.
        Bitmap bitmap = this.sourceBitmap;

        // 横長の画像は正方形にして無駄な部分は白に塗りつぶす
        if(sourceBitmap.getWidth() > sourceBitmap.getHeight()){
            // A landscape image, e.g. 400 by 300, becomes a new white 400 by 400 bitmap. offY =
            // (400 - 300) / 2 = 50, so the photo fills rows 50 to 350 at full width.
            bitmap = Bitmap.createBitmap(
                    sourceBitmap.getWidth(), sourceBitmap.getWidth(), Bitmap.Config.ARGB_8888
            );
            bitmap.eraseColor(Color.WHITE);

            Canvas canvas = new Canvas(bitmap);
            int offY = (canvas.getHeight() - this.sourceBitmap.getHeight()) / 2;
            this.drawBitmapInRange(
                    canvas, this.sourceBitmap, offY, offY + this.sourceBitmap.getHeight()
            );
        }

        return bitmap;
    }

    /**
     * 範囲指定にビットマップを描画する
     * @param canvas			描画先
     * @param targetBitmap		描画するビットマップ
     * @param start				描画開始位置(縦)
     * @param finish			描画終了位置(縦)
     */
    void drawBitmapInRange(
            Canvas canvas, Bitmap targetBitmap, int start, int finish
    ){
        // The whole bitmap is stretched to the full canvas width between rows start and finish.
        // The height keeps its proportion only if the caller works out finish that way, as
        // drawFrameBitmaps does.
        Rect src = new Rect(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight());
        Rect dst = new Rect(0, start, canvas.getWidth(), finish);
        canvas.drawBitmap(targetBitmap, src, dst, null);
    }

    /**
     * キャンバスに対して上下左右のフレーム画像を描画する
     * @param canvas			描画先のキャンバス
     * @param topImage			上画像
     * @param bottomImage		下画像
     * @param sideImage			左右共通の画像
     */
    void drawFrameBitmaps(
            Canvas canvas,Bitmap topImage, Bitmap bottomImage, Bitmap sideImage
    ){
        // 高さを計算
        int topHeight = 0;
        // The top and bottom heights keep each image's aspect at canvas width, and the side image
        // fills what is left. For example, a 600 by 800 canvas with a 300 by 50 top and a 300 by
        // 30 bottom gives 100 and 60, so the side covers rows 100 to 740.
        int bottomHeight = 0;
        int sideHeight = 0;

        if(topImage != null){
            topHeight = (canvas.getWidth() * topImage.getHeight()) / topImage.getWidth();
        }

        if(bottomImage != null){
            bottomHeight = (canvas.getWidth() * bottomImage.getHeight()) / bottomImage.getWidth();
        }

        if(sideImage != null){
            // Integer division rounds each height down. The side image is skipped when sideHeight
            // is 0 or negative, e.g. when top and bottom together are taller than the canvas.
            sideHeight = canvas.getHeight() - topHeight - bottomHeight;
        }

        // 枠を描画
        if(topImage != null){
            this.drawBitmapInRange(canvas, topImage, 0, topHeight);
        }

        if(bottomImage != null){
            this.drawBitmapInRange(
                    canvas,
                    bottomImage,
                    canvas.getHeight() - bottomHeight,
                    canvas.getHeight()
            );
        }

        if(sideImage != null && sideHeight > 0){
            this.drawBitmapInRange(
                    canvas, sideImage, topHeight, canvas.getHeight() - bottomHeight
            );
        }
    }


    /**
     * ルートレイアウトを作成
     */
    private void createRootLayout() {
        // rootLayout fills this view; the top bar, the main menu, middleLayout and the mode bottom
        // layouts are all added to it.
        rootLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // 親ビューに追加
        addView(rootLayout,lp);
    }

    /**
     * 中央のレイアウトを作成
     */
    protected void createMainContainer() {
        // topBar must exist first, because its 44 dp height becomes the top margin; the 88 dp
        // bottom margin matches adjustMainMargins(true).
        middleLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // 下部にメインスクロールの高さを指定
        int topMargin = topBar.getLayoutParams().height;
        lp.setMargins(0, topMargin, 0, (int)(density * 88.0f));

        middleLayout.setBackgroundColor(COLOR_PANEL);

        //中央のレイアウトを追加
        rootLayout.addView(middleLayout, lp);
        // Attaches the views built in initialize. A second call would make addView throw, because
        // those views would already have a parent.
        attachViewsToContainer();
    }

    /*
     * 画像と各モードのレイヤーを収めたコンテナを配置する
     */
    protected void attachViewsToContainer() {
        // 画像コンテナ追加
        middleLayout.addView(previewContainer);
        // 写真のコンテナを追加
        previewContainer.addView(photoContainer);
        // 幅高さ正方形で白背景追加
        RelativeLayout.LayoutParams wbParamsf = createLayoutParams(screenHeight, screenHeight);
        // The white background is a square screenHeight on each side. Children are drawn in the
        // order they are added, so photoView sits above it and touchOverlay above every other
        // layer.
        whiteBackground.setBackgroundColor(Color.WHITE);
        photoContainer.addView(whiteBackground, wbParamsf);
        // 写真配置（幅高さは画像固有）
        photoContainer.addView(photoView);

        previewContainer.addView(overlayLayout);
        previewContainer.addView(gpuContainer);
        previewContainer.addView(modeView);
        previewContainer.addView(toolLayer);
        // ツールレイヤーはデフォルトで非表示
        toolLayer.setVisibility(View.GONE);
        // タッチ検知用のレイヤーを追加
        previewContainer.addView(touchOverlay);
        touchOverlay.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only delegates to the parent; preview sizes come from the LayoutParams set in
        // applyImageLayout.
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * リソースを開放
     */
    public void releaseWorker(){
        // worker is set in initialize, so the null check matters only if this runs before
        // initialize.
        if(this.worker != null){
            this.worker.dismissDialog();
        }
    }

    /**
     * 座標関連のパラメータを更新
     */
    final void updateBitmapSize() {
        // Reads only sourceBitmap, so call it after every replacement; for example, 3000 wide by
        // 4000 high gives bitmapAspect 1.333.
        bitmapHeight = sourceBitmap.getHeight();
        bitmapWidth = sourceBitmap.getWidth();
        bitmapAspect = (float) bitmapHeight / (float) bitmapWidth;
    }

    /**
     * 画像サイズの更新
     */
    protected void applyImageLayout() {
        // 中央画像のサイズを更新
        int imageWidth = 0;
        int imageHeight = 0;
        int frameHeight = 0;
        // For example, with previewWidth 684 and viewHeight 1920 (previewAspect 0.356), a 3000 by
        // 4000 photo (aspect 1.333) takes the first branch, and a 4000 by 1000 photo (aspect 0.25)
        // takes the second.
        boolean isVertical = bitmapAspect >= previewAspect;

        AppLog.debug("セットフォト：" + bitmapHeight + "," + bitmapWidth + "," + previewWidth + "," + viewHeight + "," + previewAspect + "," + bitmapAspect + (isVertical));

        //画像サイズ計算
        imageOffsetY = 0;
        // このロジックは画像サイズ(縦)が紙の縦よりも長い場合と短い場合で処理をわける。
        if(isVertical){
            // 紙面は画像に合わせるので、白い枠は不要
            this.whiteBackground.setVisibility(View.GONE);

            // Height is previewWidth and width keeps the photo's ratio: 3000 by 4000 gives 684
            // high and 684 * 3000 / 4000 = 513 wide, and the mode layers get 513 by 684.
            frameHeight = this.previewWidth;
            imageWidth = (int)( (float)this.previewWidth * bitmapWidth / bitmapHeight);
            imageHeight = frameHeight;
        }
        else { //横長の画像
            // Width is viewHeight and height keeps the ratio: 4000 by 1000 gives 1920 wide and 480
            // high. frameHeight works out to the same 480, which is not above 1920, so the white
            // background shows, imageOffsetY becomes (1920 - 480) / 2 = 720 and the frame grows to
            // 1920.
            imageWidth = viewHeight;
            imageHeight = (int)( (float)imageWidth * bitmapHeight / bitmapWidth);
            // 縦方向は紙面に合わせるので、画像サイズによっては余白に白い枠が必要

            frameHeight = (int)( (float)viewHeight * bitmapHeight / bitmapWidth);
            if (frameHeight > imageWidth ){
                //はみ出すので、白枠不要 サイズ計算値をそのまま使う
                whiteBackground.setVisibility(View.GONE);
            }else{
                whiteBackground.setVisibility(VISIBLE);
                // 余白を設定
                imageOffsetY = (viewHeight - imageHeight) / 2;
                //紙面の高さをビューと合わせる
                frameHeight = viewHeight;
            }
        }
        // プレビュー用レイアウトの変更
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // previewContainer wraps its content and is centred in middleLayout, so its size follows
        // the photo and the layers inside it.
        previewContainer.setLayoutParams(lp);

        // 写真レイアウトを変更
        lp = createLayoutParams(imageWidth, imageHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        photoView.setLayoutParams(lp);


        // FIT_XY fills exactly imageWidth by imageHeight; both are taken from the bitmap's own
        // ratio, so the image is stretched only by integer rounding.
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        photoView.setImageBitmap(sourceBitmap);

        RelativeLayout.LayoutParams frameLayout = createLayoutParams(imageWidth, frameHeight);
        // The mode layers get imageWidth by frameHeight, which is taller than the photo when the
        // white background is shown.
        setLayoutParam(frameLayout);
    }

    /*
     * 各モードレイヤーを配置するレイアウトパラメータをセット
     */
    private void setLayoutParam(RelativeLayout.LayoutParams frameLayout){
        // One LayoutParams object is shared by all four layers, so a change made through one
        // view's params affects the others. Each layout pass also hides modeView.
        gpuContainer.setLayoutParams(frameLayout);

        modeView.setLayoutParams(frameLayout);
        modeView.setVisibility(View.GONE);
        toolLayer.setLayoutParams(frameLayout);
        touchOverlay.setLayoutParams(frameLayout);
    }

    /*
     * 選択状態を枠で表示
     */
    final void setRedFrame(View view){
        // view must be an item RelativeLayout inside a LinearLayout. clearSelection first removes
        // the second child of every item that has exactly two, so only this item keeps a frame.
        LinearLayout layout = (LinearLayout)view.getParent();
        this.clearSelection(layout);

        // サムネイルの上に枠を追加
        RelativeLayout iconParent = (RelativeLayout)view;
        ImageView checkView = new ImageView(context);
        checkView.setImageResource(R.drawable.pagegrid_frame);
        iconParent.addView(
                checkView, createLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    /**
     * 表示中の画像を保存用ビットマップに取り込む
     */
    final void reloadFromPreview(){
        // Commits whatever captureView returns for previewContainer as a mutable ARGB_8888 copy.
        // The sizes and layout are then recomputed from it, and gpuContainer is emptied.
        sourceBitmap = imageHelper.captureView(previewContainer).copy(Bitmap.Config.ARGB_8888, true);
        updateBitmapSize();
        applyImageLayout();
        gpuContainer.removeAllViews();
    }

    /**
     * 色調補正用のGPUImageViewを作成
     */
    private void startGpuImage(){
        // The GPU view fills gpuContainer, which setLayoutParam has already sized. It is fed the
        // bitmap from getBitmapForAdjust before the filters are set.
        gpuImageView = new jp.co.cyberagent.android.gpuimage.q(context);
        gpuImageView.setScaleType(jp.co.cyberagent.android.gpuimage.e.CENTER_INSIDE);
        gpuContainer.addView(gpuImageView, createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        Bitmap bitmapForAdjust = getBitmapForAdjust();
        gpuImageView.setImage(bitmapForAdjust);
        setupAdjustFilters();
    }

    /**
     * 色調補正フィルタを作成してGPUImageViewにセット
     */
    private void setupAdjustFilters(){
        // The filters are built with 1.0, 0.0 and 1.0 and added to the group in this order. The
        // group is then set on gpuImageView, so startGpuImage must create that view first.
        contrastFilter = new jp.co.cyberagent.android.gpuimage.g(1.0f);
        brightnessFilter = new jp.co.cyberagent.android.gpuimage.f(0.0f);
        saturationFilter = new jp.co.cyberagent.android.gpuimage.p(1.0f);
        filterGroup = new jp.co.cyberagent.android.gpuimage.j();
        filterGroup.a(contrastFilter);
        filterGroup.a(brightnessFilter);
        filterGroup.a(saturationFilter);
        gpuImageView.setFilter(filterGroup);
    }

    /**
     * 色調補正フィルタを破棄
     */
    final void releaseFilters(){
        // Only this view's four references are cleared; gpuImageView itself is not touched here.
        contrastFilter = null;
        brightnessFilter = null;
        saturationFilter = null;
        filterGroup = null;
    }

    public RelativeLayout.LayoutParams createLayoutParams(int width, int height){
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * 編集モード用のボトムバーを追加
     * @param bottomLayout 追加先のレイアウト
     * @return 追加したボトムバー
     */
    protected RelativeLayout addBottomBar(RelativeLayout bottomLayout){
        // Callers look up cancel and ok in this bar, and startPenMode also looks up undo, redo and
        // btn_container, so the inflated layout must provide those ids.
        RelativeLayout bottomBar = (RelativeLayout)this.inflater.inflate(R.layout.photo_edit_bottom_b_bar, null);
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 44.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomLayout.addView(bottomBar, lp);
        return bottomBar;
    }

    /**
     * メニューを作成
     */
    protected EditToolMenuLayout createMenu(int menuHeight, int itemHeight, float cellAdjust){
        // A shared factory: callers pass the menu height, the item height and a cell factor from
        // 1.0 to 2.5, then choose which content the menu shows and set its listener.
        EditToolMenuLayout menuLayout = new EditToolMenuLayout(context, editData);
        menuLayout.setCellAdjust(cellAdjust);
        menuLayout.setMenuH(menuHeight);
        menuLayout.setMenuItemH(itemHeight);
        return menuLayout;
    }

    /**
     * レイアウトを構築
     */
    public void setupLayout(){
        // The order matters: rootLayout must exist for the top bar, the top bar's height feeds
        // createMainContainer, and applyImageLayout needs the layers attached. setMainScroll runs
        // while middleLayout is still null, so it skips its margin change, and createMainContainer
        // sets the margins instead.
        createRootLayout();
        createTopBar();
        setMainScroll(rootLayout);
        createMainContainer();
        applyImageLayout();
    }

    /**
     * 処理を行うクラスの初期化
     * @param context  実行環境
     * @param bitmap	編集対象としたいBitmap
     */
    public void initialize(Context context, Bitmap bitmap){
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.session = ImageCache.getInstance();
        this.frameChecker = new ImageFileCache(this.context);
        imageHelper = new BitmapHelper(this.context);

        sourceBitmap = bitmap;
        // bitmap must not be null. The original is kept as its own mutable copy, while
        // sourceBitmap refers to the caller's bitmap.
        this.originalBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888,true);

        this.worker = new PhotoDialogs(this.context); // ダイアログ管理クラスの初期化


        ScreenInfo screenInfo = new ScreenInfo(this.context);
        density = screenInfo.getDensity();
        screenWidth = screenInfo.getScreenWidth();
        screenHeight = screenInfo.getScreenHeight();
        // previewWidth leaves out 132 dp of the screen width; for example, 1080 px at density 3.0
        // gives 1080 - 396 = 684.
        previewWidth = screenWidth - (int)(density * 132.0f);
        viewHeight = screenHeight;

        // Both operands must be set before this line; with 684 and 1920 it gives 0.356.
        previewAspect = (float)previewWidth / (float)viewHeight;

        // Must run before setupLayout calls applyImageLayout, which needs the bitmap sizes.
        updateBitmapSize();

        previewContainer = new RelativeLayout(this.context);
        photoContainer = new RelativeLayout(this.context);

        photoView = new ImageView(this.context);
        whiteBackground = new ImageView(this.context);

        overlayLayout = new RelativeLayout(this.context);
        gpuContainer = new RelativeLayout(this.context);
        modeView = new CropView(this.context);
        toolLayer = new StampView(this.context);
        touchOverlay = new RelativeLayout(this.context);


        // パラメータと定義を取得
        hostView = this;
        this.editData = new StampLoader(this.context);
        // When the definition data is not available, menu items 4 to 6 are ignored and the three
        // start methods fall back to the main menu.
        if(!this.editData.isAvailable()){
            this.editData = null; // 定義データが使えない場合は使用しない
        }
    }

    /**
     * 編集ツールレイヤーを追加（編集モード時）する
     * @param layer 追加先のレイヤー
     */
    protected void addEditItem(RelativeLayout layer,int width, int height) {
        // 編集後の描画をキャンセルした時のために、直前の状態を保存
        this.previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888,true);
        // The rotate and flip menu uses cell factor 1.0, and RotateFlipListener receives this
        // view.
        EditToolMenuLayout menuLayout = createMenu(width, height, 1.0f);
        menuLayout.showUploadMenu();
        menuLayout.setListener(new RotateFlipListener(this));
        layer.addView(menuLayout);
    }

    /**
     * サブ項目レイヤーを追加（編集モード時）する
     * @param layer 追加先のレイヤー
     */
    protected void addEditItemWithScroll(RelativeLayout layer,int width, int height, int initialPosition) {
        // Resetting to -1 means the first markSelected call removes no old overlay.
        // setEffectScroll is given sourceBitmap as it stands when the mode starts.
        selectedIndex = -1;
        // 編集後の描画をキャンセルした時のために、直前の状態を保存
        this.previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888,true);

        EditToolMenuLayout menuLayout = createMenu(width, height, 1.5f);
        menuLayout.setGuideArrowOn(false);
        menuLayout.setEffectScroll(sourceBitmap);
        menuLayout.setListener(new ColorFilterListener(this));
        layer.addView(menuLayout);
    }

    /**
     * 枠レイヤーを追加（編集モード時）する
     * @param layer 追加先のレイヤー
     */
    protected boolean addFrameItem(RelativeLayout layer,int width, int height, String initialIcon) {
        boolean result;

        // Both listeners are set on touchOverlay before the menu loads, and they stay set even
        // when searchThumbnails fails and false is returned.
        touchOverlay.setOnTouchListener(new TouchPointListener(this));

        touchOverlay.setOnClickListener(
                new OverlayClickListener(this)
        );

        EditToolMenuLayout menuLayout = createMenu(width, height, 1.5f);

        if(!menuLayout.searchThumbnails(initialIcon, new FrameCallback(this))){
            result = false;
        }
        else{
            menuLayout.setListener(new FrameItemListener(this));
            // layer is emptied before the menu is added, so a repeated call replaces the menu
            // instead of stacking a second one.
            layer.removeAllViews();
            layer.addView(menuLayout);
            result = true;
        }

        return result;
    }

    /**
     * サブ項目レイヤーを追加（編集モード時）する
     * @param layer_1 追加先のレイヤー
     * @param layer_2 リスナーに渡すレイヤー
     */
    protected boolean addSubItem(RelativeLayout layer_1,RelativeLayout layer_2,int width, int height) {
        boolean result;

        // When loadTextMenu fails, nothing is added and false is returned, and startSubItemMode
        // then removes its bottom layout. The menu goes into layer_1, while layer_2 is handed to
        // SubItemListener.
        EditToolMenuLayout menuLayout = this.createMenu(width, height, 2.5f);

        if(!menuLayout.loadTextMenu(new SubItemCallback(this))){
            result = false;
        }
        else{
            menuLayout.setListener(new SubItemListener(this,layer_2));
            layer_1.addView(menuLayout);
            result = true;
        }

        return result;
    }

    /**
     * オプション項目レイヤーを追加（編集モード時）する
     * @param layer 追加先のレイヤー
     */
    protected boolean addOptionalItem(RelativeLayout layer,int width, int height, int initialPosition) {
        boolean result = false;
        // guideView is created and added to gpuContainer only when loadSecondarySources succeeds;
        // clearEditMode empties gpuContainer again.
        selectedIndex = -1;

        EditToolMenuLayout menuLayout = createMenu(width,height,1.5f);
        menuLayout.setGuideArrowOn(false);
        if(menuLayout.loadSecondarySources()){
            menuLayout.setListener(new TagLoadItemListener(this));
            layer.addView(menuLayout);

            // このレイヤーの入れ物を作成
            guideView = new ImageView(context);
            gpuContainer.addView(guideView, createLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
            result = true;
        }

        return result;
    }

    /**
     * 切り抜き形状メニューを追加
     * @param layer 追加先のレイヤー
     */
    protected void addToolItem(RelativeLayout layer,int width, int height) {
        EditToolMenuLayout menuLayout = createMenu(width, height, 1.0f);
        // タッチ時の画像表示を設定
        menuLayout.setPressImageOn(true);
        menuLayout.showShapeMenu();
        menuLayout.setListener(new CropShapeSelectListener(this));
        layer.addView(menuLayout);
    }

    /**
     * 不透明度メニューを追加
     * @param layer 追加先のレイヤー
     */
    protected void addMenuItem(RelativeLayout layer,int width, int height) {
        EditToolMenuLayout menuLayout = createMenu(width, height, 1.0f);
        // The opacity menu for pen mode; startPenMode places it in the upper bar, 88 dp above the
        // bottom.
        menuLayout.showOpacityMenu();
        menuLayout.setListener(new ThumbnailSelectListener(this));
        layer.addView(menuLayout);
    }

    /**
     * 色メニューを追加
     * @param layer 追加先のレイヤー
     */
    protected void addTextItem(RelativeLayout layer,int width, int height) {
        EditToolMenuLayout menuLayout = createMenu(width, height, 1.5f);
        // The colour menu for pen mode uses cell factor 1.5; startPenMode places it 44 dp above
        // the bottom.
        menuLayout.showColorMenu();
        menuLayout.setListener(new FrameStyleListener(this));
        layer.addView(menuLayout);
    }

    /**
     * ガイドアイテムの追加（編集モード時）
     * @param layer 追加先のレイヤー
     */
    protected boolean addGuideItem(RelativeLayout layer,int width, int height, int initialPosition) {
        boolean result = false;
        selectedIndex = -1;

        EditToolMenuLayout menuLayout = createMenu(width,height,1.5f);
        menuLayout.setGuideArrowOn(false);
        // Same flow as addOptionalItem, but with loadSources and TagBitmapItemListener; guideView
        // is created only on success.
        if(menuLayout.loadSources()){
            menuLayout.setListener(new TagBitmapItemListener(this));
            layer.addView(menuLayout);
            // このレイヤーの入れ物を作成
            guideView = new ImageView(context);
            gpuContainer.addView(guideView, createLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ));
            result = true;
        }

        return result;
    }

    /**
     * メイン画面の余白を切り替える
     * @param showTopBar トップバーを表示するかどうか
     */
    protected void adjustMainMargins(boolean showTopBar){
        // When shown, the top margin is the top bar's 44 dp and the bottom margin 88 dp for the
        // main menu. When hidden, the top bar is GONE and the bottom margin is 132 dp, the height
        // of most mode bottom layouts. Nothing happens while middleLayout is null.
        if(middleLayout != null){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)middleLayout.getLayoutParams();
            int topMargin;
            int bottomMargin;
            if(showTopBar){
                topMargin = topBar.getLayoutParams().height;
                bottomMargin = (int)(density * 88.0f);
                topBar.setVisibility(View.VISIBLE);
            }
            else{
                bottomMargin = (int)(density * 132.0f);
                topBar.setVisibility(View.GONE);
                topMargin = 0;
            }
            lp.setMargins(0, topMargin, 0, bottomMargin);
            middleLayout.setLayoutParams(lp);
        }
    }

    /**
     * トップバーを作成
     */
    protected void createTopBar(){
        topBar = (RelativeLayout)this.inflater.inflate(R.layout.photo_edit_topbar, null);
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 44.0f));
        // The cancel and upload icons are looked up by id inside the inflated bar, so both ids
        // must exist in that layout.
        rootLayout.addView(topBar, lp);
        ((ImageView)topBar.findViewById(R.id.cancelbtn_upload)).setOnClickListener(new CommitClickListener(this));
        ((ImageView)topBar.findViewById(R.id.uploadbtn)).setOnClickListener(new ShareClickListener(this));
    }

    /**
     * 確認ダイアログを表示
     */
    public void loadImage(){
        worker.showOkCancelDialog(new ConfirmDialogListener(this));
    }

    /**
     * 編集画面を閉じる
     */
    public void close(){
        // The event is logged with an empty map first. hostView's parent must be a RelativeLayout,
        // or the cast throws.
        AnalyticsLogger.logEvent("photoedit_close_view", new HashMap<>());
        ((RelativeLayout)hostView.getParent()).removeView(hostView);
    }

    /**
     * 回転・反転モードを開始
     */
    protected void startRotateMode(){
        // This is the common mode layout: hide the top bar, append a 132 dp bottom layout to
        // rootLayout, put a 44 dp button bar at its bottom and an item row 44 dp above it. Cancel
        // and OK both receive bottomLayout.
        adjustMainMargins(false);
        RelativeLayout bottomLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomLayout, lp);
        RelativeLayout bottomBar = addBottomBar(bottomLayout);
        ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new RestoreOrientationListener(this, bottomLayout));
        ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new RemoveLayoutClickListener(this, bottomLayout));
        RelativeLayout itemLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams itemParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0, 0, 0, (int)(density * 44.0f));
        bottomLayout.addView(itemLayout, itemParams);
        addEditItem(itemLayout, 88, 60);
    }

    /**
     * 切り抜きモードを開始
     */
    protected void startCropMode(){
        // modeView is given mode -1 before the crop shape menu is built.
        modeView.setMode(-1);
        adjustMainMargins(false);
        RelativeLayout bottomLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomLayout, lp);
        RelativeLayout bottomBar = addBottomBar(bottomLayout);
        ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new ClearHistoryListener(this, bottomLayout));
        ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new CropConfirmListener(this, bottomLayout));
        RelativeLayout itemLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams itemParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0, 0, 0, (int)(density * 44.0f));
        bottomLayout.addView(itemLayout, itemParams);
        addToolItem(itemLayout, 88, 60);
    }

    /**
     * ペン描画モードを開始
     */
    protected void startPenMode(){
        adjustMainMargins(false);
        RelativeLayout bottomLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomLayout, lp);
        // The children of bottomLayout are added as the button bar, middleBar and upperBar, and
        // startBrushMode reads them back as indexes 0, 1 and 2.
        RelativeLayout bottomBar = addBottomBar(bottomLayout);

        // 元に戻す・やり直しボタンを追加
        RelativeLayout unredoLayout = (RelativeLayout)this.inflater.inflate(R.layout.photo_edit_bottom_b_unredo, null);
        LinearLayout container = (LinearLayout)unredoLayout.findViewById(R.id.ll_container);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
        // The width of the undo and redo container is set in code to 150 dp, overriding the
        // inflated value.
        containerParams.width = (int)(density * 150.0f);
        container.setLayoutParams(containerParams);
        RelativeLayout.LayoutParams unredoParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        unredoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout)bottomBar.findViewById(R.id.btn_container)).addView(unredoLayout, unredoParams);

        ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new BackClickListener(this, bottomLayout));
        ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new ConfirmClickListener(this, bottomLayout));
        ((ImageView)bottomBar.findViewById(R.id.undo)).setOnClickListener(new FirstActionClickListener(this));
        ((ImageView)bottomBar.findViewById(R.id.redo)).setOnClickListener(new SecondActionClickListener(this));

        RelativeLayout middleBar = new RelativeLayout(context);
        middleBar.setTag("bottomMBar");
        RelativeLayout.LayoutParams middleParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        middleParams.setMargins(0, 0, 0, (int)(density * 44.0f));
        bottomLayout.addView(middleBar, middleParams);
        addTextItem(middleBar, 44, 30);

        RelativeLayout upperBar = new RelativeLayout(context);
        upperBar.setTag("bottomTBar");
        RelativeLayout.LayoutParams upperParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        upperParams.setMargins(0, 0, 0, (int)(density * 88.0f));
        bottomLayout.addView(upperBar, upperParams);
        addMenuItem(upperBar, 44, 44);

        modeView.setVisibility(View.GONE);
        // previewContainer's current size becomes the canvas size, so the view must already be
        // laid out, because both values are 0 before layout.
        startBrushMode(previewContainer.getWidth(), previewContainer.getHeight());
        overlayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * カラーフィルタモードを開始
     */
    protected void startColorFilterMode(){
        adjustMainMargins(false);
        RelativeLayout bottomLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomLayout, lp);
        RelativeLayout bottomBar = addBottomBar(bottomLayout);
        ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new CancelClickListener(this, bottomLayout));
        ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new RemoveLayoutClickListener(this, bottomLayout));
        RelativeLayout itemLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams itemParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(0, 0, 0, (int)(density * 44.0f));
        bottomLayout.addView(itemLayout, itemParams);
        addEditItemWithScroll(itemLayout, 88, 60, 0);
    }

    /**
     * サブ項目モードを開始
     */
    protected void startSubItemMode(){
        // With no definition data, the main menu is added again and no mode starts.
        if(editData == null){
            setMainScroll(rootLayout);
        }
        else{
            adjustMainMargins(false);
            RelativeLayout bottomLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The dark background and clickable flag make the layout take taps on its empty areas,
            // so they do not reach the views below.
            bottomLayout.setBackgroundColor(COLOR_DARK);
            bottomLayout.setClickable(true);
            rootLayout.addView(bottomLayout, lp);
            RelativeLayout bottomBar = addBottomBar(bottomLayout);
            ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new BackClickListener(this, bottomLayout));
            ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new ConfirmClickListener(this, bottomLayout));

            // ゴミ箱ボタンを追加
            ImageView trashView = new ImageView(context);
            trashView.setImageResource(R.drawable.icon_trash_box);
            trashView.setOnClickListener(new TrashClickListener(this));
            RelativeLayout.LayoutParams trashParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            trashParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The trash button is centred in the button bar.
            bottomBar.addView(trashView, trashParams);

            RelativeLayout upperLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams upperParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // upperLayout sits 78 dp above the bottom and is passed to SubItemListener through
            // addSubItem.
            upperParams.setMargins(0, 0, 0, (int)(density * 78.0f));
            bottomLayout.addView(upperLayout, upperParams);

            RelativeLayout itemLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams itemParams = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.setMargins(0, 0, 0, (int)(density * 44.0f));
            bottomLayout.addView(itemLayout, itemParams);
            // When the text menu cannot be loaded, the main menu is shown again. The bottom layout
            // added above is removed from rootLayout first.
            if(!addSubItem(itemLayout, upperLayout, 34, 34)){
                // The bottom layout has already been attached, so it is removed before the main
                // menu is shown again.
                rootLayout.removeView(bottomLayout);
                setMainScroll(rootLayout);
            }
        }
    }

    /**
     * オプション項目モードを開始
     */
    protected void startOptionalMode(){
        if(editData == null){
            setMainScroll(rootLayout);
        }
        else{
            adjustMainMargins(false);
            RelativeLayout bottomLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLayout.setBackgroundColor(COLOR_DARK);
            bottomLayout.setClickable(true);
            rootLayout.addView(bottomLayout, lp);
            RelativeLayout bottomBar = addBottomBar(bottomLayout);
            ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new ClearFrameOverlayListener(this, bottomLayout));
            ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new ResetFrameOverlayListener(this, bottomLayout));
            RelativeLayout itemLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams itemParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.setMargins(0, 0, 0, (int)(density * 44.0f));
            bottomLayout.addView(itemLayout, itemParams);
            // On failure the same cleanup as startSubItemMode runs: the bottom layout is removed
            // and the main menu is rebuilt.
            if(!addOptionalItem(itemLayout, 88, 60, 0)){
                rootLayout.removeView(bottomLayout);
                setMainScroll(rootLayout);
            }
        }
    }

    /**
     * エラー通知用のトーストを表示
     */
    public void showErrorToast(){
        // Any earlier toast is cancelled first, so repeated errors show one message instead of
        // queueing several.
        if(toast != null){
            toast.cancel();
            toast = null;
        }

        toast = Toast.makeText(context, "画像取得エラー", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * ガイド項目モードを開始
     */
    protected void startGuideMode(){
        if(editData == null){
            setMainScroll(rootLayout);
        }
        else{
            adjustMainMargins(false);
            RelativeLayout bottomLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 132.0f));
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLayout.setBackgroundColor(COLOR_DARK);
            bottomLayout.setClickable(true);
            rootLayout.addView(bottomLayout, lp);
            RelativeLayout bottomBar = addBottomBar(bottomLayout);
            ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new ClearOverlayListener(this, bottomLayout));
            ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new ResetOverlayListener(this, bottomLayout));
            RelativeLayout itemLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams itemParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.setMargins(0, 0, 0, (int)(density * 44.0f));
            bottomLayout.addView(itemLayout, itemParams);
            // On failure the bottom layout is removed and the main menu is rebuilt, as in
            // startOptionalMode.
            if(!addGuideItem(itemLayout, 88, 60, 0)){
                rootLayout.removeView(bottomLayout);
                setMainScroll(rootLayout);
            }
        }
    }

    /**
     * 色調補正モードを開始
     */
    protected void startAdjustMode(){
        adjustMainMargins(false);
        RelativeLayout bottomLayout = new RelativeLayout(context);
        // 176 dp holds the 132 dp adjust bar plus the 44 dp button bar.
        RelativeLayout.LayoutParams lp = createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(density * 176.0f));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomLayout, lp);
        RelativeLayout bottomBar = addBottomBar(bottomLayout);
        ((ImageView)bottomBar.findViewById(R.id.cancel)).setOnClickListener(new ClearOverlayFinishListener(this, bottomLayout));
        ((ImageView)bottomBar.findViewById(R.id.ok)).setOnClickListener(new ResetOverlayFinishListener(this, bottomLayout));

        // リセットボタンを追加
        ImageView resetView = new ImageView(context);
        resetView.setImageResource(R.drawable.selector_reset);
        resetView.setOnClickListener(new ResetAdjustSlidersListener(this));
        RelativeLayout.LayoutParams resetParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resetParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bottomBar.addView(resetView, resetParams);

        // addAdjustBar must run after bottomLayout is attached, because it finds the seek bars
        // through this view. startGpuImage then creates the GPU preview in gpuContainer.
        addAdjustBar(bottomLayout);
        startGpuImage();
    }

    /**
     * 選択状態のアイコンを消す
     */
    private void clearSelection(LinearLayout layer){
        int itemCount = layer.getChildCount();

        for(int i = 0; i < itemCount; i++){
            RelativeLayout parent = (RelativeLayout)layer.getChildAt(i);
            // Only items with exactly two children lose their second child, the frame or check
            // overlay; items with one or three children are left as they are.
            if(parent.getChildCount() == 2){
                parent.removeView((ImageView)parent.getChildAt(1));
            }
        }
    }


    /*
     * 選択状態をチェックアイコンで表示
     */
    void markSelected(View view, int newIndex){
        LinearLayout layer = (LinearLayout)view.getParent();

        // The previous overlay is found by index in the same LinearLayout, so selectedIndex must
        // refer to this list or be -1.
        if(this.selectedIndex != -1){
            RelativeLayout parent = (RelativeLayout)layer.getChildAt(this.selectedIndex);
            if(parent.getChildCount() == 2){
                parent.removeView((RelativeLayout)parent.getChildAt(1));
            }
        }

        RelativeLayout parent = (RelativeLayout)layer.getChildAt(newIndex);

        RelativeLayout.LayoutParams myParams = createLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        myParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // サムネイルの上に半透明の枠を追加
        RelativeLayout photoLayout= new RelativeLayout(context);
        photoLayout.setBackgroundColor(getResources().getColor(R.color.black_alpha));
        ImageView checkView = new ImageView(context);
        checkView.setImageResource(R.drawable.icon_check);
        photoLayout.addView(checkView,myParams);

        // The overlay is a square the size of the item's height; for example, a 60 px high item
        // gets a 60 by 60 dimmed layer with the centred check icon.
        RelativeLayout.LayoutParams myParams2 = createLayoutParams(
                view.getHeight(), view.getHeight()
        );
        myParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(
                photoLayout, myParams2
        );
        // Storing the new index lets the next call remove this overlay.
        this.selectedIndex = newIndex;
    }

    /**
     * メニューのアイテムを並べたコンテナを取得する
     * @return アイテムのコンテナ
     */
    final LinearLayout getItemContainer(){
        // Child 2 of rootLayout is the current mode's bottom layout once the main menu has been
        // removed. Its child 1 is the item row added after the button bar, and the rest of the
        // path is the fixed structure inside EditToolMenuLayout.
        RelativeLayout bottomLayout = (RelativeLayout)rootLayout.getChildAt(2);
        RelativeLayout layout = (RelativeLayout)bottomLayout.getChildAt(1);
        EditToolMenuLayout eMenu = (EditToolMenuLayout)(layout.getChildAt(0));
        layout = (RelativeLayout)eMenu.getChildAt(0);
        UIImageScrollView scview = (UIImageScrollView)layout.getChildAt(0);
        RelativeLayout scrollContent = (RelativeLayout)scview.getChildAt(0);
        LinearLayout item = (LinearLayout)scrollContent.getChildAt(0);
        return item;
    }

    /**
     * メインスクロールメニューを追加
     * @param layout 追加先のレイアウト
     */
    protected void setMainScroll(RelativeLayout layout){
        // Restores the top bar and the 88 dp bottom margin before the menu is added to layout.
        adjustMainMargins(true);
        EditToolMenuLayout menuLayout = createMenu(88, 60, 1.2f);
        menuLayout.setGuideArrowOn(false);
        menuLayout.setPressImageOn(true);
        menuLayout.showToolMenu();
        // Reaches the scroll view by fixed child indexes inside the menu, then restores the last
        // saved scroll position.
        UIImageScrollView scrollView = (UIImageScrollView)((RelativeLayout)menuLayout.getChildAt(0)).getChildAt(0);
        scrollView.setScrollXPosition(scrollPosition);
        // ScrollPositionListener is given the scroll view, the target layout and the menu itself,
        // which onMainMenuSelected removes when a mode starts.
        menuLayout.setListener(new ScrollPositionListener(this, scrollView, layout, menuLayout));
        layout.addView(menuLayout);
    }

}
