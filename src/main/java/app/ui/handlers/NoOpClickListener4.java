/*
 * Click listener that does nothing: the constructor ignores both arguments and onClick has an
 * empty body.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Start;

public class NoOpClickListener4 implements View.OnClickListener {
    public NoOpClickListener4(LevActivity_Start.StartPresenter startPresenter, LevActivity_Start startActivity) {
    }

    @Override
    public void onClick(View v) {

    }
}
