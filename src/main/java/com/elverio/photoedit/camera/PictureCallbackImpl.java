/*
 * Receives the JPEG from takePicture and, unless state is 5, decodes it through decodeSampled,
 * builds an orientation matrix on the owner, reports owner.bitmap with code 3 and sets state 4.
 */
package com.elverio.photoedit.camera;

import android.graphics.Matrix;
import android.hardware.Camera;

import com.elverio.util.AppLog;

class PictureCallbackImpl implements android.hardware.Camera.PictureCallback
{
    final CameraPreview owner;
    PictureCallbackImpl(CameraPreview _scope)
    {
        owner = _scope;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        AppLog.debug("JPEGイメージ生成された" + owner.state);

        //停止状態になっていれば何もしない
        if (owner.state != 5)
        {
            owner.decodeSampled(data);
            int x = owner.bitmap.getWidth();                                            //x=幅・y=高さ
            int y = owner.bitmap.getHeight();
            // The matrix is stored for others, not applied here; the flip is queued before the
            // rotation, so applying it mirrors first.
            owner.matrix = new Matrix();

            //ミラーではx*-1/y変化なし
            if (owner.mirrored)
                owner.matrix.postScale(-1, 1);        //左右反転

            //横長画像の時だけsensorOrientationを用い回し直す。縦長ならそのまま。
            if (x > y)
            {
                // Only landscape bitmaps turn: 4000x3000 is rotated by sensorOrientation while
                // 3000x4000 is left as is.
                AppLog.debug("JPEG生成横長" + owner.sensorOrientation);
                owner.matrix.postRotate(owner.sensorOrientation);        //画像回し
            }

            owner.notifyListener(3, owner.bitmap);

            owner.setState(4);
        }
    }
}
