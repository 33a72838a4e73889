/*
 * Shows a short text message in a title-less dialog, either until it is dismissed or for a set
 * time. The constructor builds the dialog once from the message_dialog layout, and every show
 * method reuses that dialog and its single TextView. Each show method pads the text with three
 * spaces on each side and clears the shared main-thread handler before showing, so a newer message
 * cancels the pending auto-dismiss of an earlier timed one. destroy dismisses the dialog and drops
 * the dialog, text view and parent references.
 */
package com.sylerex.tablet.bgtweather.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sylerex.tablet.bgtweather.R;

/**
 * This class is to implement dialog for show temporary message.
 */
public class CustomDialog {

    /** dialog for show temporary message */
    private Dialog mMessageDialog = null;

    /** show message in dialog */
    private TextView mTextView = null;

    // record parent activity to find resources string using assign resources
    // id
    private Activity mParent;

    // decide if dialog dismiss when click message in dialog
    private boolean mIsClickToDismiss = true;

    // one handler, so a new message cancels the pending dismiss of an earlier timed one
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Constructor
     * @param parent
     *            parent activity
     */
    public CustomDialog(Activity parent) {
        mParent = parent;
        initMessageDialog();
    }

    /**
     * Builds the dialog and makes a click on the message text dismiss it. mIsClickToDismiss is
     * read at click time, so setClickToDismiss also affects a dialog that is already built.
     */
    public void initMessageDialog() {
        mMessageDialog = new Dialog(mParent);
        // The no-title feature must be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        mMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mMessageDialog.setContentView(R.layout.message_dialog);
        mTextView = (TextView) mMessageDialog.findViewById(R.id.message_to_show);
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsClickToDismiss) {
                    mMessageDialog.dismiss();
                }
            }
        });
    }

    /**
     * Resolves the string through the parent activity and does nothing once destroy has cleared
     * the parent. The message stays up until it is clicked or dismissed, because clearing the
     * handler stops an earlier timed dismiss from closing it.
     */
    public void showMessage(int strId) {
        if (mParent != null) {
            String msg = mParent.getResources().getString(strId);
            // Example: "Saved" is shown as "   Saved   ".
            msg = "   " + msg + "   ";
            mTextView.setText(msg);
            mHandler.removeCallbacksAndMessages(null);
            mMessageDialog.show();
        }
    }

    public void showMessage(String msg) {
        msg = "   " + msg + "   ";
        mTextView.setText(msg);
        mHandler.removeCallbacksAndMessages(null);
        mMessageDialog.show();
    }

    /**
     * Shows msg and schedules a dismiss after delay milliseconds on the main looper. Example: "A"
     * with 3000 at t=0, then "B" with 1000 at t=1s, closes B at t=2s, and A's dismiss at t=3s
     * never runs.
     */
    public void showMessageByTime(final String msg, final int delay) {
        try {
            String tempMsg = "   " + msg + "   ";
            mTextView.setText(tempMsg);
            mMessageDialog.show();
            // dismiss the dialog after the given delay
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The field is checked because destroy may have cleared it before the delay
                    // ran out.
                    if (mMessageDialog != null) {
                        mMessageDialog.dismiss();
                    }
                }
            }, delay);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    /**
     * Does the same as the String version after resolving strId, and skips everything if the
     * parent has been cleared.
     */
    public void showMessageByTime(int strId, final int delay) {
        if (mParent != null) {
            try {
                String msg = mParent.getResources().getString(strId);
                msg = "   " + msg + "   ";
                mTextView.setText(msg);
                mMessageDialog.show();
                // dismiss the dialog after the given delay
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMessageDialog != null) {
                            mMessageDialog.dismiss();
                        }
                    }
                }, delay);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error er) {
                er.printStackTrace();
            }
        }
    }

    /**
     * Shows the dialog from a new thread that prepares its own Looper and then blocks in
     * Looper.loop, so the thread keeps running until that looper quits.
     */
    private void showDialogByThread() {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    mMessageDialog.show();
                    Looper.loop();
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error er) {
            er.printStackTrace();
        }
    }

    public void dismiss() {
        mMessageDialog.dismiss();
    }

    /**
     * The dialog is dismissed only if it still exists. After this, the resource-id show methods
     * skip their work because mParent is null.
     */
    public void destroy() {
        if (mMessageDialog != null) {
            dismiss();
        }
        mMessageDialog = null;
        mTextView = null;
        mParent = null;
    }

    /**
     * Set message-area clickable(dismiss dialog) 
     * or NOT.
     * 
     * @param isClick
     *            true: click==dismiss, false: click not==dismiss
     */
    public void setClickToDismiss(boolean isClick) {
        mIsClickToDismiss = isClick;
    }

}
