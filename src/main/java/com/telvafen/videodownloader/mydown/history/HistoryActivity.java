/*
 * Picker over the saved history or bookmarks. It loads the list once from DBConnect into a
 * ListSuggestAdapter and returns the tapped url to the caller as an activity result. Pressing back
 * sets no result, so the caller gets RESULT_CANCELED.
 */
package com.telvafen.videodownloader.mydown.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvafen.videodownloader.mydown.AppController;
import com.telvafen.videodownloader.mydown.ListSuggestAdapter;
import com.telvafen.videodownloader.mydown.model.WebDetail;

/**
 * Extra "type" 0 lists the history, 1 the bookmarks; a picked entry goes back as extra "url".
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        // A missing extra defaults to 0, the history. The adapter's filter is never used here, so
        // the whole list shows, newest first.
        listView.setAdapter(new ListSuggestAdapter(this, AppController.getInstance().getDBConnect().getListWeb(getIntent().getIntExtra("type", 0))));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition returns the adapter's WebDetail for the tapped row.
                WebDetail item = (WebDetail) adapterView.getItemAtPosition(position);
                setResult(RESULT_OK, new Intent().putExtra("url", item.getUrl()));
                finish();
            }
        });
        setContentView(listView);
    }
}
