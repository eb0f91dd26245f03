/*
 * Shows a title and a message in a dialog laid out by msg_dialog, with one button that closes it.
 */
package com.velderex.cloud.guest;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 消息弹窗
 *
 */
public class MsgDialog extends Dialog {

    private String title;
    private String msg;

    public MsgDialog(Context context, String title, String msg) {
        super(context);
        this.title = title;
        this.msg = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework title bar is removed before setContentView, because window features must
        // be requested before content is added; the layout's own title view shows the title
        // instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.msg_dialog);

        TextView textMsg = (TextView) this.findViewById(R.id.text_dialog_msg);
        TextView textTitle = (TextView) this.findViewById(R.id.text_dialog_title);
        Button ok = (Button) this.findViewById(R.id.button_dialog_ok);

        textTitle.setText(title);
        textMsg.setText(msg);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
