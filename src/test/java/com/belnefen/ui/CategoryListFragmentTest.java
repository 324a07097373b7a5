package com.belnefen.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryListFragmentTest {

    public static class Host extends Activity implements CategoryListener {
        final List<String> calls = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, CategoryListFragment.newInstance(), "cat").commitNow();
        }

        @Override
        public void onCategorySelected(int mediaType, String groupColumn, String titleString) {
            calls.add(mediaType + "/" + groupColumn + "/" + titleString);
        }

        @Override
        public void showPlaylists() {
            calls.add("playlists");
        }
    }

    @Test
    public void rowsOpenTheirCategory() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView list = ((CategoryListFragment) host.getFragmentManager().findFragmentByTag("cat")).getListView();
        assertEquals(6, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 3, 3);
        list.performItemClick(null, 5, 5);
        assertEquals("[3/song/Songs, 13/null/Composers, playlists]", host.calls.toString());
    }
}
