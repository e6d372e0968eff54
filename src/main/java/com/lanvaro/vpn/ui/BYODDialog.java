/*
 * A Dialog subclass whose third constructor sizes a divider before the dialog is shown. The
 * divider is the widthText view inside the view passed in, and it is set to one pixel high and two
 * thirds of the screen width. The passed view must contain that view inside a LinearLayout,
 * because the layout params set here are LinearLayout ones.
 */
package com.lanvaro.vpn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvaro.vpn.R;

public class BYODDialog extends Dialog {
    public BYODDialog(Context context) {
        super(context);
    }

    public BYODDialog(Context context, int theme) {
        super(context, theme);
    }

    public BYODDialog(Activity context, int theme, View view) {
        this(context, theme);
        Display display = context.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        TextView lineView = (TextView) view.findViewById(R.id.widthText);
        // Integer division sets the width. A 1080-pixel display gives 1080 - 360 = 720, and a
        // 1000-pixel display gives 1000 - 333 = 667. The height is fixed at 1 pixel, which makes
        // the text view a thin line.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width - width / 3, 1);
        lineView.setLayoutParams(lp);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
