/*
 * Builds a bottom-aligned toast from the give_mark_layout layout, with a message formatted with
 * the app name and a delete icon that hides it early. makeText fills the view, duration and
 * gravity fields of the BaseToast. init adds this class's window animation style.
 */
package com.belvilix.easynet.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilix.easynet.R;

/**
 * 吐司
 */
public final class MarkToast extends BaseToast {

    public MarkToast(Context context) {
        super(context);
    }

    /**
     * The duration is passed through unchanged; a tap on img_delete calls hide, and any exception
     * it throws is caught there.
     */
    public static BaseToast makeText(Context context, CharSequence text, int duration){
        final BaseToast toast = new MarkToast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.give_mark_layout, null);
        ImageView imgDelete = (ImageView)view.findViewById(R.id.img_delete);
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public  void onClick(View v) {
                try {
                    if(toast != null){
                        toast.hide();
                    }
                } catch (Exception e) {
                }
            }
        });

        toast.view = view;
        toast.duration = duration;
        toast.gravity = Gravity.BOTTOM;

        TextView txtTitle = (TextView)view.findViewById(R.id.content_text);
        txtTitle.setText(String.format( context.getString(R.string.result_dialog_for_mark), context.getString(R.string.app_name)));
        return toast;
    }

    /**
     * 重写父类
     */
    @Override
    protected final void init(Context context) {
        super.init(context);
        // Set after super.init, so this style replaces whatever window animation the base setup
        // left in params.
        params.windowAnimations = R.style.lock_dialog_style;
    }


}
