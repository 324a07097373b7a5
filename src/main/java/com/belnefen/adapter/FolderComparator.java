package com.belnefen.adapter;

import java.io.File;
import java.util.Comparator;

/** Sorts directories before files, then by name ignoring case. */
final class FolderComparator implements Comparator
{
	final FolderAdapter owner;
	
	FolderComparator(FolderAdapter owner1)
    {
        owner = owner1;
    }

    @Override
    public final int compare(Object obj, Object obj1)
    {
        File file = (File)obj;
        File file1 = (File)obj1;
        boolean flag = file.isDirectory();
        boolean flag1 = file1.isDirectory();
        if (flag1 == flag)
        {
            return file.getName().compareToIgnoreCase(file1.getName());
        }
        // Reached only when exactly one of the two is a directory. For example, (file, dir) gives
        // 1, so the directory sorts first.
        return flag1 ? 1 : -1;
    }
}
