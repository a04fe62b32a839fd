/*
 * Home screen with a single button that starts WorkEditorActivity through a bare intent, so the
 * editor gets no work id or edit mode and opens a new work.
 */
package com.miviria.threedotter;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * ホーム画面。ワークエディタを開く。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Read directly by MainActivityTest; stays null until onCreate has run.
     */
    public Button newWorkButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        newWorkButton = findViewById(R.id.button_new_work);
        newWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 新しいワークとして開くため、work_idとedit_modeは渡さない
                startActivity(new Intent(MainActivity.this, WorkEditorActivity.class));
            }
        });
    }
}
