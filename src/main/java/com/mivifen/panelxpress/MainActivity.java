/*
 * Entry screen that asks for the panel's virtual name and opens PanelActivity with it. If the
 * shared preferences already hold a non-empty name, onCreate skips the form and opens the panel at
 * once. Both paths pass on the compraid extra from the launching intent.
 */
package com.mivifen.panelxpress;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Extras of the launching intent; null when the activity was started without extras, so both
     * forwarding paths check it.
     */
    Bundle bun;
    EditText vn;
    SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bun = getIntent().getExtras();
        vn = findViewById(R.id.virtualname);

        // Same preferences file that PanelActivity clears on logout or not-found, so a cleared
        // name shows the form again instead of reopening the panel.
        prefs = getSharedPreferences("com.mivifen.panelxpress", Context.MODE_PRIVATE);
        String virtualname = prefs.getString("virtualname", "");    // Si ya guardamos el Virtual Name, vamos directamente al panel
        if (!virtualname.isEmpty())  {
            Intent intent = new Intent(this, PanelActivity.class);
            intent.putExtra("virtualname", virtualname);
            if (bun != null) {
                // getString returns null when the extras lack compraid, so the panel can receive a
                // compraid key holding null.
                intent.putExtra("compraid", bun.getString("compraid"));
            }
            startActivity(intent);
            // Finishing removes this screen from the back stack, so pressing back in the panel
            // does not return here.
            finish();
        }
    }


    public void gotoLogin(View view) {                          // Nos conectamos a un Virtual Name
        // Only an empty field is rejected; a name of spaces such as "  " passes and is sent as is.
        if (vn.getText().toString().isEmpty()) {
            Toast.makeText( this, "Debe rellenar la casilla con el nombre del panel", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, PanelActivity.class);
            intent.putExtra("virtualname", String.valueOf(vn.getText()));
            if (bun != null) {
                intent.putExtra("compraid", bun.getString("compraid"));
            }
            startActivity(intent);
            finish();
        }
    }
}
