/*
 * Forwards straight to Vista with a VIEW intent and finishes itself, so it shows no screen of its
 * own.
 */
package mx.valrorio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class hola extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchVista();
    }

    public void launchVista() {
        Intent browserActivity = new Intent();
        browserActivity.setClass(hola.this, Vista.class);
        browserActivity.setAction(Intent.ACTION_VIEW);
        // Empty data matches no rule in resolveStartUrl, so Vista keeps its default home address.
        browserActivity.setData(Uri.parse(""));
        browserActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        super.startActivity(browserActivity);
        this.finish();
    }

}
