/*
 * Shows the text from the "text" extra in a toast layout and closes itself after a delay. The
 * "secondColor" extra switches the background and text colours; the delay comes from the
 * message_time string resource.
 */
package gr.selratro.crescento;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

/**
 * Custom Toast to display text
 */
public class CustomToast extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toast);
        Intent i = getIntent();

        // A missing extra means the default colours.
        boolean secondcolor = i.getBooleanExtra("secondColor",false);

        String text = i.getStringExtra("text");
        TextView title = (TextView)findViewById(R.id.title);
        RobotoFont.setRobotoFontBold(this, title);

        if (secondcolor){
            findViewById(R.id.toast).setBackgroundColor(ContextCompat.getColor(this .getApplicationContext(),R.color.SecondToastColor));
            ((TextView)findViewById(R.id.title)).setTextColor(ContextCompat.getColor(this.getApplicationContext(),R.color.SecondToastTextColor));

        }
        title.setText(text);

        final Handler handler = new Handler();
        // message_time is read as milliseconds; parseInt throws if it is not a whole number.
        int time = Integer.parseInt(getResources().getString(R.string.message_time));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // finish closes the activity, which removes the message.
                finish();

            }
        }, time);
    }
}
