/*
 * Photo editor view that stacks layers over a chosen photo and drives them from a button bar and a
 * shared horizontal slide menu. The layers are photo, freehand drawing, full-frame deco, pasted
 * stamps with touch twins, a drag layer, a circular cover and a preview click blocker. initLayers
 * fits the photo into the photo area and gives the photo and overlay layers one size. Button
 * clicks move editMode between draw, erase, clear-all, stamp, filter and preview, and record
 * changes as LayoutSpec entries in historyList. undoRedo walks that list with historyIndex,
 * setEditMode rescales the layers between edit size and preview size, and showConfirmation
 * captures the result for upload.
 */
package com.elverio.asobo.acosys.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.core.LayoutSpec;
import com.elverio.asobo.acosys.core.PageState;
import com.elverio.asobo.acosys.core.SecurePrefs;
import com.elverio.asobo.acosys.text.BitmapDecoder;
import com.elverio.asobo.acosys.text.ImageFileStore;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

import java.util.ArrayList;

public class PhotoEditView extends TitleBarView implements View.OnClickListener {
    /**
     * Fraction of the photo area the fitted photo may fill; initLayers multiplies both sides of
     * the area by it before fitting the aspect ratio, so 0.95 leaves 5% of each side free.
     */
    public static double displayScale = 0.95;// 編集領域に対する写真の縮尺
    /**
     * Delay for the DeferredEnableTask posted by undoRedo; at 0 the task still runs on a later
     * pass of the looper, not inside the click that posted it.
     */
    private static int redoDelayMs = 0;// アンドゥ・リドゥ連打防止の遅延ミリ秒
    /**
     * Static, so shared by every instance: pushHistory and undoRedo set these flags, and
     * updateEditButtons reads them to pick the images and enabled states of undo, redo, erase and
     * clear-all.
     */
    static boolean undoEnabled = false;// アンドゥボタンの有効フラグ
    static boolean redoEnabled = false;// リドゥボタンの有効フラグ

    /**
     * Set by showConfirmation to a clickable overlay that shows the captured result above the
     * editor.
     */
    CoverView coverView = null;
    Bitmap photoBitmap = null;
    ImageView photoView = null;
    DrawView drawView = null;
    /**
     * Its id doubles as a flag: setupBreadCrumb sets it to 0, and updateTitleBar changes the
     * breadcrumb only while it is not -1.
     */
    RelativeLayout captureLayer = null;// キャプチャ対象
    private RelativeLayout photoLayer = null;// 選択イメージ
    private RelativeLayout drawLayer = null;// 描画
    private RelativeLayout drawCaptureLayer = null;// 描画のみをキャプチャ
    private RelativeLayout stampLayer = null;// スタンプ
    private RelativeLayout stampTouchLayer = null;// スタンプタッチイベント
    RelativeLayout decoLayer = null;// 全面デコ
    /**
     * Shown over the selected stamp while in preview, hidden otherwise; see updateDragLayer.
     */
    private StampDrugLayerView stampDragView = null;// スタンプドラッグ用レイヤー
    private RelativeLayout circleCoverLayer = null;// カバーレイヤー
    RelativeLayout previewCoverLayer = null;// プレビュー中のクリック無効

    int editMode = 1;// 編集モード（1：通常,2:消去,3:オールクリア,4:スタンプ,5:フィルタ,6：プレビュー）
    /**
     * Draw or erase mode remembered when entering stamp or filter (any mode on preview);
     * restoreEditModeAndButtons(true) copies it back into editMode.
     */
    int previousEditMode = editMode;
    boolean clearAllEnabled = true;// オールクリアボタンフラグ
    private SecurePrefs settings = null;// 各値保存用
    /**
     * LayoutSpec entries read by undoRedo by viewType: 1 and 2 strokes in draw or erase mode, 3
     * stamp paste, 4 stamp removal, 5 stamp move, 6 filter change, 7 deco change.
     */
    ArrayList historyList = null;// アンドゥ・リドゥ用コレクション
    /**
     * -2 is the tail sentinel (nothing undone; the next undo starts at size - 1), -1 means every
     * entry is undone, any other value is the index of the newest entry still applied.
     */
    int historyIndex = -2;// アンドゥ・リドゥのインデックス
    private ImageView circleCoverImage = null;// カバーの画像
    /**
     * Rotation step of the stamp picked in setEditMode, read from that layout's id.
     */
    int selectedId = 0;// 選択したスタンプのID
    /**
     * Cleared by showFilterPanel; while false, undoRedo and further showFilterPanel calls do
     * nothing.
     */
    boolean filterReady = true;// フィルタモードの準備完了
    public RelativeLayout logoLayer = null;// ロゴ

    ImageFileStore storage = null;
    /**
     * Currently selected stamp image; addStampAt pastes copies of it and does nothing while it is
     * null, and loading a category list clears it.
     */
    Bitmap stampBitmap = null;
    /**
     * A non-null filterName makes the decide button record a deco change (type 7) instead of a
     * filter change (type 6); filterId is the chosen id in both cases.
     */
    public String filterName = null;
    public String filterDir = null;
    public int filterId = 0;
    /**
     * Deco menu page and scroll position, reset by clearAll and restored by undo, redo and the
     * decide button.
     */
    int scrollX = 0;
    int fileIndex = 0;
    /**
     * Cell highlighted when the filter preview menu is rebuilt; updated when a filter change is
     * decided, undone or redone.
     */
    private int selectedFilter = 0;
    public float density = 0.0F;
    // フィルター用ビットマップ配列
    private ArrayList filterBitmaps = null;
    Bitmap previewBitmap = null;
    private RelativeLayout decoPanel = null;
    private RelativeLayout decoPanel2 = null;
    RelativeLayout loadingLayer = null;// フィルタ処理中に表示
    /**
     * Fitted edit size computed in initLayers; setEditMode returns the layers to it when leaving
     * preview, and addLogo places the logo with it.
     */
    private int photoHeight = 0;
    private int photoWidth = 0;
    /**
     * Cleared by each accepted undo or redo press; undoRedo ignores presses while it is false.
     */
    boolean undoRedoReady = true;// ボタン連打防止
    /**
     * Also makes showConfirmation convert the captured bitmap with type 1 before upload.
     */
    boolean useDrawCapture = false;// 円形カバーを重ねるか

    /**
     * 初期編集画面の基本値をセット
     * @param context
     * @param bitmap 編集背景
     * @param useDrawCapture 円形カバーを重ねるか
     */
    public PhotoEditView(Context context, Bitmap bitmap, boolean useDrawCapture) {
        super(context);
        // Only references are stored here; the layers stay null until initViews and initLayers
        // run, so no layer method may be called before them.
        this.photoBitmap = bitmap;
        storage = new ImageFileStore(context);
        settings = new SecurePrefs(context);
        historyList = new ArrayList();
        ScreenInfo info = new ScreenInfo(context);
        this.density = info.getDensity();// 解像度取得
        this.useDrawCapture = useDrawCapture;
    }

    /**
     * スライドメニューのリセット（Viewを破棄・ステータスをリセット）
     */
    final void resetSlideMenu() {
        HorizontalSlideMenu menu = getSlideMenu();
        menu.setTag("");// タグ情報もリセット
        menu.release();
        menu.removeAllViews();
        menu.setVisibility(View.GONE);
        // In uiType 3 filter mode (5) the deco layer keeps its clickable state; every other case
        // turns its clicks off, which matches updateEditButtons allowing clicks only in mode 5.
        if (((MenuActivity) context).uiType == 3) {
            if (editMode != 5) {
                decoLayer.setClickable(false);
            }
        } else {
            decoLayer.setClickable(false);
        }
    }

    /**
     * フォルダとビットマップファイル名を渡してフィルタリソースを読み込む
     * @param filterPath
     * @param resourceName
     * @return
     */
    private Bitmap loadFilterBitmap(String filterPath, String resourceName) {
        // Reads from storage under the "filter_" prefix in folder filterPath; addDecoView passes
        // the result straight to an ImageView, so a null return shows no deco.
        AppLog.debug("ディレクトリ" + filterPath + "ファイル" + resourceName);
        Bitmap bitmap = storage.loadBitmap("filter_", resourceName, filterPath);
        return bitmap;
    }

    /**
     * 縮小したビットマップに対して各フィルタ処理を行い配列にセット
     * @param bitmap
     * @return
     */
    private ArrayList buildFilterBitmaps(Bitmap bitmap) {
        // The previous thumbnails are recycled first, so bitmaps handed out by an earlier call
        // must no longer be on screen.
        recycleFilterBitmaps();
        BitmapDecoder decoder = new BitmapDecoder();
        // Thumbnail side is 100 dp: at density 2.0 the photo is resized to 200 x 200 px and then
        // converted with type 2.
        int width = (int) (100 * density);// 縦横にスケールさせる大きさ
        Bitmap tmp = decoder.resize(bitmap, width, width);
        tmp = decoder.convert(tmp, 2);
        filterBitmaps = new ArrayList();
        filterBitmaps.add(tmp);
        // Each filter gets its own mutable ARGB_8888 copy of the base, so the list holds base,
        // filter 1, filter 2, filter 3 in that order; loadFilterPreviewIndex labels cells by this
        // position.
        for (int i = 0; i < 3; i++) {
            Bitmap copyBmp = tmp.copy(Bitmap.Config.ARGB_8888, true);
            // The return value of applyFilter is not used; the copy itself is what goes into the
            // list.
            decoder.applyFilter(copyBmp, i + 1);// フィルタ処理
            filterBitmaps.add(copyBmp);
        }
        return filterBitmaps;
    }

    /**
     * フィルタ処理を開始する
     * @param combValue
     */
    void showFilterPanel(int combValue) {
        // filterReady works as a lock: it is cleared and passed to the slide menu, the ImageViews
        // under filter_ll_con are disabled, and FilterReadyTask is posted for 500 ms later; any
        // call arriving before then is ignored.
        if (filterReady) {
            filterReady = false;
            getSlideMenu().setFilterReady(filterReady);
            AppLog.debug("フィルター表示" + combValue);
            setViewsEnabled((LinearLayout) findViewById(R.id.filter_ll_con), false);
            new Handler().postDelayed(new FilterReadyTask(PhotoEditView.this), 500L);// ボタン連打防止
            // The translucent loading layer is shown before EffectBitmapTask starts;
            // PreviewBitmapCallback is handed to the task as its callback.
            loadingLayer.setVisibility(VISIBLE);
            EffectBitmapTask effectTask = new EffectBitmapTask(PhotoEditView.this, combValue, new PreviewBitmapCallback(this));
            effectTask.execute();
        }
    }

    /**
     * タイトルバーとパンくずの表示・非表示
     * @param visibility
     * @param editing
     */
    private void updateTitleBar(int visibility, boolean editing) {
        ViewGroup titleBar = (ViewGroup) findViewById(R.id.title_bar);
        // uiType 3 keeps its title bar hidden, as set up in initViews, so only other types follow
        // the requested visibility.
        if (((MenuActivity) context).uiType != 3) {
            titleBar.setVisibility(visibility);
        }
        RelativeLayout breadCrumb = (RelativeLayout) findViewById(R.id.breadcrumb);
        // Without the back/decide layout the breadcrumb just follows visibility; with it, a
        // breadcrumb category is chosen instead.
        if (!editing) {
            breadCrumb.setVisibility(visibility);
        } else {
            boolean isMenuScreen = false;
            if (((MenuActivity) context).uiType == 2) isMenuScreen = true;
            int outerPan;
            // Category by state: shown on the menu screen gives 2, hidden on the menu screen or
            // shown elsewhere gives 4, hidden elsewhere gives 6; any other visibility, such as
            // INVISIBLE, gives 0.
            if (visibility == VISIBLE && isMenuScreen) outerPan = 2;
            else if (visibility == GONE && isMenuScreen || visibility == VISIBLE && !isMenuScreen) outerPan = 4;
            else if (visibility == GONE && !isMenuScreen) outerPan = 6;
            else outerPan = 0;
            AppLog.debug("アイチ" + captureLayer.getId());
            // Skipped while captureLayer's id is -1; setupBreadCrumb sets it to 0 after
            // confirmation, so later calls update the breadcrumb.
            if (captureLayer.getId() != -1) {
                AppLog.debug(visibility + "a" + isMenuScreen + "パンくずが一瞬DECOに戻るチラつき防止（プレビュー決定）" + outerPan);
                setBreadCrumb(outerPan);
            }
        }
    }

    /**
     * 画像を回転情報の差だけ回転させ、中心を保ったまま縦横を入れ替える
     * @param view レイアウト
     * @param afterId 回転後のID情報
     * @param preId 回転前のID情報
     */
    private void rotateLayout(RelativeLayout view, int afterId, int preId) {
        // Layout ids serve as rotation steps: addStampAt starts each stamp at step 0, and equal
        // steps leave the view untouched.
        if (afterId != preId) {
            // The sign and size of preId - afterId pick the bitmap turn: 1 or -3 give 270 degrees,
            // -1 or 3 give 90, and 2 or -2 give 180; preId 0 and afterId 1 give -1, a 90-degree
            // turn.
            int diff = preId - afterId;
            boolean isPositive = false;
            if (diff > 0) isPositive = true;
            int scaleEasing = isPositive ? diff : -diff;
            int radius;
            switch (scaleEasing) {
                case 1:
                    if (isPositive) radius = 270; else radius = 90;
                    break;
                case 2:
                    radius = 180;
                    break;
                case 3:
                    if (isPositive) radius = 90; else radius = 270;
                    break;
                default:
                    radius = 0;
                    break;
            }
            // The new step is stored on the layout so the next call compares against it.
            view.setId(afterId);
            ImageView iv = (ImageView) view.getChildAt(0);// レイアウトから画像を取得
            int currentWidth = iv.getWidth();
            int currentHeight = iv.getHeight();
            // 中心座標
            int paddingWidth = currentWidth / 2;
            int paddingHeight = currentHeight / 2;
            paddingWidth = view.getLeft() + paddingWidth;
            paddingHeight = view.getTop() + paddingHeight;
            RelativeLayout.LayoutParams params = createLayoutParams(currentHeight, currentWidth);// 縦横入れ替え
            params.setMargins(paddingWidth - currentHeight / 2, paddingHeight - currentWidth / 2, 0, 0);
            view.setLayoutParams(params);
            // Expects child 0 to be an ImageView holding a BitmapDrawable; the rotated bitmap then
            // replaces its image.
            Bitmap srcBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            BitmapDecoder conv = new BitmapDecoder();
            Bitmap effectBitmap = conv.rotate(srcBitmap, radius);// ビットマップを回転
            // FIT_XY stretches the rotated bitmap into the swapped box, and the image view gets
            // its own params of the same swapped size.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageBitmap(effectBitmap);
            params = createLayoutParams(currentHeight, currentWidth);
            iv.setLayoutParams(params);
        }
    }

    /**
     * スタンプとそのタッチレイアウトを削除し、ビットマップを解放する
     * @param spec
     */
    private void removeDecoLayer(LayoutSpec spec) {
        RelativeLayout view = spec.getLayout();
        // The stamp layout and its touch twin reference each other through their plain tags, as
        // set up in addStampAt and addLogo.
        RelativeLayout largeTag = (RelativeLayout) view.getTag();// 対応するタッチレイアウト
        RelativeLayout parent = (RelativeLayout) view.getParent();
        parent.removeView(view);
        ImageView iv = (ImageView) view.getChildAt(0);
        Drawable drawable = iv.getDrawable();
        Bitmap srcBitmap = ((BitmapDrawable) drawable).getBitmap();
        AppLog.debug("スタンプを削除" + srcBitmap);
        // Recycled after the view is detached, so the freed bitmap is no longer drawn; the history
        // entry that owned it must not be shown again afterwards.
        srcBitmap.recycle();
        stampTouchLayer.removeView(largeTag);
    }

    /**
     * 指定ディレクトリのスタンプをスライドメニューに表示する
     * @param dirName
     * @param pageIndex
     * @param scrollPos
     */
    void loadStampThumbs(final String dirName, final int pageIndex, final int scrollPos) {
        setPhotoAreaVisible(View.VISIBLE);
        setSlideMenuIndex(0);// スライドメニューインデックスのリセット
        // Each file under the "app_stamp_" prefix in dirName gets its own ImageLoadTask; the
        // callbacks share one bitmaps list and the total count along with directory, page and
        // scroll values, and an empty folder starts no task.
        ArrayList list = storage.listFileNames("app_stamp_", dirName);
        ArrayList bitmaps = new ArrayList();
        int count = list.size();// 対象の全ファイル数
        for (int i = 0; i < count; i++) {
            new ImageLoadTask(PhotoEditView.this, new StampBitmapCallback(PhotoEditView.this, bitmaps, count, dirName, pageIndex, scrollPos))
                    .execute((String) list.get(i), dirName, "stamp_");
        }
    }

    /**
     * デコレーションレイヤーに選択したデコ画像を表示する
     * @param parent
     * @param child
     * @param filterId
     */
    void addDecoView(final String parent, final String child, int filterId) {
        AppLog.debug("setDeco" + parent + child + filterId);
        // ID0は「選択なし」なのでnull
        Bitmap tmp = (filterId == 0) ? null : loadFilterBitmap(parent, child);
        ImageView iv = new ImageView(context);
        iv.setImageBitmap(tmp);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        // Fills decoLayer, which initLayers and setEditMode keep at the photo's size, so the deco
        // is stretched over the whole photo.
        RelativeLayout.LayoutParams params = createLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // Existing deco images are removed and their bitmaps recycled before the new one is added,
        // so decoLayer holds one image at a time.
        releaseDecoLayer();// 既存のデコを削除
        decoLayer.addView(iv, params);
    }

    /**
     * スタンプレイヤーの各スタンプを拡縮する
     * @param isStampMenu
     * @param zoom
     * @param backScrollToTarget
     * @param target
     * @param parentWidth
     * @param parentHeight
     */
    private void applyZoom(boolean isStampMenu, float zoom, boolean backScrollToTarget, RelativeLayout target, int parentWidth, int parentHeight) {
        AppLog.debug("スケール" + zoom + isStampMenu);
        // Covers every child of stampLayer, which includes the logo layout, since addLogo builds
        // it like a stamp with a touch twin and an image as child 0.
        int stampCount = stampLayer.getChildCount();
        int targetStampWidth = 0;
        int targetStampHeight = 0;
        // Entering preview (isStampMenu true) hides touch twins and frames the target with
        // dash_bg; leaving shows twins again and clears the frame with resource 0.
        int gone = isStampMenu ? View.GONE : View.VISIBLE;
        int drawableResourceId = isStampMenu ? R.drawable.dash_bg : 0;
        int targetStampLeft = 0;
        int targetStampTop = 0;
        for (int i = 0; i < stampCount; i++) {
            RelativeLayout child = (RelativeLayout) stampLayer.getChildAt(i);
            int left = child.getLeft();
            int top = child.getTop();
            int w = child.getWidth();
            int h = child.getHeight();
            if (isStampMenu) {
                // 拡大前の位置・サイズ・回転を保存
                PageState index = new PageState();
                index.setPageIndex(left);
                index.setPageCount(top);
                index.setItemWidth(w);
                index.setItemHeight(h);
                int thumbCount = child.getId();
                index.setItemCount(thumbCount);
                // Saved under view tag key -100 so leaving preview can restore the box and
                // rotation step; the plain tag still holds the touch twin.
                child.setTag(-100, index);
                AppLog.debug("拡大時保存回転" + thumbCount);
            }
            // Default: scale the current box, so zoom 1.35 turns left 100 and width 80 into 135
            // and 108.
            int fromLeft = (int) (left * zoom);
            int fromTop = (int) (top * zoom);
            int afterW = (int) (w * zoom);
            int afterH = (int) (h * zoom);
            // Leaving preview restores the saved box for every stamp except the target when
            // backScrollToTarget is false, which keeps its scaled current box.
            if (!isStampMenu) {
                // 保存した位置・サイズに戻す
                if (backScrollToTarget || child != target) {
                    PageState saved = (PageState) child.getTag(-100);
                    fromLeft = saved.getPageIndex();
                    fromTop = saved.getPageCount();
                    afterW = saved.getItemWidth();
                    afterH = saved.getItemHeight();
                }
                // Leaving through the target with backScrollToTarget also turns its rotation step
                // back to the one saved on entry.
                if (child == target && backScrollToTarget) {
                    int oldIndex = ((PageState) child.getTag(-100)).getItemCount();
                    AppLog.debug(oldIndex + "ターゲットで閉じる" + child.getId());
                    rotateLayout(child, oldIndex, child.getId());
                }
            }
            AppLog.debug(i + "拡大前のサイズleft" + left + "top" + top + w + "w" + h + "h");
            AppLog.debug(i + "拡大後のサイズleft" + fromLeft + "top" + fromTop + afterW + "w" + afterH + "h");
            RelativeLayout.LayoutParams params = createLayoutParams(afterW, afterH);
            params.setMargins(fromLeft, fromTop, 0, 0);
            child.setLayoutParams(params);
            // The target's final box is kept for the drag layer after the loop.
            if (child == target) {
                AppLog.debug(i + "コンテナ" + child + "ターゲット" + target + "選択コンテナの場合" + afterW + "w" + afterH + "h");
                child.setBackgroundResource(drawableResourceId);
                targetStampTop = fromTop;
                targetStampHeight = afterH;
                targetStampWidth = afterW;
                targetStampLeft = fromLeft;
            }
            RelativeLayout largeTag = (RelativeLayout) child.getTag();
            largeTag.setLayoutParams(params);// 対応するタッチレイアウトは常に一致
            largeTag.setVisibility(gone);
            // A stamp hidden by undo (INVISIBLE) keeps its twin GONE in either mode, so it cannot
            // be tapped.
            if (child.getVisibility() == View.INVISIBLE)
                largeTag.setVisibility(View.GONE);
            RelativeLayout.LayoutParams imageParams = createLayoutParams(afterW, afterH);
            ((ImageView) child.getChildAt(0)).setLayoutParams(imageParams);
        }
        // In preview the target and its twin are brought to the front of their layers; the logo is
        // brought forward after that, so it stays above the stamps.
        if (target != null) {
            if (isStampMenu) {
                target.bringToFront();
                ((RelativeLayout) target.getTag()).bringToFront();
            }
            updateDragLayer(isStampMenu, target, targetStampWidth, targetStampHeight, targetStampLeft, targetStampTop, parentWidth, parentHeight);
        }
        if (logoLayer != null) {
            logoLayer.bringToFront();
        }
    }

    /**
     * Shows the drag layer bound to the target's scaled box and the preview area size while in
     * preview, and hides it otherwise.
     */
    private void updateDragLayer(boolean isStampMenu, RelativeLayout target,
            int targetStampWidth, int targetStampHeight, int targetStampLeft,
            int targetStampTop, int parentWidth, int parentHeight) {
        AppLog.debug("ドラグレイヤー可視" + targetStampWidth + "w" + targetStampHeight + "h");
        int stampDragVisibility = isStampMenu ? View.VISIBLE : View.GONE;
        if (isStampMenu) {
            stampDragView.bindStamp(target, targetStampWidth, targetStampHeight, targetStampLeft, targetStampTop,
                    parentWidth, parentHeight);
        }
        stampDragView.setVisibility(stampDragVisibility);
    }

    /**
     * 色選択バー・オールクリアバーの表示非表示
     * @param isWriteMode
     * @param isAllMode
     */
    private void setEditButtonsVisible(boolean isWriteMode, boolean isAllMode) {
        // The color bar shows only for write mode and the all-clear bar only for all mode; passing
        // false for both hides both.
        RelativeLayout writeBar = (RelativeLayout) findViewById(R.id.color_con);
        RelativeLayout allBar = (RelativeLayout) findViewById(R.id.all_con);
        int allDefaultVisible = View.GONE;
        if (isAllMode) allDefaultVisible = View.VISIBLE;
        int wiriteVisible = View.GONE;
        if (isWriteMode) wiriteVisible = View.VISIBLE;
        writeBar.setVisibility(wiriteVisible);
        allBar.setVisibility(allDefaultVisible);
    }

    /**
     * 編集画面とプレビューを切り替え、各レイヤーとボタンを制御する
     * @param isPreviewMode
     * @param isHorizontalCloseBtn
     * @param isZoom
     * @param target
     * @param parent
     * @param idWidth
     * @param idHeight
     */
    final void setEditMode(boolean isPreviewMode, boolean isHorizontalCloseBtn, boolean isZoom, RelativeLayout target, String parent, int idWidth, int idHeight) {
        // The pinch-out hint appears only when entering preview in the close-button layout, which
        // is the one that carries a target stamp.
        if (isPreviewMode && !isHorizontalCloseBtn) {
            Toast toast = Toast.makeText(this.context, getResources().getString(R.string.toast_pinch_out), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        // In preview the title bar, slide menu and edit bar are GONE; the same variable is then
        // reused with the opposite sense for the footer.
        int visible = isPreviewMode ? View.GONE : View.VISIBLE;
        updateTitleBar(visible, isHorizontalCloseBtn);
        HorizontalSlideMenu menu = getSlideMenu();
        menu.setVisibility(visible);
        // Leaving preview keeps the slide menu only in stamp (4) and filter (5) modes.
        if (!isPreviewMode && editMode != 4 && editMode != 5) menu.setVisibility(View.GONE);
        View editBar = findViewById(R.id.editbtns);
        editBar.setVisibility(visible);
        RelativeLayout footer = (RelativeLayout) findViewById(R.id.edit_bottom);
        visible = isPreviewMode ? View.VISIBLE : View.GONE;
        footer.setVisibility(visible);
        // Preview height is container height minus the 44 dp footer, plus 64 dp for the
        // close-button layout or 44 dp for the back/decide layout outside uiType 3; at density 2.0
        // with a 1600 px container in uiType 2 that is 1600 - 88 + 88 = 1600.
        int footerHeight = (int) (44 * density);
        int contentsHeight = container.getHeight() - footerHeight;
        if (!isHorizontalCloseBtn) {
            contentsHeight += (int) (64 * density);
        } else if (((MenuActivity) this.context).uiType != 3) {
            contentsHeight += (int) (44 * density);
        }
        int w = container.getWidth();
        int h = contentsHeight;
        RelativeLayout photoLayer = (RelativeLayout) findViewById(R.id.photo_area);
        photoLayer.setLayoutParams(createLayoutParams(w, h));
        int photoW = photoView.getWidth();
        int photoH = photoView.getHeight();
        // Fits the photo's current on-screen aspect into w x h: an area of 1080 x 1500 (ratio
        // 1.39) with a photo shown at 800 x 600 (0.75) keeps w at 1080 and sets h = 600 * 1080 /
        // 800 = 810.
        float photoRatio = (float) h / w;
        float orgRatio = (float) photoH / photoW;
        AppLog.debug("写真エリア" + w + "w" + h + "h" + photoRatio + "a選択エリア" + photoW + "w" + photoH + "h" + orgRatio + "a");
        if (orgRatio >= photoRatio) {
            w = photoW * h / photoH;
        } else {
            h = photoH * w / photoW;
        }

        // The photo and the overlay layers take the same params so stamps, deco, touch and covers
        // stay aligned: the fitted preview size, or the edit size from initLayers.
        RelativeLayout.LayoutParams params;
        if (isPreviewMode)
            params = createLayoutParams(w, h);
        else
            params = createLayoutParams(photoWidth, photoHeight);
        stampLayer.setLayoutParams(params);
        decoLayer.setLayoutParams(params);
        stampTouchLayer.setLayoutParams(params);
        stampDragView.setLayoutParams(params);
        circleCoverLayer.setLayoutParams(params);
        previewCoverLayer.setLayoutParams(params);
        photoView.setLayoutParams(params);
        float zoom;
        if (isPreviewMode) {// プレビューの作成
            // zoom is relative to the photo's current width; with the numbers above it is 1080 /
            // 800 = 1.35, and leaving preview uses photoWidth / current width to scale back.
            zoom = (float) w / photoW;
            if (useDrawCapture) {
                circleCoverLayer.setLayoutParams(params);
                circleCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
                circleCoverImage.setAdjustViewBounds(true);
                circleCoverImage.setLayoutParams(params);
            }
            drawCaptureLayer.setLayoutParams(params);
            drawCaptureLayer.setVisibility(View.VISIBLE);
            // The live drawing layer is hidden and not resized; in preview a FIT_XY snapshot of it
            // stretched to the new size stands in for it.
            drawLayer.setVisibility(View.INVISIBLE);
            // 描画レイヤーのキャプチャを重ねて表示
            Bitmap capture = new BitmapDecoder(context).capture(drawLayer);
            ImageView iv = new ImageView(this.context);
            iv.setImageBitmap(capture);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setAdjustViewBounds(true);
            iv.setLayoutParams(params);
            drawCaptureLayer.addView(iv);
        } else {
            zoom = (float) photoWidth / photoW;
            // Leaving preview drops the snapshot, shows the live drawing layer again and hides the
            // drag layer.
            drawCaptureLayer.removeAllViews();
            drawCaptureLayer.setVisibility(View.GONE);
            drawLayer.setVisibility(View.VISIBLE);
            stampDragView.setVisibility(View.GONE);
            // photo_area goes back to filling its parent, with a 110 dp bottom margin.
            RelativeLayout.LayoutParams marginParams = createLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            int margin = (int) (110 * density);
            marginParams.setMargins(0, 0, 0, margin);
            photoLayer.setLayoutParams(marginParams);
        }
        // Stamps are rescaled after all layer params are set; w and h pass the preview area on to
        // the drag layer.
        applyZoom(isPreviewMode, zoom, isZoom, target, w, h);

        ImageView rightbtn = (ImageView) findViewById(R.id.edit_rightbtn);
        ImageView leftbtn = (ImageView) findViewById(R.id.edit_leftbtn);
        // Keeps the target's rotation step, read from its id.
        if (target != null) selectedId = target.getId();
        // Back/decide layout: uiType 3 shows an upload image on the right button instead of
        // decide, and in preview the clickable cover blocks taps on the layers.
        if (isHorizontalCloseBtn) {
            MenuActivity activity = (MenuActivity) context;
            leftbtn.setVisibility(View.VISIBLE);
            leftbtn.setImageResource(R.drawable.selector_back);
            if (activity.uiType == 3) {
                rightbtn.setImageResource(R.drawable.selector_upload);
            } else {
                rightbtn.setImageResource(R.drawable.selector_decide);
            }
            if (isPreviewMode) {// クリック禁止レイヤー表示
                previewCoverLayer.setVisibility(View.VISIBLE);
            }
            rightbtn.setOnClickListener(new EditModeClickListener(this, activity, rightbtn, leftbtn));
            leftbtn.setOnClickListener(new EditCancelClickListener(this));
        } else if (!isHorizontalCloseBtn) {
            leftbtn.setVisibility(View.GONE);
            rightbtn.setImageResource(R.drawable.selector_close);
            int scaleX = target.getLeft();
            int scaleY = target.getTop();
            int scaleW = target.getWidth();
            int scaleH = target.getHeight();
            rightbtn.setOnClickListener(new ConfirmDialogClickListener(this, target, parent, idWidth, idHeight));
            stampDragView.setStampTapListener(new StampActionHandler(this, target, parent, idWidth, idHeight, zoom, scaleW, scaleH, scaleX, scaleY));
        }
    }

    /**
     * スタンプタッチレイヤーの表示・非表示
     * @param visible
     */
    private void setPhotoAreaVisible(int visible) {
        // Only stampTouchLayer changes visibility here.
        stampTouchLayer.setVisibility(visible);
    }

    /**
     * 選択された線の色・太さ・色座標のセットと保存
     * @param color
     * @param size
     * @param point
     */
    void saveLineStyle(int color, float size, PointF point) {
        // A color of 0 (equal to Color.TRANSPARENT) is not stored, so the saved line color stays,
        // though the pen still receives 0.
        if (color != 0) settings.putString("linecolor", String.valueOf(color));
        // All values are stored as strings; getLineColor, getLineThickness and getColorPoint parse
        // them back.
        settings.putString("thickness", String.valueOf(size));
        settings.putString("colorx", String.valueOf(point.x));
        settings.putString("colory", String.valueOf(point.y));
        drawView.setPen(color, size, point);
    }

    /**
     * 描画レイヤーを生成し、リスナを登録
     * @param width
     * @param height
     */
    private void createDrawLayer(int width, int height) {
        // DrawView is sized to the fitted photo; when the circular cover is used, its image is
        // laid over the drawing at the same size in circleCoverLayer.
        drawView = new DrawView(context, width, height);
        drawLayer.addView(drawView, createLayoutParams(width, height));
        if (useDrawCapture) {
            circleCoverImage = new ImageView(context);
            circleCoverImage.setImageResource(R.drawable.radiuscover_white);
            circleCoverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            circleCoverImage.setAdjustViewBounds(true);
            circleCoverLayer.addView(circleCoverImage, createLayoutParams(width, height));
        }
        // The pen comes from saved settings, and those getters write defaults on first use.
        drawView.setOnTouchDrawListener(new EditActionListener(this));
        drawView.setPen(getLineColor(), getLineThickness(), getColorPoint());
    }

    /**
     * 履歴に追加する。現在位置より後ろの履歴は削除する
     * @param spec
     */
    void pushHistory(LayoutSpec spec) {
        int maxIndex = historyList.size() - 1;// 一番最後のインデックス
        AppLog.debug("履歴追加" + spec.getViewType() + "現在のインデックス" + historyIndex + "全履歴の最後のインデックス" + maxIndex);
        // Truncation runs only when an undo has left historyIndex inside the list; with the -2
        // sentinel or an index at the tail the entry is simply appended.
        if (maxIndex != historyIndex && historyIndex != -2) {
            AppLog.debug("新たに表示するページ（インデックス）以降のデータを消去してから追加");
            int currentIndex;
            // Walks back from the tail and drops every entry above historyIndex: size 5 with
            // historyIndex 1 removes 4, 3 and 2 and keeps 1 and 0, while historyIndex -1 empties
            // the list.
            for (int i = maxIndex + 1; i > 0; i--) {
                currentIndex = i - 1;
                if (i > historyIndex + 1) {
                    AppLog.debug("削除するインデックス" + currentIndex);
                    LayoutSpec indexSpec = (LayoutSpec) historyList.get(currentIndex);
                    // Dropped paste entries also remove their stamp views and recycle their
                    // bitmaps, because no later redo can reach them.
                    switch (indexSpec.getViewType()) {
                        case 3:
                            removeDecoLayer(indexSpec);
                            break;
                        default:
                            break;
                    }
                    historyList.remove(currentIndex);
                } else AppLog.debug("削除しないインデックス" + currentIndex);
            }
        } else {
            AppLog.debug("最後尾に追加");
        }
        // Back to the tail sentinel; redo turns off and undo on, since there is now a newest entry
        // to undo.
        historyIndex = -2;
        historyList.add(spec);
        redoEnabled = false;
        undoEnabled = true;
        LinearLayout pages = (LinearLayout) findViewById(R.id.edits);
        // Refreshes every button under the edits container for the current mode.
        updateEditButtons(pages, editMode);
    }

    /**
     * 指定ディレクトリのフィルタをスライドメニューに表示する
     * @param dirName
     * @param pos
     * @param fifthX
     */
    void loadFilterThumbs(String dirName, int pos, int fifthX) {
        // Same loading pattern as the stamp pages, for "app_filter_" files in dirName, with the
        // decide bar shown first and the file list handed to each FilterListPopulator.
        setSlideMenuIndex(0);
        toggleEditBottomBar(true);
        ArrayList list = storage.listFileNames("app_filter_", dirName);
        ArrayList bitmaps = new ArrayList();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            new ImageLoadTask(PhotoEditView.this, new FilterListPopulator(PhotoEditView.this, bitmaps, count, dirName, pos, fifthX, list))
                    .execute((String) list.get(i), dirName, "filter_");
        }
    }

    /**
     * スライドメニューのインデックスを設定する
     * @param index
     */
    private void setSlideMenuIndex(int index) {
        HorizontalSlideMenu slideMenu = getSlideMenu();
        slideMenu.setPageIndex(index);
    }

    /**
     * タップ位置にスタンプを貼り付け、履歴に追加してリスナを設定
     * @param x
     * @param y
     */
    final void addStampAt(int x, int y) {
        // Nothing happens until a stamp has been selected.
        if (stampBitmap != null) {
            HorizontalSlideMenu slideMenu = getSlideMenu();
            // Each paste owns a fresh mutable copy, which removeDecoLayer or bindButtons may
            // recycle without touching the selected stamp.
            Bitmap stampBitmap = this.stampBitmap.copy(Bitmap.Config.ARGB_8888, true);
            int divX = stampBitmap.getWidth() / 2;
            int divY = stampBitmap.getHeight() / 2;
            // スタンプが枠外にはみ出すか
            boolean isOver = false;
            // The stamp, centred on the tap, must fit inside the touch layer: a 100 x 80 stamp on
            // a 600 x 400 layer needs x in 50..550 and y in 40..360, so a tap at (30, 200) only
            // shows the out-of-frame message.
            if (x < divX || x > stampTouchLayer.getWidth() - divX) isOver = true;
            if (!isOver && y < divY) isOver = true;
            if (!isOver && y > stampTouchLayer.getHeight() - divY) isOver = true;
            if (isOver) {
                slideMenu.messageBar.show(getResources().getString(R.string.toast_tap_frame_out), true);
            } else {
                int stampWidth = stampBitmap.getWidth();
                int stampHeight = stampBitmap.getHeight();
                x = x - divX;// タップ位置を中心にする
                y = y - divY;
                RelativeLayout childView = new RelativeLayout(context);
                // With the example above, a tap at (300, 200) gives margins (250, 160).
                RelativeLayout.LayoutParams params = createLayoutParams(stampWidth, stampHeight);
                params.setMargins(x, y, 0, 0);
                stampLayer.addView(childView, params);
                // タッチ用レイアウトと相互にタグで参照させる
                RelativeLayout largeView = new RelativeLayout(context);
                childView.setTag(largeView);
                largeView.setTag(childView);
                stampTouchLayer.addView(largeView, params);
                LayoutSpec listSpec = new LayoutSpec();
                listSpec.setLayout(childView);
                // Field use for a paste entry: offsetX and offsetY hold width and height,
                // marginStart and paddingTop hold x (redo reads paddingTop, as for a move entry),
                // and paddingLeft holds y. title, priority and spacing hold
                // the stamp directory, file index and scroll position, used to reopen the same
                // page.
                listSpec.setOffsetX(stampWidth);
                listSpec.setOffsetY(stampHeight);
                listSpec.setMarginStart(x);
                listSpec.setPaddingTop(x);
                listSpec.setPaddingLeft(y);
                listSpec.setRotation(0);
                // Id 0 is rotation step 0, the base that rotateLayout and applyZoom compare
                // against.
                childView.setId(0);
                // Type 3 marks a paste entry: undo hides the stamp, and truncation or clearAll
                // removes it for good.
                listSpec.setViewType(3);
                String parent = slideMenu.getDirName();
                int index = slideMenu.getFileIndex();
                int scrollX = slideMenu.getCurScrollX();
                AppLog.debug("ディレクトリ" + parent + "index" + index + "スクロール位置" + scrollX);
                listSpec.setTitle(parent);
                listSpec.setPriority(index);
                listSpec.setSpacing(scrollX);
                slideMenu.messageBar.show(getResources().getString(R.string.toast_tap_edit), true);
                AppLog.debug("スタンプ貼り付け" + stampWidth + "w" + stampHeight + "h" + x + "x" + y + "y");
                // Recording the entry refreshes the buttons, so undo becomes available for this
                // paste.
                pushHistory(listSpec);
                ImageView iv = new ImageView(context);
                iv.setImageBitmap(stampBitmap);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                childView.addView(iv);

                // The twin carries the listeners; the long-click listener gets the stamp layout
                // and the menu position it was pasted from.
                largeView.setOnLongClickListener(new EditLongClickListener(this, childView, parent, index, scrollX));
                largeView.setOnClickListener(new OffsetClickListener(this));
                largeView.setOnTouchListener(new TouchPointRecorder(this));
            }
        }
    }

    /**
     * アンドゥ・リドゥボタンのイベント制御
     * @param undo
     */
    private void undoRedo(boolean undo) {
        // Ignored while an earlier press's DeferredEnableTask is pending or a filter run is in
        // progress.
        if (undoRedoReady && filterReady) {
            undoRedoReady = false;
            new Handler().postDelayed(new DeferredEnableTask(this), redoDelayMs);// ボタン連打防止
            AppLog.debug("UNREDOが押された" + undo);
            LinearLayout pages = (LinearLayout) findViewById(R.id.edits);
            int size = historyList.size();
            // The tail sentinel resolves to the newest entry: with 3 entries, the first undo
            // starts at index 2.
            if (historyIndex == -2) historyIndex = size - 1;
            if (undo) {
                // First step, undo only: reverse the entry at historyIndex, then step back one.
                LayoutSpec layoutSpec = (LayoutSpec) historyList.get(historyIndex);
                int viewType = layoutSpec.getViewType();
                RelativeLayout layout = layoutSpec.getLayout();
                RelativeLayout largeTag = null;
                if (layout != null) largeTag = (RelativeLayout) layout.getTag();
                AppLog.debug("タップされた時点で表示されているID" + viewType + "とポインタ" + historyIndex);
                historyIndex--;
                switch (viewType) {
                    case 1:
                    case 2:
                        // Stroke entries restore draw or erase mode and remove the last stroke
                        // from DrawView.
                        if (viewType == 1) editMode = 1; else editMode = 2;
                        exitSlideMenu(false);
                        restoreEditMode(false);
                        drawView.undo();
                        break;
                    case 3:
                        // Undoing a paste only hides the stamp and its twin; the views stay so
                        // redo can show them again.
                        layout.setVisibility(View.INVISIBLE);
                        largeTag.setVisibility(View.GONE);
                        exitSlideMenu(false);
                        break;
                    case 4:
                        AppLog.debug("UNDOスタンプ削除");
                        // Undoing a removal shows the stamp and its twin again.
                        layout.setVisibility(View.VISIBLE);
                        largeTag.setVisibility(View.VISIBLE);
                        break;
                    case 5: {
                        AppLog.debug("UNDOスタンプ移動");
                        layout.setVisibility(View.VISIBLE);
                        largeTag.setVisibility(View.VISIBLE);
                        // Move entries keep the earlier box in paddingRight and paddingBottom
                        // (size), marginEnd (x) and marginStart (y), with rotation steps in
                        // minWidth and maxWidth; rotation is turned back before the box is reset.
                        int oldWidth = layoutSpec.getPaddingRight();
                        int oldHeight = layoutSpec.getPaddingBottom();
                        int oldX = layoutSpec.getMarginEnd();
                        int oldY = layoutSpec.getMarginStart();
                        int oldId = layoutSpec.getMinWidth();
                        int oldPreId = layoutSpec.getMaxWidth();
                        AppLog.debug("スタンプ移動前の位置" + oldWidth + "w" + oldHeight + "h" + oldX + "x" + oldY + "y回転" + oldPreId + "Pre回転" + oldId);
                        rotateLayout(layout, oldId, oldPreId);
                        ImageView iv = (ImageView) layout.getChildAt(0);
                        iv.setLayoutParams(createLayoutParams(oldWidth, oldHeight));
                        RelativeLayout.LayoutParams params = createLayoutParams(oldWidth, oldHeight);
                        params.setMargins(oldX, oldY, 0, 0);
                        layout.setLayoutParams(params);
                        largeTag.setLayoutParams(params);
                        break;
                    }
                    case 6: {
                        // marginTop holds the filter that was active before the change; it is
                        // reapplied through showFilterPanel.
                        int oldFilter = layoutSpec.getMarginTop();
                        exitSlideMenu(false);
                        showFilterPanel(oldFilter);
                        selectedFilter = oldFilter;
                        if (photoView != null) photoView.setTag(oldFilter);
                        AppLog.debug("フィルタを元に戻す" + oldFilter);
                        break;
                    }
                    case 7: {
                        decoLayer.removeAllViews();
                        exitSlideMenu(false);
                        // A deco entry links the deco entry before it; decoLayer's tag and the
                        // menu position return to that predecessor and its image is shown again.
                        LayoutSpec preSpec = layoutSpec.getParent();
                        decoLayer.setTag(preSpec);
                        String parent = preSpec.getTitle();
                        String child = preSpec.getSubtitle();
                        int index = preSpec.getMarginBottom();
                        fileIndex = index;
                        scrollX = preSpec.getSpacing();
                        addDecoView(parent, child, index);
                        AppLog.debug("UNDOデコ表示" + parent + "file" + child + "index" + index + "scrollX" + scrollX);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                AppLog.debug("REDOタップ時の現在のポインタ" + historyIndex);
                // Redo only steps forward; the second step applies the entry found there.
                historyIndex++;
            }
            // Second step for both directions: bring the screen in line with the entry now at
            // historyIndex. After an undo this restores the mode and menu of the previous entry;
            // after a redo it reapplies the entry itself.
            if (historyIndex >= 0 && historyIndex <= size - 1) {
                LayoutSpec layoutSpec = (LayoutSpec) historyList.get(historyIndex);
                int viewType = layoutSpec.getViewType();
                RelativeLayout layout = layoutSpec.getLayout();
                RelativeLayout largeTag = null;
                if (layout != null) largeTag = (RelativeLayout) layout.getTag();
                AppLog.debug(viewType + "新たなViewを表示" + historyIndex);
                switch (viewType) {
                    case 1:
                    case 2:
                        if (viewType == 1) editMode = 1; else editMode = 2;
                        AppLog.debug("書く・消す" + editMode);
                        exitSlideMenu(false);
                        restoreEditMode(false);
                        // Only redo re-adds a stroke; after undo the first step already removed
                        // one, and this step only restores the mode.
                        if (!undo) drawView.redo();
                        updateEditButtons(pages, editMode);
                        break;
                    case 3:
                    // Paste and move entries show the stamp at the box in offsetX, offsetY,
                    // paddingTop and paddingLeft, rotated to maxWidth's step, and reopen the stamp
                    // menu in stamp mode.
                    case 5: {
                        editMode = 4;
                        restoreEditMode(false);
                        layout.setVisibility(View.VISIBLE);
                        largeTag.setVisibility(View.VISIBLE);
                        int tempW = layoutSpec.getOffsetX();
                        int tempH = layoutSpec.getOffsetY();
                        int tempX = layoutSpec.getPaddingTop();
                        int tempY = layoutSpec.getPaddingLeft();
                        int tempId = layoutSpec.getMaxWidth();
                        int tempPreId = layout.getId();
                        AppLog.debug("スタンプ表示" + tempW + "w" + tempH + "h" + tempX + "x" + tempY + "y保存回転" + tempId + "現在の回転情報" + tempPreId);
                        rotateLayout(layout, tempId, tempPreId);
                        ImageView iv = (ImageView) layout.getChildAt(0);
                        iv.setLayoutParams(createLayoutParams(tempW, tempH));
                        RelativeLayout.LayoutParams params = createLayoutParams(tempW, tempH);
                        params.setMargins(tempX, tempY, 0, 0);
                        layout.setLayoutParams(params);
                        largeTag.setLayoutParams(params);
                        // An image id of 0 reopens the category list; otherwise the stamp page
                        // recorded in the entry's title, spacing and priority is loaded.
                        if (iv.getId() == 0) {
                            loadStampThumbs();
                        } else {
                            loadStampThumbs(layoutSpec.getTitle(), layoutSpec.getSpacing(), layoutSpec.getPriority());
                        }
                        break;
                    }
                    case 4:
                        AppLog.debug("消されたスタンプを再表示");
                        editMode = 4;
                        restoreEditMode(false);
                        // A removal entry hides the stamp and its twin again.
                        layout.setVisibility(View.INVISIBLE);
                        largeTag.setVisibility(View.GONE);
                        loadStampThumbs(layoutSpec.getTitle(), layoutSpec.getSpacing(), layoutSpec.getPriority());
                        break;
                    case 6:
                        editMode = 5;
                        exitSlideMenu(false);
                        // On undo the first step has already reapplied a filter, so it is not
                        // applied twice; redo applies marginBottom, the filter chosen by that
                        // entry.
                        if (!undo) {
                            int oldFilter = layoutSpec.getMarginBottom();
                            showFilterPanel(oldFilter);
                            AppLog.debug("REDOでフィルタを表示" + oldFilter);
                            selectedFilter = oldFilter;
                            if (photoView != null) photoView.setTag(oldFilter);
                        }
                        // Outside uiType 3 the filter category list is reloaded.
                        if (((MenuActivity) context).uiType != 3)
                            loadFilterThumbs();
                        break;
                    // A deco entry sets filter mode, restores menu position and image from the
                    // entry, and becomes decoLayer's tag so the next decide links to it.
                    case 7: {
                        AppLog.debug("デコ表示");
                        editMode = 5;
                        restoreEditMode(false);
                        String parent = layoutSpec.getTitle();
                        String child = layoutSpec.getSubtitle();
                        fileIndex = layoutSpec.getPriority();
                        scrollX = layoutSpec.getSpacing();
                        AppLog.debug("デコ表示" + parent + "index" + fileIndex + "スクロール" + scrollX);
                        loadFilterThumbs();
                        addDecoView(parent, child, fileIndex);
                        decoLayer.setTag(layoutSpec);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // Index -1 (everything undone) or beyond the list: there is no entry to show, so
                // the stamp touch layer is hidden and the slide menu reset.
                setPhotoAreaVisible(View.GONE);
                resetSlideMenu();
                AppLog.debug("UNDO・REDO終了" + historyIndex);
            }
            // After undo, redo is possible, and undo stays on until index -1, which also returns
            // to write mode; after redo, undo is on and redo stays on until the last entry is
            // reached.
            if (undo) {
                redoEnabled = true;
                if (historyIndex == -1) {
                    // これ以上アンドゥできないので書き込みモードに戻す
                    undoEnabled = false;
                    editMode = 1;
                } else {
                    undoEnabled = true;
                }
            } else {
                undoEnabled = true;
                if (historyIndex == size - 1) redoEnabled = false;
                else redoEnabled = true;
            }
            AppLog.debug("mIsUndoEnabled" + undoEnabled + "mIsRedoEnabled" + redoEnabled);
            updateEditButtons(pages, editMode);
        }
    }

    /**
     * true hides the edit buttons (INVISIBLE, keeping their space) and shows the filter decide
     * bar; false swaps back, closes the slide menu returning to previousEditMode and, outside
     * uiType 3, reloads the filter category list.
     */
    private void toggleEditBottomBar(boolean isEdit) {
        View editBtn = findViewById(R.id.editbtns);
        View filterBtn = findViewById(R.id.filter_decide_con);
        if (isEdit) {
            editBtn.setVisibility(View.INVISIBLE);
            filterBtn.setVisibility(View.VISIBLE);
        } else {
            editBtn.setVisibility(View.VISIBLE);
            filterBtn.setVisibility(View.GONE);
            exitSlideMenu(true);
            if (((MenuActivity) context).uiType != 3)
                loadFilterThumbs();
        }
    }

    /**
     * Back/decide layout with no target, so no stamp is framed; the argument is passed on as
     * isPreviewMode, choosing between entering and leaving preview.
     */
    final void setPreviewMode(boolean zoom) {
        setEditMode(zoom, true, false, null, null, -1, -1);
    }

    /**
     * Does nothing while the slide menu is hidden; otherwise closes it and the stamp touch layer,
     * refreshes buttons outside stamp and filter modes, and with true also restores
     * previousEditMode.
     */
    private void exitSlideMenu(boolean isWiretapped) {
        AppLog.debug("スライドメニュー終了" + isWiretapped + editMode);
        if (isSlideMenuVisible()) {
            resetSlideMenu();
            stampTouchLayer.setVisibility(View.GONE);
            if ((editMode != 4 && editMode != 5) || isWiretapped) {
                restoreEditModeAndButtons(isWiretapped);
            }
        }
    }

    /**
     * Same mode rule as exitSlideMenu, but it runs whether or not the menu is open, after hiding
     * the deco panels that are set.
     */
    private void restoreEditMode(boolean isWiretapped) {
        if (decoPanel != null) decoPanel.setVisibility(View.GONE);
        if (decoPanel2 != null) decoPanel2.setVisibility(View.GONE);
        if (editMode != 4 && editMode != 5 || isWiretapped) {
            restoreEditModeAndButtons(isWiretapped);
        }
    }

    /**
     * 保存された色座標を取得（未保存なら初期値を保存）
     * @return
     */
    final PointF getColorPoint() {
        // The first call finds no saved x, writes (-1, -1) and reads it back, so later calls take
        // the stored branch; y is parsed whenever x is present.
        PointF savedPoint = new PointF();
        String colorX = settings.getString2("colorx");
        String colorY = settings.getString2("colory");
        if (colorX != null && !colorX.equals("")) {
            savedPoint.set(Float.parseFloat(colorX), Float.parseFloat(colorY));
        } else {
            settings.putString("colorx", String.valueOf(-1.0F));
            settings.putString("colory", String.valueOf(-1.0F));
            colorX = settings.getString2("colorx");
            colorY = settings.getString2("colory");
            savedPoint.set(Float.parseFloat(colorX), Float.parseFloat(colorY));
        }
        return savedPoint;
    }

    /**
     * 色を取得
     * @return
     */
    final int getLineColor() {
        String colorStrong = settings.getString2("linecolor");
        int color = Color.BLUE;
        // A stored string is parsed as a decimal int; on first use Color.BLUE is written and read
        // back.
        if (colorStrong != null && !colorStrong.equals("")) {
            color = Integer.parseInt(colorStrong);
        } else {// デフォルトは青
            settings.putString("linecolor", String.valueOf(color));
            color = Integer.parseInt(settings.getString2("linecolor"));
        }
        return color;
    }

    /**
     * 太さを取得
     * @return
     */
    final float getLineThickness() {
        float thickness;
        String thicknessString = settings.getString2("thickness");
        if (thicknessString != null && !thicknessString.equals("")) {
            thickness = Float.parseFloat(thicknessString);
        } else {
            // The default is 16 per density unit, so density 2.0 gives 32.0, which is stored and
            // read back.
            ScreenInfo info = new ScreenInfo(context);
            thickness = info.getDensity() * 16.0F;
            settings.putString("thickness", String.valueOf(thickness));
            thicknessString = settings.getString2("thickness");
            thickness = Float.parseFloat(thicknessString);
        }
        return thickness;
    }

    /**
     * スライドメニューの取得
     * @return
     */
    final HorizontalSlideMenu getSlideMenu() {
        // Looked up through the parent, so this view must sit in a RelativeLayout that also
        // contains hsm_con.
        return (HorizontalSlideMenu) ((RelativeLayout) getParent()).findViewById(R.id.hsm_con);
    }

    /**
     * スライドメニューにセットされたタグ情報（表示中のメニューの種類）
     * @return
     */
    private String getSlideMenuStatus() {
        // A null tag is replaced with "" so callers can compare strings; resetSlideMenu also sets
        // "" and loadFilterPreviewIndex sets "filter".
        HorizontalSlideMenu slideMenu = getSlideMenu();
        if (slideMenu.getTag() == null) slideMenu.setTag("");
        return slideMenu.getTag().toString();
    }

    /**
     * 編集ボタンの表示を更新（必要なら直前の描画モードに戻す）
     * @param isWiretapped
     */
    private void restoreEditModeAndButtons(boolean isWiretapped) {
        View editBtn = findViewById(R.id.editbtns);
        // A forced restore returns to the draw or erase mode saved before entering stamp or
        // filter; the button images then follow editMode.
        if (isWiretapped) {
            editMode = previousEditMode;
        }
        AppLog.debug("描画モードに戻る" + previousEditMode + isWiretapped);
        updateEditButtons(editBtn, editMode);
    }

    /**
     * パンくずの設定
     */
    private void setupBreadCrumb() {
        // Category 2 on the menu screen (uiType 2), 4 otherwise; setting captureLayer's id to 0
        // keeps later updateTitleBar calls updating the breadcrumb.
        boolean isMenuScreen = false;
        if (((MenuActivity) context).uiType == 2) isMenuScreen = true;
        int category = 2;
        if (!isMenuScreen) category = 4;
        setBreadCrumb(category);
        captureLayer.setId(0);
    }

    /**
     * 編集画面のレイアウトを追加
     */
    private void addEditView() {
        // Inflated without a parent, then added to container so it fills it.
        RelativeLayout con_edit_items = (RelativeLayout) inflater.inflate(R.layout.edit_view, null);
        container.addView(con_edit_items, createLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Posts ScrollResetRunnable half a second later on the current thread's looper.
     */
    private void scheduleStart() {
        new Handler().postDelayed(new ScrollResetRunnable(this), 500L);
    }

    /**
     * 編集ボタンのクリックイベントを登録
     */
    private void bindEditButtons() {
        ImageView editWrite = (ImageView) findViewById(R.id.edit_write);
        ImageView editErase = (ImageView) findViewById(R.id.edit_erase);
        ImageView editUndo = (ImageView) findViewById(R.id.edit_undo);
        ImageView editRedo = (ImageView) findViewById(R.id.edit_redo);
        ImageView editAll = (ImageView) findViewById(R.id.edit_all);
        ImageView editStamp = (ImageView) findViewById(R.id.edit_stamp);
        ImageView editColor = (ImageView) findViewById(R.id.edit_color);
        ImageView editFilter = (ImageView) findViewById(R.id.edit_filter);
        ImageView editPreview = (ImageView) findViewById(R.id.edit_preview);
        ImageView filterDecide = (ImageView) findViewById(R.id.filter_dicide);

        // Every edit button routes to onClick, which dispatches on the view id.
        editWrite.setOnClickListener(this);
        editErase.setOnClickListener(this);
        editUndo.setOnClickListener(this);
        editRedo.setOnClickListener(this);
        editAll.setOnClickListener(this);
        editStamp.setOnClickListener(this);
        editColor.setOnClickListener(this);
        editFilter.setOnClickListener(this);
        editPreview.setOnClickListener(this);
        filterDecide.setOnClickListener(this);

        // Start state: write active; erase, undo, redo and clear-all disabled until there is
        // history.
        editWrite.setEnabled(true);
        editErase.setEnabled(false);
        // The flags are static: a new editor starts with nothing to undo or redo.
        undoEnabled = false;
        redoEnabled = false;
        editUndo.setEnabled(false);
        editRedo.setEnabled(false);
        editAll.setEnabled(false);
        editStamp.setEnabled(true);
        editColor.setEnabled(true);
        editFilter.setEnabled(true);
        editPreview.setEnabled(true);

        MenuActivity activity = (MenuActivity) this.context;
        // Stamp and filter buttons are removed unless the activity's stampMode or filterMode is 1.
        if (activity.stampMode != 1) editStamp.setVisibility(View.GONE);
        if (activity.filterMode != 1) editFilter.setVisibility(View.GONE);
        // Undo and redo also get touch listeners next to their click listener.
        editUndo.setOnTouchListener(new UndoButtonTouchListener(this));
        editRedo.setOnTouchListener(new RedoButtonTouchListener(this));
    }

    /**
     * オールクリア
     */
    final void clearAll() {
        drawView.clear();
        // 既存の履歴を消去
        int size = historyList.size();
        int currentIndex;
        // Back to front so indices stay valid; paste entries also remove their stamp views and
        // bitmaps, so every pasted stamp goes while the logo, which has no entry, stays.
        for (int i = size; i > 0; i--) {
            currentIndex = i - 1;
            AppLog.debug("削除するインデックス" + currentIndex);
            LayoutSpec indexSpec = (LayoutSpec) historyList.get(currentIndex);
            switch (indexSpec.getViewType()) {
                case 3:
                    removeDecoLayer(indexSpec);
                    break;
                default:
                    break;
            }
            historyList.remove(currentIndex);
        }
        decoLayer.removeAllViews();// デコレイヤーのクリア
        // Filter 0 is reapplied, unless a filter run is still in progress and showFilterPanel
        // ignores the call.
        showFilterPanel(0);
        // History is now empty, so back to the tail sentinel.
        historyIndex = -2;
        if (photoView != null) {
            photoView.setTag(0);// フィルタタグのリセット
        }
        filterId = 0;
        resetIndices();
    }

    /**
     * インデックス初期化
     */
    private void resetIndices() {
        // Deco menu position and filter highlight return to the first item.
        scrollX = 0;
        fileIndex = 0;
        selectedFilter = 0;
    }

    /**
     * 各レイヤーの設定・リスナの登録
     */
    final void initLayers() {
        // Must run after photo_area has been laid out: its size drives every layer, and at 0 x 0
        // all layers get zero size.
        RelativeLayout mPhotoAreaLayer = (RelativeLayout) findViewById(R.id.photo_area);
        captureLayer = (RelativeLayout) findViewById(R.id.capture_layer);
        photoLayer = (RelativeLayout) findViewById(R.id.photo_layer);
        drawLayer = (RelativeLayout) findViewById(R.id.draw_layer);
        drawCaptureLayer = (RelativeLayout) findViewById(R.id.draw_capture_layer);
        drawCaptureLayer.setVisibility(View.GONE);
        stampLayer = (RelativeLayout) findViewById(R.id.stamp_layer);
        decoLayer = (RelativeLayout) findViewById(R.id.deco_layer);
        // A blank LayoutSpec as the deco tag gives the first decided deco a predecessor for undo.
        decoLayer.setTag(new LayoutSpec());
        stampTouchLayer = (RelativeLayout) findViewById(R.id.stamp_touch_layer);
        // Listeners are bound before the layer is hidden; they act once stamp mode shows it.
        bindTouchListeners();
        stampTouchLayer.setVisibility(View.GONE);
        stampDragView = (StampDrugLayerView) findViewById(R.id.stamp_drug_layer);
        stampDragView.setVisibility(View.GONE);
        circleCoverLayer = (RelativeLayout) findViewById(R.id.circle_cover_layer);
        previewCoverLayer = (RelativeLayout) findViewById(R.id.preview_cover_layer);
        previewCoverLayer.setClickable(true);
        previewCoverLayer.setVisibility(View.GONE);
        int viewWidth = (int) (mPhotoAreaLayer.getWidth() * displayScale);// 編集領域に対して縮尺
        int viewHeight = (int) (mPhotoAreaLayer.getHeight() * displayScale);
        int imgWidth = photoBitmap.getWidth();
        int imgHeight = photoBitmap.getHeight();
        // An area of 1000 x 1200 scaled to 950 x 1140 (ratio 1.2) with a 3000 x 2000 photo (0.67)
        // keeps width 950 and sets height 2000 * 950 / 3000 = 633.
        float orgRatio = (float) viewHeight / (float) viewWidth;
        float photoRatio = (float) imgHeight / (float) imgWidth;
        AppLog.debug("写真エリア" + viewWidth + "w" + viewHeight + "h" + orgRatio + "a選択エリア" + imgWidth + "w" + imgHeight + "h" + photoRatio + "a");
        // 縦横比を保って領域に収める
        if (photoRatio >= orgRatio) {
            viewWidth = imgWidth * viewHeight / imgHeight;
        } else {
            viewHeight = imgHeight * viewWidth / imgWidth;
        }
        // Stored as the edit size that setEditMode returns to and addLogo measures from.
        photoHeight = viewHeight;
        photoWidth = viewWidth;
        photoView = new ImageView(this.context);
        photoView.setImageBitmap(photoBitmap);
        photoView.setAdjustViewBounds(true);
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);
        photoView.setTag(0);// フィルタタグの初期化
        RelativeLayout.LayoutParams imgLayoutParams = createLayoutParams(viewWidth, viewHeight);
        // The photo and every overlay share one params object, so all layers line up with the
        // photo.
        photoLayer.addView(photoView, imgLayoutParams);
        drawLayer.setLayoutParams(imgLayoutParams);
        drawCaptureLayer.setLayoutParams(imgLayoutParams);
        stampLayer.setLayoutParams(imgLayoutParams);
        decoLayer.setLayoutParams(imgLayoutParams);
        stampTouchLayer.setLayoutParams(imgLayoutParams);
        stampDragView.setLayoutParams(imgLayoutParams);
        circleCoverLayer.setLayoutParams(imgLayoutParams);
        previewCoverLayer.setLayoutParams(imgLayoutParams);
        createDrawLayer(viewWidth, viewHeight);
        // Added to photoLayer after the photo, so it draws on top; it starts hidden until
        // showFilterPanel shows it.
        loadingLayer = new RelativeLayout(context);
        loadingLayer.setBackgroundColor(Color.argb(125, 0, 0, 0));// 半透明黒レイヤーで処理中
        RelativeLayout.LayoutParams loadingLayoutParams = createLayoutParams(viewWidth, viewHeight);
        photoLayer.addView(loadingLayer, loadingLayoutParams);
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams progressParams = createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);// ローダーは中央に置く
        loadingLayer.addView(progressBar, progressParams);
        loadingLayer.setVisibility(View.GONE);
        // The logo is added only when the activity's logoMode is 1.
        if (((MenuActivity) context).logoMode == 1) {
            addLogo();
        }
    }

    /**
     * ロゴの表示
     */
    private void addLogo() {
        logoLayer = new RelativeLayout(context);
        // 109 x 30 dp, centred horizontally and 5 dp above the bottom: at density 2.0 with a 950 x
        // 633 photo that is 218 x 60 px at margins (366, 563).
        int logoWidth = (int) (109 * density);
        int logoHeight = (int) (30 * density);
        int xPadding = photoWidth / 2 - logoWidth / 2;
        int yPadding = photoHeight - logoHeight - (int) (density * 5);
        RelativeLayout.LayoutParams logoParams = createLayoutParams(logoWidth, logoHeight);
        logoParams.setMargins(xPadding, yPadding, 0, 0);
        // Built like a stamp, with a layout in stampLayer, a twin in stampTouchLayer, tags both
        // ways and the image as child 0, so applyZoom and bindButtons handle it with the stamps;
        // no history entry is made.
        stampLayer.addView(logoLayer, logoParams);
        RelativeLayout childLayer = new RelativeLayout(context);
        logoLayer.setTag(childLayer);
        childLayer.setTag(logoLayer);
        stampTouchLayer.addView(childLayer, logoParams);
        ImageView tapIv = new ImageView(context);
        tapIv.setId(0);
        tapIv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.asobo_logo));
        tapIv.setAdjustViewBounds(true);
        tapIv.setScaleType(ImageView.ScaleType.FIT_XY);
        logoLayer.addView(tapIv);
        childLayer.setOnLongClickListener(new CanvasLongClickListener(this));
    }

    /**
     * 編集結果をキャプチャしてアップロードし、確認画面を表示
     */
    final void showConfirmation() {
        BitmapDecoder decoder = new BitmapDecoder(context);
        // Captures captureLayer, uploads it with UploadTask and lays a CoverView of the same
        // bitmap over the editor, so editing taps no longer reach the layers; the breadcrumb is
        // then switched.
        Bitmap template = decoder.capture(captureLayer);
        if (useDrawCapture) {
            template = decoder.convert(template, 1);
        }
        UploadTask task = new UploadTask(this, template);
        task.execute();
        coverView = new CoverView(context, template);
        RelativeLayout parent = (RelativeLayout) getParent();
        parent.addView(coverView, createLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        coverView.setClickable(true);// 選択無効化
        setupBreadCrumb();
    }

    /**
     * フィルタ用ビットマップを解放
     */
    private void recycleFilterBitmaps() {
        // Recycles and removes from the end so indices stay valid; the list object remains, empty.
        if (filterBitmaps != null) {
            for (int i = filterBitmaps.size(); i > 0; i--) {
                int xx = i - 1;
                Bitmap bmp = (Bitmap) filterBitmaps.get(xx);
                AppLog.debug("mBmpArr解放" + xx);
                bmp.recycle();
                filterBitmaps.remove(xx);
            }
        }
    }

    /**
     * スライドメニューにスタンプの種類を表示
     */
    private void loadStampThumbs() {
        // Clears the selected stamp, then loads the "tab.png.txt" tab image of each "stamp_"
        // directory; StampMenuBuilder gets the shared list, count and directory names.
        stampBitmap = null;
        setPhotoAreaVisible(View.VISIBLE);
        setSlideMenuIndex(0);// スライドメニューインデックスのリセット
        ArrayList list = storage.listFileNames("stamp_");
        ArrayList bitmaps = new ArrayList();
        int count = list.size();// 対象の全ファイル数
        for (int i = 0; i < count; i++) {
            new ImageLoadTask(PhotoEditView.this, new StampMenuBuilder(PhotoEditView.this, bitmaps, count, list))
                    .execute("tab.png.txt", (String) list.get(i), "stamp_");
        }
    }

    /**
     * スライドメニューにフィルタの種類を表示
     */
    private void loadFilterThumbs() {
        // uiType 3 shows filtered previews of the photo instead of category tabs; other types load
        // each "filter_" directory's tab image the same way as the stamp categories.
        if (((MenuActivity) context).uiType == 3) {
            loadFilterPreviewIndex();
        } else {
            stampBitmap = null;
            setSlideMenuIndex(0);
            ArrayList list = storage.listFileNames("filter_");
            ArrayList bitmaps = new ArrayList();
            int count = list.size();
            for (int i = 0; i < count; i++) {
                new ImageLoadTask(PhotoEditView.this, new FilterMenuPopulator(PhotoEditView.this, bitmaps, count, list))
                        .execute("tab.png.txt", (String) list.get(i), "filter_");
            }
        }
    }

    /**
     * 写真に各フィルタを掛けたサムネイルをスライドメニューに表示
     */
    final void loadFilterPreviewIndex() {
        setSlideMenuIndex(0);
        toggleEditBottomBar(true);
        // Thumbnails are built before resetSlideMenu, and decoLayer is made clickable after it,
        // since the reset may turn its clicks off.
        ArrayList bitmaps = buildFilterBitmaps(photoBitmap);
        resetSlideMenu();
        decoLayer.setClickable(true);
        HorizontalSlideMenu slideMenu = getSlideMenu();
        slideMenu.setVisibility(View.VISIBLE);
        slideMenu.setTag("filter");
        // One row of four cells, one per thumbnail; the labels follow buildFilterBitmaps' order:
        // normal, sepia, mono, negative.
        slideMenu.setColumnNum(4);
        slideMenu.setRowNum(1);

        ArrayList label = new ArrayList();
        Resources resources = getResources();
        String[] labels = {
                resources.getString(R.string.cam_normal),
                resources.getString(R.string.cam_sepia),
                resources.getString(R.string.cam_mono),
                resources.getString(R.string.cam_nega)
        };
        for (int i = 0; i < labels.length; i++) {
            label.add(labels[i]);
        }
        slideMenu.setCellFrame(false);
        slideMenu.setItems(bitmaps, label);
        slideMenu.setRedFrame(false);
        // Highlights the last decided filter, kept in selectedFilter.
        slideMenu.selectCell(0, selectedFilter);
        slideMenu.setTapListener(new PreviewTapHandler(PhotoEditView.this));
    }

    /**
     * スタンプタッチレイヤーにイベントリスナーをセットする
     */
    private void bindTouchListeners() {
        // Click and touch-recording listeners for the stamp touch layer.
        stampTouchLayer.setOnClickListener(new PointClickListener(PhotoEditView.this));
        stampTouchLayer.setOnTouchListener(new PointTouchRecorder(PhotoEditView.this));
    }

    @Override
    public RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        // Width first, then height.
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * ビューの表示・リスナの設定を行う
     */
    @Override
    public void initViews() {
        // The base title bar comes first, then the edit layout is inflated into container before
        // any edit control is looked up.
        super.initViews();
        addEditView();
        boolean isMenuScreen = false;
        if (((MenuActivity) context).uiType == 2) isMenuScreen = true;
        // Only uiType 3 hides the title bar; uiType 2 sets the title text and breadcrumb 2, and
        // other types hide the breadcrumb and use category 4.
        if (!isMenuScreen) {
            if (((MenuActivity) context).uiType == 3) {
                RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.title_bar);
                titleBar.setVisibility(View.GONE);
            }
        }
        setLeftBtnImage(R.drawable.selector_back);
        setRightBtnImage(R.drawable.selector_close);
        if (isMenuScreen) {
            TextView twitter = (TextView) findViewById(R.id.title);
            twitter.setText(getResources().getString(R.string.title_acosys));
            setBreadCrumb(2);
        } else {
            RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.breadcrumb);
            titleBar.setVisibility(View.GONE);
            setBreadCrumb(4);
        }
        bindEditButtons();
        this.scheduleStart();
    }

    /**
     * 線の色・太さの選択画面を表示
     */
    public void showLineDialog(int lineColor, float thickness, PointF colorPoint) {
        // The overlay is added to the parent after this view, so it draws on top;
        // ColorChangeListener receives the chosen values.
        StampOverlayView stampOverlay = new StampOverlayView(context, lineColor, thickness, colorPoint, new ColorChangeListener(PhotoEditView.this));
        RelativeLayout parent = (RelativeLayout) getParent();
        parent.addView(stampOverlay);
    }

    /**
     * ViewGroup配下の画像とlistenerを解除する
     * @param view
     */
    public void recycleViews(View view) {
        // Depth first over the tree: each ImageView loses its image (resource 0) and its click
        // listener.
        if (view instanceof ImageView) {
            AppLog.debug("イメージビューリリース" + view);
            ((ImageView) view).setImageResource(0);
            view.setOnClickListener(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childNum = vg.getChildCount();
            for (int i = 0; i < childNum; i++) {
                recycleViews(vg.getChildAt(i));
            }
        }
    }

    /**
     * 編集モードに合わせてボタン画像と有効状態を更新
     * @param view
     * @param editMode0
     */
    public void updateEditButtons(View view, int editMode0) {
        // Works on a container or a single button and recurses into children, so every button in
        // the tree takes the image for its own id.
        int id = view.getId();
        // The active mode gets the highlighted image variant; mode 2, for example, gives
        // edit_btn_erase2.
        int res = R.drawable.edit_btn_write;
        if (editMode0 == 1) res = R.drawable.edit_btn_write2;
        int resErace = R.drawable.edit_btn_erase;
        if (editMode0 == 2) resErace = R.drawable.edit_btn_erase2;
        int resAll = R.drawable.edit_btn_all;
        if (editMode0 == 3) resAll = R.drawable.edit_btn_all2;
        int resStamp = R.drawable.edit_btn_stamp;
        if (editMode0 == 4) resStamp = R.drawable.edit_btn_stamp2;
        int resFilter = R.drawable.icon_filter2x;
        if (editMode0 == 5) resFilter = R.drawable.icon_filter_b2x;
        int resPreview = R.drawable.icon_confirmation2x;
        if (editMode0 == 6) resPreview = R.drawable.icon_confirmation_b2x;
        // Here only filter mode (5) lets the deco layer take clicks, and each recursive call sets
        // this again.
        if (editMode0 == 5) {
            decoLayer.setClickable(true);
        } else {
            decoLayer.setClickable(false);
        }
        int resUndo = undoEnabled ? R.drawable.edit_btn_undo : R.drawable.edit_btn_undo3;
        int resRedo = redoEnabled ? R.drawable.edit_btn_redo : R.drawable.edit_btn_redo3;
        // With nothing to undo, write stays highlighted outside stamp, filter and preview modes,
        // and erase and clear-all use their disabled images.
        if (!undoEnabled && editMode0 != 4 && editMode0 != 5 && editMode0 != 6) res = R.drawable.edit_btn_write2;
        if (!undoEnabled) resErace = R.drawable.edit_btn_erase3;
        if (!undoEnabled) resAll = R.drawable.edit_btn_all3;
        switch (id) {
            case R.id.edit_write:
                ((ImageView) view).setImageResource(res);
                if (editMode0 == 1) {
                    setEditButtonsVisible(true, false);
                }
                break;
            case R.id.edit_erase:
                ((ImageView) view).setImageResource(resErace);
                view.setEnabled(undoEnabled);
                if (editMode0 == 2) {
                    setEditButtonsVisible(false, true);
                }
                break;
            case R.id.edit_undo:
                ((ImageView) view).setImageResource(resUndo);
                view.setEnabled(undoEnabled);
                break;
            case R.id.edit_redo:
                ((ImageView) view).setImageResource(resRedo);
                view.setEnabled(redoEnabled);
                break;
            case R.id.edit_stamp:
                ((ImageView) view).setImageResource(resStamp);
                if (editMode0 == 4) {
                    setEditButtonsVisible(false, false);
                }
                break;
            case R.id.edit_filter:
                ((ImageView) view).setImageResource(resFilter);
                if (editMode0 == 5) {
                    setEditButtonsVisible(false, false);
                }
                break;
            case R.id.edit_preview:
                ((ImageView) view).setImageResource(resPreview);
                if (editMode0 == 6) {
                    setEditButtonsVisible(false, false);
                }
                break;
            // edit_all itself is not matched; reaching the dummy id updates the real clear-all
            // button through a lookup.
            case R.id.edit_all_dummy: {
                ImageView btnAll = (ImageView) this.findViewById(R.id.edit_all);
                btnAll.setImageResource(resAll);
                btnAll.setEnabled(undoEnabled);
                break;
            }
            default:
                break;
        }
        // Recursion lets one call from a container refresh every button below it.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childNum = vg.getChildCount();
            for (int i = 0; i < childNum; i++) {
                updateEditButtons(vg.getChildAt(i), editMode0);
            }
        }
    }

    /**
     * ViewGroup配下のImageViewの有効状態を設定
     * @param view
     * @param flg
     */
    public void setViewsEnabled(View view, boolean flg) {
        // Recursive; only ImageViews change state, containers keep theirs.
        if (view instanceof ImageView) {
            view.setEnabled(flg);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childNum = vg.getChildCount();
            for (int i = 0; i < childNum; i++) {
                setViewsEnabled(vg.getChildAt(i), flg);
            }
        }
    }

    @Override
    public void onLeftClick() {
        // Back first steps back in an open slide menu; otherwise the menu screen (uiType 2)
        // returns to the menu and other types ask to finish decorating.
        super.onLeftClick();
        if (isSlideMenuVisible()) {
            handleBack();
        } else {
            boolean isMenuScreen = false;
            if (((MenuActivity) context).uiType == 2) isMenuScreen = true;
            if (isMenuScreen) {
                ((MenuActivity) context).showMenuView();
            } else {
                ((MenuActivity) context).confirmDecoFinish();
            }
        }
    }

    @Override
    public void onRightClick() {
        // Asks the activity to confirm finishing the edit.
        super.onRightClick();
        ((MenuActivity) context).confirmFinishEditing();
    }

    /**
     * オールクリアボタンを一定時間無効化
     */
    public void inflateBaseView() {
        // Only clearAllEnabled is cleared here; onClick's all-clear branch does nothing while it
        // is false, and ReadyFlagSetter is posted for one second later.
        clearAllEnabled = false;
        new Handler().postDelayed(new ReadyFlagSetter(this), 1000L);
    }

    /**
     * 編集画面の破棄とリソースの解放
     */
    public void findContainer() {
        // Teardown: afterwards photoBitmap and stampLayer are null and the view is detached, so no
        // other method may be called on it.
        resetSlideMenu();
        HorizontalSlideMenu slideMenu = getSlideMenu();
        slideMenu.release();
        recycleViews(this);
        releaseFilterBitmap();
        photoLayer.removeAllViews();
        drawLayer.removeAllViews();
        drawCaptureLayer.removeAllViews();
        bindButtons();
        releaseDecoLayer();
        stampTouchLayer.setOnTouchListener(null);
        stampTouchLayer.setOnTouchListener(null);
        stampTouchLayer.removeAllViews();
        stampDragView.setStampTapListener(null);
        stampDragView.removeAllViews();
        circleCoverLayer.removeAllViews();
        previewCoverLayer.removeAllViews();
        drawView.setOnTouchDrawListener(null);
        photoBitmap.recycle();
        photoBitmap = null;
        RelativeLayout parent = (RelativeLayout) getParent();
        // Detached only after the slide menu, which is found through the parent, has been
        // released.
        parent.removeView(this);
        // History entries are dropped without touching their views, whose stamp layouts were
        // removed above.
        if (historyList != null) {
            int size = historyList.size();
            for (int i = size; i > 0; i--) {
                historyList.remove(i - 1);
            }
        }
        recycleFilterBitmaps();
    }

    /**
     * スタンプレイヤーとロゴのビットマップを解放する
     */
    public void bindButtons() {
        // Recycles each stamp's bitmap back to front, removes the views and nulls stampLayer; the
        // logo, also a stampLayer child, then loses its image view.
        if (stampLayer != null) {
            for (int i = stampLayer.getChildCount(); i > 0; i--) {
                RelativeLayout childLayer = (RelativeLayout) stampLayer.getChildAt(i - 1);
                ImageView childView = (ImageView) childLayer.getChildAt(0);
                BitmapDrawable srcDrawable = (BitmapDrawable) childView.getDrawable();
                if (srcDrawable != null) {
                    Bitmap b = srcDrawable.getBitmap();
                    b.recycle();
                }
                stampLayer.removeViewAt(i - 1);
            }
            stampLayer = null;
            if (logoLayer != null) {
                ImageView iv = (ImageView) logoLayer.getChildAt(0);
                BitmapDrawable bitmapDrawable = (BitmapDrawable) iv.getDrawable();
                if (bitmapDrawable != null) {
                    Bitmap b = bitmapDrawable.getBitmap();
                    b.recycle();
                }
                logoLayer.removeView(iv);
                logoLayer = null;
            }
        }
    }

    /**
     * Each child must be an ImageView; a missing drawable is skipped, otherwise its BitmapDrawable
     * bitmap is recycled before removal.
     */
    public void releaseDecoLayer() {
        if (decoLayer != null) {
            for (int i = decoLayer.getChildCount(); i > 0; i--) {
                ImageView childView = (ImageView) decoLayer.getChildAt(i - 1);
                Drawable drawable = childView.getDrawable();
                Bitmap b = drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
                AppLog.debug("DECO解放ビットマップ" + b);
                if (b != null) {
                    b.recycle();
                }
                decoLayer.removeViewAt(i - 1);
            }
        }
    }

    /**
     * 写真ビットマップの解放
     */
    public void releaseFilterBitmap() {
        // Recycles the bitmap photoView currently shows, if any, and clears the view.
        if (photoView != null) {
            BitmapDrawable srcDrawable = (BitmapDrawable) photoView.getDrawable();
            if (srcDrawable != null) {
                Bitmap b = srcDrawable.getBitmap();
                AppLog.debug("Filter解放ビットマップ" + b);
                if (b != null) {
                    b.recycle();
                }
                photoView.setImageBitmap(null);
            }
        }
    }

    public boolean isSlideMenuVisible() {
        // INVISIBLE and GONE both count as hidden.
        int isVisible = getSlideMenu().getVisibility();
        return isVisible == View.VISIBLE;
    }

    /**
     * スライドメニューの戻る処理
     */
    public void handleBack() {
        // "stamp_parent" and "filter_parent" close the menu and restore previousEditMode, "stamp"
        // returns to the category list, and "filter" or any other tag does nothing.
        String tag = getSlideMenuStatus();
        AppLog.debug("バック" + tag);
        if (tag.equals("stamp_parent")) {
            exitSlideMenu(true);
        }
        if (tag.equals("filter_parent")) {
            exitSlideMenu(true);
        } else if (tag.equals("stamp")) {
            loadStampThumbs();
        } else if (tag.equals("filter")) {
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        ViewGroup parent = (ViewGroup) view.getParent();
        switch (id) {
            case R.id.edit_all:// ALLクリア
                // inflateBaseView clears the flag at once, so a second tap within its delay opens
                // no second dialog.
                if (clearAllEnabled) {
                    inflateBaseView();
                    editMode = 3;
                    // editbtns is found from three levels above the tapped button.
                    View editBtn = ((RelativeLayout) parent.getParent().getParent()).findViewById(R.id.editbtns);
                    updateEditButtons(editBtn, editMode);
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle(getResources().getString(R.string.dlg_title_confirm));
                    ad.setMessage(getResources().getString(R.string.dlg_body_allclear));
                    ad.setCancelable(false);
                    // The OK label sits on the negative button with DialogRetryListener, Cancel on
                    // the positive button with ModeSelectListener, which receives the edit bar.
                    ad.setNegativeButton(getResources().getString(R.string.dlg_btn_ok), new DialogRetryListener(PhotoEditView.this));
                    ad.setPositiveButton(getResources().getString(R.string.dlg_btn_cancel), new ModeSelectListener(this, editBtn));
                    ad.show();
                    updateEditButtons(parent, editMode);
                }
                break;
            case R.id.edit_write:// 書き込み
                // Write mode reloads the saved pen; erase below uses Color.TRANSPARENT with the
                // saved thickness and color point.
                editMode = 1;
                exitSlideMenu(false);
                restoreEditMode(false);
                updateEditButtons(parent, editMode);
                drawView.setPen(getLineColor(), getLineThickness(), getColorPoint());
                break;
            case R.id.edit_erase:// 消しゴム
                editMode = 2;
                exitSlideMenu(false);
                restoreEditMode(false);
                updateEditButtons(parent, editMode);
                drawView.setPen(Color.TRANSPARENT, getLineThickness(), getColorPoint());
                break;
            case R.id.edit_undo:
                undoRedo(true);
                break;
            case R.id.edit_redo:
                undoRedo(false);
                break;
            case R.id.edit_stamp:
                // Only draw or erase is saved as previousEditMode, so closing the stamp or filter
                // menu returns to drawing.
                if (editMode == 1 || editMode == 2) {
                    previousEditMode = editMode;
                }
                editMode = 4;
                if (isSlideMenuVisible())
                    exitSlideMenu(false);
                updateEditButtons(parent, editMode);
                loadStampThumbs();
                break;
            case R.id.edit_filter:
                if (editMode == 1 || editMode == 2) {
                    previousEditMode = editMode;
                }
                editMode = 5;
                if (isSlideMenuVisible())
                    exitSlideMenu(false);
                updateEditButtons(parent, editMode);
                loadFilterThumbs();
                break;
            case R.id.edit_preview:
                // Preview saves whatever mode was active.
                previousEditMode = editMode;
                editMode = 6;
                updateEditButtons(parent, editMode);
                setPreviewMode(true);
                break;
            case R.id.edit_color:// 色
                showLineDialog(getLineColor(), getLineThickness(), getColorPoint());
                break;
            // The decide bar closes first; then one history entry is recorded, only if the choice
            // changed.
            case R.id.filter_dicide:// 決定ボタン
                toggleEditBottomBar(false);
                // A non-null filterName means a deco was chosen: a type 7 entry with menu
                // position, name and id, linked to the deco entry currently in decoLayer's tag.
                if (filterName != null) {
                    LayoutSpec filter = new LayoutSpec();
                    filter.setViewType(7);
                    HorizontalSlideMenu slideMenu = getSlideMenu();
                    String parentFile = slideMenu.getDirName();
                    int index = slideMenu.getFileIndex();
                    int scrollX = slideMenu.getCurScrollX();
                    filter.setTitle(parentFile);
                    filter.setSubtitle(filterName);
                    filter.setPriority(index);
                    filter.setSpacing(scrollX);
                    filter.setMarginBottom(filterId);
                    LayoutSpec preSpec = (LayoutSpec) decoLayer.getTag();
                    filter.setParent(preSpec);
                    int preIndex = preSpec.getPriority();
                    AppLog.debug("ディレクトリ" + parentFile + "index" + index + "スクロール位置" + scrollX + "名前" + filterName + "ID" + filterId + "fileIndex" + index
                            + "preIndex" + preIndex);
                    // Compared by file index with the previous deco entry; the same index records
                    // nothing and leaves the tag as it was.
                    if (index != preIndex) {// 違うデコを選んだ場合のみ追加
                        pushHistory(filter);
                        fileIndex = index;
                        this.scrollX = scrollX;
                        decoLayer.setTag(filter);
                    }
                } else {
                    // Otherwise a filter: type 6 with the old id (photoView's tag) in marginTop
                    // and the new id in marginBottom; tag 0 and chosen 2 give {0, 2}, so undo
                    // reapplies 0 and redo 2.
                    LayoutSpec deco = new LayoutSpec();
                    deco.setViewType(6);
                    deco.setMarginBottom(filterId);
                    int preFilter = (Integer) photoView.getTag();
                    deco.setMarginTop(preFilter);
                    if (filterId != preFilter) {// 違うフィルタを選んだ場合のみ追加
                        pushHistory(deco);
                        photoView.setTag(filterId);
                        selectedFilter = filterId;
                        AppLog.debug(filterId + "フィルタのプレID" + preFilter);
                    }
                }
                break;
            default:
                break;
        }
    }
}
