/*
 * Shows a simple input dialog through one shared instance and reports the entered text to a
 * callback.
 */
package cn.belbelor.spyx.server.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class DialogWithYesOrNoUtils {

    private static final DialogWithYesOrNoUtils instance = new DialogWithYesOrNoUtils();

    public static DialogWithYesOrNoUtils getInstance() {
        return instance;
    }

    /** A dialog with one text field; OK hands its text to the callback. */
    public void showEditDialog(Context context, String hintText, String okText, final DialogCallBack callBack) {
        final EditText editText = new EditText(context);
        editText.setHint(hintText);
        new AlertDialog.Builder(context)
                .setView(editText)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so it is whatever the user typed last;
                        // an empty field passes an empty string.
                        callBack.executeEditEvent(editText.getText().toString());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Only executeEditEvent is called by the code here; implementers must still provide all three
     * methods.
     */
    public interface DialogCallBack {
        void executeEvent();

        void executeEditEvent(String editText);

        void updatePassword(String oldPassword, String newPassword);
    }
}
