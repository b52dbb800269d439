/*
 * Shows a static screen: on creation the activity only loads the knowledge layout, with no other
 * logic.
 */
package com.ixmeria.temppal.c6_knowledge;

import android.os.Bundle;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;

public class KnowledgeActivity extends BaseActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge);
    }
}
