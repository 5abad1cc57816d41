package com.solrator.identityGuard.mobile.support;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.solrator.identityGuard.mobile.ActivityWithIdle;

/**
 * A list screen with the support action bar: the role of ListActivity for ActivityWithIdle. The
 * list is the layout's {@code @android:id/list}, or a full-screen list when there is no layout.
 */
public class ActionBarListActivity extends ActivityWithIdle
{
    private ListView mListView;

    public ListView getListView()
    {
        if (mListView == null)
        {
            mListView = (ListView) findViewById(android.R.id.list);
            if (mListView == null)
            {
                mListView = new ListView(this);
                mListView.setId(android.R.id.list);
                setContentView(mListView);
            }
        }
        return mListView;
    }

    public void setListAdapter(ListAdapter adapter)
    {
        getListView().setAdapter(adapter);
    }
}
