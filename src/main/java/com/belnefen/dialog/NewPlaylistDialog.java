/*
 * Asks for a playlist name, keeps the soft keyboard visible, and enables Create only while the
 * field holds text. Create sets created before dismissing, so code reacting to the dismissal can
 * use isCreated to tell Create from Cancel or Back. That code can then read getPlaylistName and
 * getPlaylistId, and the id comes back exactly as passed in. getPlaylistName needs onCreate to
 * have run, because nameEdit is assigned there.
 */
package com.belnefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.xtz.player.R;

public final class NewPlaylistDialog extends Dialog
	implements TextWatcher, View.OnClickListener {

	private boolean created = false;
	private EditText nameEdit;
	private Button createButton;
	private String title;
	private String initialName;
	private long playlistId;

	public NewPlaylistDialog(Context context, String title, String initialName, long playlistId) {
		super(context);
		this.title = title;
		this.initialName = initialName;
		this.playlistId = playlistId;
	}

	public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}

	/**
	 * Each edit recomputes the button state. Clearing the field disables Create, and typing one
	 * character enables it again.
	 */
	public final void onTextChanged(CharSequence text, int start, int before, int count) {
		String name = text.toString();
		if (name != null && name.length() > 0) {
			createButton.setEnabled(true);
		} else {
			createButton.setEnabled(false);
		}
	}

	public final void afterTextChanged(Editable text) {}

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.new_playlist_dialog);
		setTitle(title);
		createButton = (Button) findViewById(R.id.create);
		// createButton must be assigned before the text listener is added, because onTextChanged
		// uses it.
		createButton.setOnClickListener(this);
		((Button) findViewById(R.id.cancel)).setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.playlist_name);
		nameEdit.addTextChangedListener(this);
		nameEdit.requestFocus();
		// The listener is already attached, so setText runs onTextChanged. An initial name of ""
		// therefore disables Create, while "Rock" enables it.
		if (initialName == null) {
			createButton.setEnabled(false);
		} else {
			nameEdit.setText(initialName);
		}
	}

	public final boolean isCreated() {
		return created;
	}

	public final long getPlaylistId() {
		return playlistId;
	}

	public final String getPlaylistName() {
		return nameEdit.getText().toString();
	}

	/**
	 * Clicks from any other view do nothing.
	 */
	public final void onClick(View view) {
		switch (view.getId()) {
			default:
				return;
			case R.id.cancel:
				dismiss();
				break;
			case R.id.create:
				created = true;
				dismiss();
				break;
		}
	}
}
