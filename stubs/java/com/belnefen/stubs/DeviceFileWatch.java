// Stands in for the device's file-change notifications (inotify behind android.os.FileObserver):
// Robolectric's FileObserver opens an inotify instance and a thread for every observer and never
// frees them, so a run that makes observers again and again soon reaches the system's limit. Here
// one watch service and one thread serve every observer of the process: created, deleted and
// modified entries of a watched folder reach the observers whose mask takes them. Registered for
// every test in robolectric.properties.
package com.belnefen.stubs;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(FileObserver.class)
public class DeviceFileWatch {

	private static WatchService watcher;
	private static final Map<WatchKey, List<DeviceFileWatch>> observers = new HashMap<>();

	@RealObject
	private FileObserver real;
	private List<File> files;
	private int mask;
	private final List<WatchKey> keys = new ArrayList<>();

	@Implementation
	protected void __constructor__(List<File> files, int mask) {
		this.files = files;
		this.mask = mask;
	}

	@Implementation
	protected void startWatching() throws IOException {
		synchronized (observers) {
			if (watcher == null) {
				watcher = FileSystems.getDefault().newWatchService();
				Thread thread = new Thread(DeviceFileWatch::dispatch, "device-file-watch");
				thread.setDaemon(true);
				thread.start();
			}
			for (File file : files) {
				WatchKey key = file.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
				observers.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
				keys.add(key);
			}
		}
	}

	@Implementation
	protected void stopWatching() {
		synchronized (observers) {
			for (WatchKey key : keys) {
				observers.get(key).remove(this);
			}
			keys.clear();
		}
	}

	private static void dispatch() {
		while (true) {
			WatchKey key;
			try {
				key = watcher.take();
			} catch (InterruptedException e) {
				return;
			}
			for (WatchEvent<?> e : key.pollEvents()) {
				if (e.kind() == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}
				// Only creation, deletion and modification reach observers here; Android's
				// FileObserver also reports events such as CLOSE_WRITE, MOVED_FROM, MOVED_TO and
				// ATTRIB when the mask asks for them.
				int event = e.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FileObserver.CREATE
						: e.kind() == StandardWatchEventKinds.ENTRY_DELETE ? FileObserver.DELETE : FileObserver.MODIFY;
				List<DeviceFileWatch> targets;
				synchronized (observers) {
					targets = new ArrayList<>(observers.getOrDefault(key, new ArrayList<>()));
				}
				for (DeviceFileWatch target : targets) {
					if ((target.mask & event) != 0) {
						target.real.onEvent(event, String.valueOf(e.context()));
					}
				}
			}
			key.reset();
		}
	}
}
