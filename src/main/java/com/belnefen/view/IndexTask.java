package com.belnefen.view;

import android.database.Cursor;
import android.util.SparseIntArray;

import com.belnefen.utils.TextHelper;

/**
 * Builds MusicIndexer.sectionIndex from one cursor column off the UI thread.
 */
final class IndexTask implements Runnable {
	final MusicIndexer indexer;
	private final int column;
	private final Cursor cursor;

	IndexTask(MusicIndexer indexer, int columnIndex, Cursor cursor){
		this.indexer = indexer;
		this.column = columnIndex;
		this.cursor = cursor;
	}

	// Maps each initial character to the first cursor position that starts with it
	@Override
	public final void run() {
		char currentChar = 0;
		char prevChar = 0;
		int i = 0;
		// Filled apart and then handed over whole, as the strip reads the index on the UI thread.
		SparseIntArray sectionIndex = new SparseIntArray();
        try{
		if (!cursor.isClosed() && cursor.moveToFirst()) {
			do {
				currentChar = TextHelper.getInitialChar(cursor.getString(column));
				// Only the first row of each run of equal initials is recorded. Initials A, A, B
				// give {A:0, B:2}. An initial that appears again later replaces its earlier
				// position.
				if(prevChar != currentChar)
					sectionIndex.put(currentChar, i);
				else
					currentChar = prevChar;
				prevChar = currentChar;
				i++;
			}while (!cursor.isClosed() && cursor.moveToNext());
			// The cursor is closed here, so callers must not use it afterwards. Any exception is
			// ignored and leaves a partial index.
			cursor.close();
		}
        }
        catch(Exception e){
        }
		indexer.sectionIndex = sectionIndex;
	}
}
