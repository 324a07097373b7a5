package com.belnefen.xtzplayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.api.model.Mix;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;
import com.belnefen.ui.AlbumDetailFragment;
import com.belnefen.ui.CategoryListFragment;
import com.belnefen.ui.CategoryListener;
import com.belnefen.ui.DetailNavigator;
import com.belnefen.ui.FolderCallbacks;
import com.belnefen.ui.FolderFragment;
import com.belnefen.ui.LibraryDetailFragment;
import com.belnefen.ui.LibraryFragment;
import com.belnefen.ui.MainNavigator;
import com.belnefen.ui.PlayRequestListener;
import com.belnefen.ui.PlaylistFragment;
import com.belnefen.ui.PlaylistOpener;
import com.belnefen.ui.StreamingFragment;
import com.belnefen.ui.TrackSelectListener;
import com.xtz.player.R;

/**
 * The main screen. Every list fragment is shown in main_content, the category list being the
 * first back-stack entry; the drawer opens the sections, the action bar holds the local search
 * and the now-playing bar below plays and pauses over the blurred art of the current song.
 */
public class MainActivity extends Activity implements CategoryListener, MainNavigator,
		DetailNavigator, PlaylistOpener, PlayRequestListener, TrackSelectListener,
		FolderCallbacks {

	static final String UPDATE_SONG = "com.belnefen.xtzplayer.UPDATE_SONG";

	final Handler handler = new Handler(new MainMessageHandler(this));
	DrawerLayout drawerLayout;
	ListView drawerList;
	View rootView;
	View bgContainer;
	ImageView bgImage;
	TextView titleView;
	TextView subtitleView;
	View playPauseButton;
	Drawable currentBackground;
	Menu optionsMenu;
	SearchView searchView;
	/**
	 * True while a streaming track is being fetched, until the service's UPDATE_SONG arrives.
	 */
	boolean loadingTrack = false;
	private MainDrawerToggle drawerToggle;
	private final MainActivityReceiver receiver = new MainActivityReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BelnefenApplication.currentTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startService(new Intent(this, PlaybackService.class));

		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		this.drawerList = (ListView) findViewById(R.id.left_drawer);
		this.rootView = findViewById(R.id.main_root);
		this.bgContainer = findViewById(R.id.now_playing_bar);
		this.bgImage = (ImageView) findViewById(R.id.now_playing_bg);
		this.titleView = (TextView) findViewById(R.id.now_playing_title);
		this.subtitleView = (TextView) findViewById(R.id.now_playing_subtitle);
		this.playPauseButton = findViewById(R.id.now_playing_button);
		this.playPauseButton.setOnClickListener(new MainPlayButtonListener(this));

		this.drawerList.setAdapter(new DrawerAdapter(this));
		this.drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
		this.drawerToggle = new MainDrawerToggle(this, this, this.drawerLayout, new MainMenuHelper(this, this));
		this.drawerLayout.addDrawerListener(this.drawerToggle);

		registerReceiver(this.receiver, new IntentFilter(UPDATE_SONG));
		if (savedInstanceState == null) {
			// The home list is back-stack entry 0; drawer row 0 pops back to it.
			getFragmentManager().beginTransaction().replace(R.id.main_content, CategoryListFragment.newInstance(), "category")
					.addToBackStack("category").commit();
		}
		this.handler.post(new MainIntentRunnable(this));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		this.handler.post(new MainIntentRunnable(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNowPlaying();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(this.receiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The folder list goes up a folder before Back leaves it.
		Fragment current = getFragmentManager().findFragmentById(R.id.main_content);
		if (current instanceof FolderFragment && ((FolderFragment) current).navigateUp()) {
			return;
		}
		// Back on the home list leaves the screen instead of emptying it.
		if (getFragmentManager().getBackStackEntryCount() <= 1) {
			finish();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		this.optionsMenu = menu;
		MenuItem searchItem = menu.findItem(R.id.action_search);
		this.searchView = (SearchView) searchItem.getActionView();
		this.searchView.setOnQueryTextListener(new MainSearchListener(this, searchItem));
		this.searchView.setOnSuggestionListener(new SuggestionClickListener(this, searchItem));
		this.searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this, searchItem));
		searchItem.setOnActionExpandListener(new SearchExpandListener(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == R.id.player_top) {
			startActivity(new Intent(this, PlayerActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	static void showToast(MainActivity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	static void togglePlayback(MainActivity activity) {
		new MainPlaybackControlListener(activity).onClick(activity.playPauseButton);
		activity.updateNowPlaying();
	}

	static void handleAction(MainActivity activity, String action) {
		if (UPDATE_SONG.equals(action)) {
			activity.loadingTrack = false;
			activity.updateNowPlaying();
		}
	}

	/**
	 * The widgets start this screen with start_status 50 to show the player.
	 */
	static void handleIntent(MainActivity activity, Intent intent) {
		if (intent != null && intent.getIntExtra("start_status", -1) == 50) {
			activity.startActivity(new Intent(activity, PlayerActivity.class));
		}
	}

	/**
	 * Kind 1 finds artists, 2 albums and 3 songs whose name contains q. Each kind keeps the columns
	 * SearchSuggestionAdapter tells the kinds apart by.
	 */
	static Cursor querySuggestions(MainActivity activity, int kind, String q) {
		Uri uri;
		String[] projection;
		if (kind == 1) {
			uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			projection = new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST};
		} else if (kind == 2) {
			uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			projection = new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST};
		} else {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM};
		}
		return activity.getContentResolver().query(uri, projection, projection[1] + " LIKE ?",
				new String[]{"%" + q + "%"}, projection[1]);
	}

	void searchLocal(String q) {
		this.handler.post(new SearchSuggestionsTask(this, q));
	}

	/**
	 * Called on the search thread with the streaming tag names.
	 */
	void showSuggestions(String[] names) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "text"});
		for (int i = 0; i < names.length; i++) {
			cursor.addRow(new Object[]{i, names[i]});
		}
		runOnUiThread(new SearchCursorSuggestionsTask(this, cursor));
	}

	void updateNowPlaying() {
		new BackgroundUpdateTask(this).execute();
		Fragment current = getFragmentManager().findFragmentById(R.id.main_content);
		if (current instanceof LibraryFragment) {
			((LibraryFragment) current).updateNowPlayingColors();
		} else if (current instanceof PlaylistFragment) {
			((PlaylistFragment) current).highlightNowPlaying();
		}
	}

	private void showFragment(Fragment fragment, String tag) {
		getFragmentManager().beginTransaction().replace(R.id.main_content, fragment, tag).addToBackStack(tag).commit();
	}

	/**
	 * Opens a whole section: 18 the streaming mixes; the library lists (1 artists, 2 albums,
	 * 3 songs, 4 genres, 7 a genre's songs, 10 playlists, 13 composers) as a LibraryFragment of
	 * that type.
	 */
	void openSection(int type, String tag, String title) {
		if (type == 18) {
			showFragment(StreamingFragment.newInstance(), tag);
		} else if (type == 14) {
			showFragment(FolderFragment.newInstance(), tag);
		} else if (type == 1 || type == 2 || type == 3 || type == 4 || type == 7 || type == 10 || type == 13) {
			MediaQueryBuilder builder = new MediaQueryBuilder();
			builder.exeScreen = 1;
			builder.type = type;
			builder.title = title;
			showFragment(LibraryFragment.newInstance(builder.build()), tag);
		}
	}

	@Override
	public void onCategorySelected(int mediaType, String groupColumn, String titleString) {
		openSection(mediaType, groupColumn, titleString);
	}

	@Override
	public void showPlaylists() {
		openSection(10, "playlist", getString(R.string.playlists));
	}

	/**
	 * Opens the screen the query names (1 a library list, 2 a detail list, 3 an album, 5 a
	 * playlist's tracks) or, for 4, plays it.
	 */
	@Override
	public void openQuery(MediaQuery query) {
		switch (query.getExeScreen()) {
			case 1:
				showFragment(LibraryFragment.newInstance(query), null);
				break;
			case 2:
				showFragment(LibraryDetailFragment.newInstance(query), null);
				break;
			case 3:
				showFragment(AlbumDetailFragment.newInstance(query), null);
				break;
			case 4:
				playQuery(query);
				break;
			case 5:
				showFragment(PlaylistFragment.newInstance(query), null);
				break;
		}
	}

	/**
	 * Hands the query to the service, which replaces the queue and plays it.
	 */
	void playQuery(MediaQuery query) {
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			service.playQuery(query);
			updateNowPlaying();
		}
	}

	@Override
	public void openPlaylist(MediaQuery model) {
		openQuery(model);
	}

	@Override
	public void onPlayRequested(MediaQuery q) {
		openQuery(q);
	}

	@Override
	public void onQuerySelected(MediaQuery query) {
		openQuery(query);
	}

	@Override
	public void onTrackSelected(Mix mix) {
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			this.loadingTrack = true;
			service.playMix(mix);
		}
	}
}
