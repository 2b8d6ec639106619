/*
 * Screen shown when loading fails; its reload button starts MainActivity again and finishes this
 * screen, and back presses are ignored.
 */
package net.meltavio.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class ErrorLoadActivity extends AppCompatActivity {

    private Button reloadBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_load);

        reloadBtn = findViewById(R.id.reloadBtn);

        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ErrorLoadActivity.this, MainActivity.class);
                startActivity(intent);
                ErrorLoadActivity.this.finish();
            }
        });
    }

    @Override
    protected void onStart() {
        // Passing 0, 0 suppresses the transition animation so the swap between screens is instant.
        overridePendingTransition(0, 0);
        super.onStart();
    }

    /**
     * Left empty so back cannot dismiss the screen; reload is the way back into the app.
     */
    @Override
    public void onBackPressed() {

    }

}
