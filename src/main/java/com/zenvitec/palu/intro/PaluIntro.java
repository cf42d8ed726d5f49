/*
 * Shows a two-slide intro on AppIntro with a gray bar, a blue separator, no status bar or Skip
 * button, and a Done button; Done returns result code 3 with the extra Intro=done and closes the
 * screen.
 */
package com.zenvitec.palu.intro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.zenvitec.palu.MainActivity;
import com.zenvitec.palu.R;

public class PaluIntro extends AppIntro {

    /** Intro done! */
    public static final int RESULT_CODE_INTRO_DONE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        addSlide(PaluIntroSlider.newInstance(R.layout.intro_share1));
        addSlide(PaluIntroSlider.newInstance(R.layout.intro_copypaste1));

        setBarColor(Color.GRAY);
        setSeparatorColor(Color.parseColor("#2196F3"));

        // Hide status bar and Skip button, show Done button.
        showStatusBar(false);
        showSkipButton(false);
        showDoneButton(true);
    }

    @Override
    public void onDonePressed() {
        // Back to MainActivity
        Intent returnIntent = new Intent(this, MainActivity.class);
        returnIntent.putExtra("Intro", "done");
        // The result must be set before finish() for the launching activity to receive it.
        setResult(RESULT_CODE_INTRO_DONE, returnIntent);
        finish();
    }
}
