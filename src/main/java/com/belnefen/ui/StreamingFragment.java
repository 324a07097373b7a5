/*
 * Shows mixes from the streaming API as a paged list with pull-to-refresh, a loading footer and a
 * sort menu, and hands a tapped mix to the hosting activity. One shared StreamingRequest holds the
 * filter, sort and page. load, loadPage and the refresh listener change that request and start a
 * StreamingLoadTask, cancelling the previous one so only the newest task delivers results. The
 * task calls showResults or showError on the UI thread, and results are appended to the adapter.
 * The root view, adapter, footer and scroll listener all outlive view recreation.
 */
package com.belnefen.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belnefen.adapter.StreamingArrayAdapter;
import com.belnefen.api.model.Mix;
import com.belnefen.utils.LoadException;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class StreamingFragment extends ListFragment{
    SwipeRefreshLayout swipeRefresh;
    /**
     * The newest load task; each new load cancels it before starting another.
     */
    StreamingLoadTask loadTask;
    StreamingRequest request;
    TrackSelectListener listener;
    /**
     * Also acts as a first-run flag: onActivityCreated creates the request and loads page 1 only
     * while this is null.
     */
    View footerView;
    /**
     * sortOrder is the order picked in the menu, and appliedSortOrder is the one last put into the
     * request; both only ever hold string literals.
     */
    private String sortOrder = "popular";
    private String appliedSortOrder = "popular";

    private View rootView;
    /**
     * Kept with the fragment, so a recreated view goes on counting the pages the adapter holds.
     */
    private StreamingScrollListener scrollListener;

    public static StreamingFragment newInstance()
    {
        return new StreamingFragment();
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The hosting activity must implement TrackSelectListener, or this cast throws.
        this.listener = ((TrackSelectListener)activity);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view is inflated once and reused when the view is recreated, so the list, its
        // footer and the refresh listener carry over.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_streaming, null, false);
            this.swipeRefresh = ((SwipeRefreshLayout)this.rootView.findViewById(R.id.swipe_container));
            this.swipeRefresh.setOnRefreshListener(new StreamingRefreshListener(this));
            this.swipeRefresh.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }
        return this.rootView;
    }

    public final void onResume(){
        super.onResume();
        this.getActivity().getActionBar().setTitle(this.getString(R.string.streaming));
    }

    public final void onDestroyView(){
        super.onDestroyView();
        try{
            ListAdapter adapter = this.getListAdapter();
            if(adapter != null){
                ((StreamingArrayAdapter) adapter).release();
            }
        }catch(final Exception ex){
            ex.printStackTrace();
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ListView view = getListView();
        view.setVerticalScrollBarEnabled(false);
        // One scroll listener per fragment, attached again to each new list.
        if (this.scrollListener == null) {
            this.scrollListener = new StreamingScrollListener(this);
        }
        view.setOnScrollListener(this.scrollListener);
        // The adapter is created once; a recreated view gets the same adapter with the mixes it
        // already holds.
        if (this.getListAdapter() == null)
        {
            this.setListAdapter(new StreamingArrayAdapter(this.getActivity(), new ArrayList<Mix>()));
        }
        if (this.footerView == null) {
            this.footerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.loading_list_footer, null);
            view.addFooterView(this.footerView);
            this.request = new StreamingRequest();
            // The first page is requested once, using whatever a new request holds.
            loadPage(1);
        }
        else if (view.getFooterViewsCount() == 0)
        {
            // The kept root view brings back the same list, which still holds the footer. A list
            // without it must get it before an adapter is set. So the adapter is detached, the
            // footer added, and the adapter restored.
            ListAdapter adapter = this.getListAdapter();
            this.setListAdapter(null);
            this.getListView().addFooterView(this.footerView);
            this.setListAdapter(adapter);
        }
        this.setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.streaming_sort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        // The tapped row's tag is passed on as the Mix.
        this.listener.onTrackSelected((Mix)view.getTag());
    }

    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling makes a running task end in onCancelled instead of calling showResults on a
        // destroyed fragment.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item stores its order and calls load(null), which reloads only when that
        // changes the request.
        switch (item.getItemId())
        {
            case R.id.streaming_popular:
                this.sortOrder = "popular";
                load(null);
                break;
            case R.id.streaming_hot:
                this.sortOrder = "hot";
                load(null);
                break;
            case R.id.streaming_recent:
                this.sortOrder = "recent";
                load(null);
                break;
            default:
                break;
        }
        // The super result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    public final void load(String keyword)
    {
        boolean load = keyword == null;
        if (load)
        {
            // Because the sort strings are always literals, the reference test tells them apart.
            // Picking "hot" while "popular" is applied sets filter "all" and sort "hot" and
            // reloads. Picking "popular" again while on all/popular does nothing. Any pick after a
            // keyword search reloads, because the filter is then "keyword".
            if ((this.appliedSortOrder != this.sortOrder) || (!this.request.filter.filter.equals("all"))) {
                this.request.filter.filter = "all";
                this.request.filter.sort = this.sortOrder;
                this.appliedSortOrder = this.sortOrder;
                load = true;
            }
            else
            {
                load = false;
            }
        }
        else
        {
            // A keyword search always reloads and leaves the sort field as it was.
            this.request.filter.filter = "keyword";
            this.request.filter.value = keyword;
            load = true;
        }
        if (load)
        {
            // A reload goes back to page 1 and empties the list first, so the new results land in
            // an empty adapter.
            this.request.paging.page = 1;
            StreamingArrayAdapter adapter = (StreamingArrayAdapter)this.getListAdapter();
            if (adapter != null) {
                adapter.clear();
            }
            if (this.loadTask != null) {
                this.loadTask.cancel(true);
            }
            this.loadTask = new StreamingLoadTask(this);
            this.loadTask.execute(new StreamingRequest[] { this.request });
        }
    }

    /**
     * Unlike load, this keeps the list and changes only the page, so the results are appended; the
     * scroll listener passes the next page number.
     */
    void loadPage(int page){
        this.request.paging.page = page;
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new StreamingLoadTask(this);
        this.loadTask.execute(new StreamingRequest[] { this.request });
    }

    static void showError(StreamingFragment fragment, Exception e)
    {
        // A LoadException shows the no-network text; any other exception shows its own message.
        if ((e instanceof LoadException))
        {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from StreamingLoadTask.onPostExecute with one page of mixes.
     */
    static void showResults(StreamingFragment fragment, ArrayList<Mix> result) {
        try{
            if (result != null){
                StreamingArrayAdapter adapter = (StreamingArrayAdapter)fragment.getListAdapter();
                ListView lv = fragment.getListView();
                // The first visible position and its pixel offset are saved before adding and
                // restored after, so appending a page does not move what the user sees; with no
                // child on screen the offset is 0.
                int firstVisible = lv.getFirstVisiblePosition();
                View view = lv.getChildAt(0);
                int top = view == null ? 0 : view.getTop();
                Iterator<Mix> it = result.iterator();
                while (it.hasNext()) {
                    Mix mix = it.next();
                    // Null entries in the page are skipped.
                    if (mix != null) {
                        adapter.add(mix);
                    }
                }
                adapter.notifyDataSetChanged();
                lv.setSelectionFromTop(firstVisible, top);
            }
        }catch(final Exception ex){
            ex.printStackTrace();
        }
    }
}
