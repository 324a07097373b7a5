/*
 * Puts directories before other files and orders each group by name, ignoring case. For example,
 * folder "b" sorts before file "a", and file "A.mp3" sorts before file "b.mp3".
 */
package com.belnefen.adapter;

import java.io.File;
import java.util.Comparator;

final class FolderComparator implements Comparator
{
	final FolderAdapter owner;
	
	FolderComparator(FolderAdapter owner)
    {
        this.owner = owner;
    }

    @Override
    public final int compare(Object first, Object second)
    {
        File file = (File)first;
        File otherFile = (File)second;
        boolean isDirectory = file.isDirectory();
        boolean otherIsDirectory = otherFile.isDirectory();
        if (otherIsDirectory == isDirectory)
        {
            return file.getName().compareToIgnoreCase(otherFile.getName());
        }
        return otherIsDirectory ? 1 : -1;
    }
}
