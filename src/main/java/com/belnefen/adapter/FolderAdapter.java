/*
 * Lists a directory's media entries in an Android list and tracks a checked flag for each row.
 * listFiles and listMatchingFiles each build a sorted File array, with folders first and then
 * names ignoring case, and record the directory they read. setFiles takes such an array, resets
 * every row's checked flag to false and refreshes the list. getView binds rows from that array;
 * FolderCheckListener flips entries in checkedStates, and FolderMoreListener passes more-icon taps
 * to the ItemClickListener given to setClickListener. setFiles must run before rows are bound,
 * because getView unboxes a checkedStates entry for every position.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.MediaUtils;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public final class FolderAdapter extends BaseAdapter {

    /**
     * Maps row position (Integer) to checked flag (Boolean). It is null until setFiles runs, and
     * FolderCheckListener reads and writes it directly through package access.
     */
    HashMap checkedStates;
    /**
     * Receives more-icon taps through FolderMoreListener; it is null until setClickListener is
     * called.
     */
    ItemClickListener clickListener;
    private Context context;
    /**
     * The directory read by the last listing call; it is null after listMatchingFiles is given no
     * directory.
     */
    private File currentDir;
    /**
     * Rows currently shown; the index of each file here is its key in checkedStates.
     */
    private File files[];
    private final Drawable folderIcon;
    private final LayoutInflater inflater;
    /**
     * The external storage directory when it is mounted, including read-only; otherwise the
     * filesystem root. listFiles falls back to it when given null.
     */
    private File rootDir;
    private boolean selectionMode;
    /**
     * One comparator instance serves both listing methods, so both give the same order.
     */
    private final Comparator comparator = new FolderComparator(this);

    public FolderAdapter(Context context1)
    {
        rootDir = null;
        checkedStates = null;
        selectionMode = false;
        context = context1;
        inflater = (LayoutInflater)context1.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The folder icon is picked once, from the theme that is active when the adapter is built.
        if (BelnefenApplication.currentTheme == R.style.DarkTheme)
        {
            folderIcon = context1.getResources().getDrawable(R.drawable.icon_folder_dark);
        } else
        {
            folderIcon = context1.getResources().getDrawable(R.drawable.icon_folder);
        }
        String state = Environment.getExternalStorageState();
        // Read-only storage is accepted too; any other storage state falls back to "/".
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            rootDir = Environment.getExternalStorageDirectory();
        } else
        {
            rootDir = new File("/");
        }
    }

    /**
     * Passing null lists rootDir. currentDir is updated before the listing, so it changes even
     * when the listing fails. File.listFiles returns null for a path that is not a readable
     * directory, and that null is returned unsorted.
     */
    public final File[] listFiles(Object obj)
    {
        File dir;
        if (obj == null)
        {
            dir = rootDir;
        } else
        {
            dir = (File)obj;
        }
        currentDir = dir;
        File entries[] = dir.listFiles(MediaUtils.fileFilter);
        if (entries != null)
        {
            Arrays.sort(entries, comparator);
        }
        return entries;
    }

    /**
     * With a null directory, the given array is used as it is (it must not be null) and currentDir
     * is cleared. With a directory, the given array is ignored: every entry of that directory is
     * looked up in the media query by absolute path, and only matches whose file still exists are
     * kept. The result is never null and is empty when nothing matches.
     */
    public final File[] listMatchingFiles(Object obj, File afile[])
    {
    	int i;
        ArrayList arraylist = new ArrayList();
        if (obj == null)
        {
            currentDir = null;
            for (i = 0; i < afile.length; i++)
            {
                arraylist.add(afile[i]);
            }

        } else
        {
            currentDir = (File)obj;
            afile = currentDir.listFiles();
            if (afile != null && afile.length > 0)
            {
                // Builds one placeholder per entry. For example, three entries give "_data IN
                // (?,?,?)" with args holding their three absolute paths, so the paths are never
                // written into the SQL text.
                StringBuilder selection = new StringBuilder("_data IN (");
                String args[] = new String[afile.length];
                for (i = 0; i < afile.length; i++)
                {
                    selection.append("?");
                    if (i != afile.length - 1)
                    {
                        selection.append(",");
                    }
                    args[i] = afile[i].getAbsolutePath();
                }

                selection.append(")");
                // An exception anywhere in the query or the read is caught, and whatever was
                // collected before it is still sorted and returned.
                try
                {
                	ContentQuery query = MediaUtils.buildQuery(14, "invalid-x", 
                            -9999L, selection.toString(), args);
                	Cursor cursor = context.getContentResolver().query(query.uri, query.projection, query.selection.toString(), query.selectionArgs, query.sortOrder);
                    if (cursor != null)
                    {
                        while (cursor.moveToNext())
                        {
                            // Rows with a null path are skipped, and a path whose file no longer
                            // exists on disk is dropped.
                            String path = cursor.getString(cursor.getColumnIndex("_data"));
                            if (path != null)
                            {
                                File file = new File(path);
                                if (file.exists())
                                {
                                    arraylist.add(file);
                                }
                            }
                        }

                        cursor.close();
                    }

                } catch (Exception exception) { }
            }
        } 
        File matches[] = (File[])arraylist.toArray(new File[arraylist.size()]);
        Arrays.sort(matches, comparator);
        return matches;
    }

    public final File getRootDir()
    {
        return rootDir;
    }

    public final String getCurrentPath()
    {
        if (currentDir == null)
        {
            return null;
        } else
        {
            return currentDir.getAbsolutePath();
        }
    }

    public final HashMap getCheckedStates()
    {
        return checkedStates;
    }

    /**
     * obj must be a File[] or null; null gives zero rows. Every flag is reset to false under the
     * keys 0 to length-1, so checks do not carry over from the previous listing.
     */
    public final void setFiles(Object obj)
    {
        files = (File[])obj;
        checkedStates = new HashMap();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                checkedStates.put(Integer.valueOf(i), Boolean.valueOf(false));
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Returns null only when no array is set; a position outside the array throws.
     */
    public final File getFile(int i)
    {
        if (files == null)
        {
            return null;
        } else
        {
            return files[i];
        }
    }

    public final File getCurrentDir()
    {
        return currentDir;
    }

    @Override
    public final int getCount()
    {
        if (files == null)
        {
            return 0;
        } else
        {
            return files.length;
        }
    }

    @Override
    public final Object getItem(int i)
    {
        return files[i];
    }

    @Override
    public final long getItemId(int i)
    {
        // The id is the position, so ids change meaning whenever setFiles installs a new array.
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        FolderItemHolder folderitemholder;
        // A new row gets its views found once and stored in a holder as its tag. A reused row gets
        // every field rebound below, because it may have shown another file.
        if (view == null)
        {
        	view = inflater.inflate(R.layout.folder_playlist_item, null);
        	folderitemholder = new FolderItemHolder();
            folderitemholder.titleView = (TextView)view.findViewById(R.id.tv_main_text);
            folderitemholder.checkView = (ImageView)view.findViewById(R.id.iv_check);
            folderitemholder.moreView = (ImageView)view.findViewById(R.id.iv_more);
            view.setTag(folderitemholder);
        } else
        {
        	folderitemholder = (FolderItemHolder)view.getTag();
        }
        File file = files[i];
        boolean isDirectory = file.isDirectory();
        folderitemholder.position = i;
        folderitemholder.titleView.setText(file.getName());
        Drawable drawable;
        if (isDirectory)
        {
        	drawable = folderIcon;
        } else
        {
        	// A null drawable clears a folder icon that a reused row may still carry.
        	drawable = null;
        }
        folderitemholder.titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // The position in the tag tells FolderCheckListener which checkedStates key to flip.
        folderitemholder.checkView.setTag(Integer.valueOf(i));
        folderitemholder.checkView.setOnClickListener(new FolderCheckListener(this));
        boolean checked;
        // checkedStates must hold an entry for this position; setFiles creates one for every index
        // of the array it installs.
        if (((Boolean) checkedStates.get(Integer.valueOf(i))).booleanValue()) {
        	checked = true;
        } else {
        	checked = false;
        }
        setCheckIcon(folderitemholder.checkView, checked);
        folderitemholder.moreView.setOnClickListener(new FolderMoreListener(this));
        // setSelectionMode does not refresh rows itself, so visible
        // rows change only on the next bind.
        if (selectionMode)
        {
            folderitemholder.checkView.setVisibility(View.VISIBLE);
            folderitemholder.moreView.setVisibility(View.GONE);
        } else
        {
            folderitemholder.checkView.setVisibility(View.GONE);
            folderitemholder.moreView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Package-visible and static so that FolderCheckListener can redraw the icon after a toggle.
     */
    static void setCheckIcon(ImageView imageview, boolean checked)
    {
        if (checked)
        {
            imageview.setImageResource(R.drawable.icon_list_check_on);
        } else
        {
            imageview.setImageResource(R.drawable.icon_list_check_off);
        }
    }

    public final void setSelectionMode(boolean enabled)
    {
        selectionMode = enabled;
    }

    public final void setClickListener(ItemClickListener itemclicklistener)
    {
        clickListener = itemclicklistener;
    }
}
