/*
 * Click listener that removes its banner view from the activity's root layout and then runs the
 * given callback.
 */
package app.crashreport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.priderio.app.MainActivity;

import kotlin.jvm.functions.Function0;

public final class DismissOnClick implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout banner;
    public final Function0 callback;

    public DismissOnClick(MainActivity mainActivity, LinearLayout linearLayout, Function0 task) {
        this.activity = mainActivity;
        this.banner = linearLayout;
        this.callback = task;
    }

    @Override
    public final void onClick(View view) {
        ViewGroup viewGroup = this.activity.rootLayout;
        // The banner is removed before the callback runs, so the callback already sees the layout
        // without it.
        viewGroup.removeView(this.banner);
        this.callback.invoke();
    }
}
