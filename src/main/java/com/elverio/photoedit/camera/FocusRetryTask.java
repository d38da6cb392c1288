/*
 * Runs 200 ms after autofocus completes; if state is still 2 it sets 3, restarts the preview
 * AutoFocusListener stopped, and takes the picture for PictureCallbackImpl.
 */
package com.elverio.photoedit.camera;

class FocusRetryTask implements Runnable
{
    final AutoFocusListener owner;

    FocusRetryTask(AutoFocusListener _scope)
    {
        owner = _scope;
    }

    @Override
    public void run()
    {
        //まだオートフォーカス中なら
        if (owner.owner.state == 2)
        {
            owner.owner.setState(3);

            owner.owner.camera.startPreview();        //プレビュー開始し、takePicが可能な状態に遷移する
            owner.owner.camera.takePicture(owner.owner.shutterCallback, null, owner.owner.pictureCallback);
        }
    }
}
