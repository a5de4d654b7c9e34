/*
 * Shows the export screen layout and looks up its message text view on creation; nothing else is
 * done with that view here.
 */
package com.cyterix.xuanwu;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ExportActivity extends Activity {

    private TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_export);
        messageTextView = findViewById(R.id.messages);
    }
}
